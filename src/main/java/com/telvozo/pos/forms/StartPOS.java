/*
 * Entry point: makes sure the properties file exists and loads it, then builds the window on the
 * Swing thread; if initApp fails, an error dialog is shown and the process ends with status 1.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * Starts the point of sale in its window
 */
public class StartPOS {

    public static void main(String[] args) {
        File fileProperties = FilerUtils.getInstance().getFileProperties();
        // On first run the bundled /telvozo.properties is copied to the expected location; a copy
        // failure is only logged and loading goes on.
        if (!fileProperties.exists()) {
            try (InputStream in = StartPOS.class.getResourceAsStream("/telvozo.properties")) {
                Files.copy(in, fileProperties.toPath());
            } catch (IOException e) {
                LogToFile.log("sever", null, e);
            }
        }
        AppConfig config = new AppConfig(fileProperties);
        config.load();

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Telvozo POS");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JRootApp root = new JRootApp();
            if (!root.initApp(config)) {
                JOptionPane.showMessageDialog(null, "Connexion à la base de données impossible", "Telvozo POS", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            frame.add(root);
            // 1280 by 800 is the size the frame returns to when it leaves the maximized state set
            // just after.
            frame.setSize(1280, 800);
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            frame.setVisible(true);
        });
    }
}

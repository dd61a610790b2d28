/*
 * Embeds the caisse JavaFX screen in a Swing panel. The constructor loads the FXML on the JavaFX
 * thread and keeps its Controller; activate, which also runs on that thread, reloads the screen
 * from shared AppLocal state that other screens set. The branches are checked in order: an open
 * ticket, then a delivery ticket, then a delivery request, then the default table view. Because
 * both steps go through Platform.runLater, activate only sees the controller once loading has
 * finished, and does nothing before that.
 */
package com.telvozo.pos.config;

import com.telvozo.controllers.Controller;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.forms.JPanelView;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javax.swing.JPanel;

/**
 *
 * The cash register: the caisse screen, told on each return what the other screens chose
 */
public class JCaissePanel extends JPanel implements JPanelView {

    private final JFXPanel m_fxPanel = new JFXPanel();
    private Controller controller;

    public JCaissePanel(AppView app) {
        setLayout(new BorderLayout());
        add(m_fxPanel, BorderLayout.CENTER);
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/caisse.fxml"));
                Parent root = loader.load();
                ((Region) root.lookup("#pane_catalog")).setPrefWidth(AppVarUtils.getScreenDimension().getWidth() * 0.55);
                Scene scene = JRootApp.createScene(root);
                m_fxPanel.setScene(scene);
                // The controller is initialised before it is stored, so if initialize throws, the
                // field stays null and activate skips its work.
                loader.<Controller>getController().initialize(app, scene);
                controller = loader.getController();
            } catch (Exception e) {
                LogToFile.log("sever", null, e);
            }
        });
    }

    @Override
    public void activate() {
        Platform.runLater(() -> {
            if (controller == null) {
                return;
            }
            if (AppLocal.ticket != null) {
                controller.loadTicketMAJ();
                controller.loadTableMAJ();
                loadChosenCustomer();
            } else if (AppLocal.ticketLV != null) {
                controller.loadTicketMAJLV();
            } else if (AppLocal.demandeLivraison) {
                controller.loadLV();
            } else {
                loadChosenCustomer();
                controller.loadTable();
                if (AppLocal.ticketSP != null && AppLocal.table != null) {
                    // the order that waited for its table is saved on it
                    AppLocal.ticketSP = null;
                    // ticketSP is cleared before saving, so the pending order is saved only once.
                    controller.saveOrder();
                }
            }
        });
    }

    /** The customer chosen in the search, set on the ticket of the caisse */
    private void loadChosenCustomer() {
        // -1 means no customer was chosen. Resetting it after loading stops a later return to this
        // screen from applying the same customer again.
        if (AppLocal.Client_ID != -1) {
            controller.loadCustomer();
            AppLocal.Client_ID = -1;
        }
    }
}

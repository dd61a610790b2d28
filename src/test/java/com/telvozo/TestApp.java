/*
 * Test helpers that start the whole application on a local MariaDB test database and then drive
 * its Swing and JavaFX user interface. start rewrites the properties file, drops every table of
 * the database and initializes JRootApp on the Swing event thread. The other helpers act on that
 * app or its scenes. Work on Swing components goes through invokeAndWait. Work on JavaFX nodes
 * goes through Platform.runLater with a 10-second latch, and waitFx lets a caller wait for FX work
 * queued earlier. printer stands in for a raw network printer listening on port 9100.
 */
package com.telvozo;

import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.FilerUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.stage.Window;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Starts the application on an empty telvozo_test database, as StartPOS does.
 */
public class TestApp {

    /**
     * Local MariaDB on port 3306. start writes it into the properties file and also connects to it
     * directly to empty the database.
     */
    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/telvozo_test";

    /**
     * Each setting is written as one extra "key=value" line after the database lines, such as
     * "scan.qr=yes". The properties file is overwritten on every call.
     */
    public static JRootApp start(String... settings) throws Exception {
        File props = FilerUtils.getInstance().getFileProperties();
        // Creates the configuration folder on a first run, so the FileWriter can open the file.
        props.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(props)) {
            out.write("db.URL=" + URL + "\ndb.user=APP\ndb.password=<db-password>\n");
            for (String setting : settings) {
                out.write(setting + "\n");
            }
        }
        // Lists and drops every table, so each start begins with an empty database whatever
        // earlier tests left behind.
        try (Connection c = DriverManager.getConnection(URL, "APP", "<db-password>"); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SHOW TABLES")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            // Turns off foreign key checks for this session, so tables can be dropped in any order
            // even when they reference each other.
            st.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables) {
                st.execute("DROP TABLE " + table);
            }
        }
        AppConfig config = new AppConfig(props);
        config.load();
        // The one-element array carries the app out of the lambda. An IllegalStateException thrown
        // there reaches the caller wrapped by invokeAndWait in an InvocationTargetException.
        JRootApp[] app = new JRootApp[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new JRootApp();
            if (!app[0].initApp(config)) {
                throw new IllegalStateException("initApp");
            }
        });
        return app[0];
    }

    /** Runs statements on the application's database, for the data of a test. */
    public static void sql(JRootApp app, String... sentences) throws Exception {
        // Uses the application's own session connection. Statements run in the order given, and
        // the first one that fails throws and skips the rest.
        try (Statement st = app.getSession().getConnection().createStatement()) {
            for (String sentence : sentences) {
                st.execute(sentence);
            }
        }
    }

    /** Waits until the FX thread has run what was given to it before. */
    public static void waitFx() throws InterruptedException {
        // Platform.runLater runs tasks in the order they were posted, so once this task counts
        // down, every task posted before it has run. The helper gives up after 10 s.
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("FX thread");
        }
    }

    /** Runs on the FX thread and gives its result or its error. */
    public static <T> T onFx(Callable<T> c) throws Exception {
        // Slot 0 holds the callable's value and slot 1 the Exception it threw. The latch makes
        // these writes visible to the waiting thread.
        Object[] result = new Object[2];
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result[0] = c.call();
            } catch (Exception e) {
                result[1] = e;
            }
            latch.countDown();
        });
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("FX thread");
        }
        if (result[1] != null) {
            // Rethrows the callable's own exception on the caller's thread, so assertion messages
            // and types stay as the callable raised them.
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    /** A network printer on the loopback address: the jobs it receives, each whole */
    public static LinkedBlockingQueue<byte[]> printer(String ip) throws IOException {
        ServerSocket server = new ServerSocket(9100, 10, InetAddress.getByName(ip));
        LinkedBlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    // readAllBytes returns only when the sender closes its side, so each queue
                    // entry is everything sent over one connection. The loop ends at the first
                    // IOException from accept or from reading.
                    jobs.add(in.readAllBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread, so the blocked accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return jobs;
    }

    /** Whether a notification of the message was shown */
    public static boolean notified(String message) throws Exception {
        boolean[] shown = new boolean[1];
        // Checks up to 20 times, 50 ms apart, about one second in all. Only the first JLabel of
        // each open window is compared, and it must equal the message exactly.
        for (int i = 0; i < 20 && !shown[0]; i++) {
            SwingUtilities.invokeAndWait(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    JLabel label = find(w, JLabel.class);
                    shown[0] |= label != null && message.equals(label.getText());
                }
            });
            Thread.sleep(50);
        }
        return shown[0];
    }

    /** The first component of the type in the Swing tree */
    public static <T> T find(Component component, Class<T> type) {
        // Depth-first in pre-order: the component itself is checked before its children, and the
        // first match ends the search.
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in with the PIN on the login panel, as a user does */
    public static void login(JRootApp app, String pin) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first password field of the app's component tree. postActionEvent calls
            // its action listeners as pressing Enter would.
            JPasswordField field = find(app, JPasswordField.class);
            field.setText(pin);
            field.postActionEvent();
        });
    }

    /** The scene of the JavaFX panel of the task panel shown, once it is loaded */
    public static Scene scene(JRootApp app, Class<?> task) throws Exception {
        // Tries up to 200 times, 50 ms apart, about 10 s. The scene stays null until the task
        // panel is present and its JFXPanel has a scene.
        for (int i = 0; i < 200; i++) {
            Scene[] scene = new Scene[1];
            SwingUtilities.invokeAndWait(() -> {
                Object panel = find(app, task);
                scene[0] = panel == null ? null : find((Component) panel, JFXPanel.class).getScene();
            });
            if (scene[0] != null) {
                // Lets FX work already queued while the view was being built finish before the
                // caller looks the scene up.
                waitFx();
                return scene[0];
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException(task.getName());
    }

    /** The scene of the last window opened over the main one (a popup) */
    public static Scene popup(Scene main) throws Exception {
        // Keeps the last showing Stage in Window.getWindows order whose scene is not the main one.
        // get() throws NoSuchElementException when no such popup is open.
        return onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof javafx.stage.Stage && w.getScene() != main)
                .reduce((first, last) -> last).get().getScene());
    }

    /** Presses the first visible button of the scene whose text, or the text of its graphic, starts with the given one */
    public static void press(Scene in, String text) throws Exception {
        onFx(() -> {
            in.getRoot().applyCss(); // the skins (a scroll pane's content) that the next pulse would build
            for (Node node : in.getRoot().lookupAll(".button")) {
                // Every node with the .button style class is taken to be a Labeled, and below a
                // Button.
                String label = ((Labeled) node).getText();
                // For a button without text, the label is taken from the Label nodes inside its
                // graphic. The last one whose text starts with the wanted text wins.
                if ((label == null || label.isEmpty()) && ((Button) node).getGraphic() instanceof Parent) {
                    for (Node name : ((Parent) ((Button) node).getGraphic()).lookupAll(".label")) {
                        String nameText = ((Label) name).getText();
                        label = nameText != null && nameText.trim().startsWith(text) ? nameText : label;
                    }
                }
                // Matches by prefix after trimming, only on visible buttons of this very scene.
                // Only the first match is fired, and null is returned to satisfy Callable.
                if (node.isVisible() && node.getScene() == in && label != null && label.trim().startsWith(text)) {
                    ((Button) node).fire();
                    return null;
                }
            }
            // No button matched; onFx rethrows this on the caller's thread.
            throw new IllegalArgumentException(text);
        });
        // Waits for what firing the button queued on the FX thread, such as a popup being shown.
        waitFx();
    }

    /** Presses the button of the principal view (Caisse, Plan de table...) */
    public static void station(JRootApp app, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Compares texts exactly, unlike press, which matches by prefix.
            for (javax.swing.JButton button : findAll(app, javax.swing.JButton.class)) {
                if (text.equals(button.getText())) {
                    button.doClick();
                    return;
                }
            }
            throw new IllegalArgumentException(text);
        });
    }

    /**
     * Gathers every match in pre-order, the component itself included, and returns an empty list
     * when there is none.
     */
    public static <T> List<T> findAll(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }
}

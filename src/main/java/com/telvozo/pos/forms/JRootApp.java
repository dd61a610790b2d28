/*
 * Root panel of the application, a CardLayout with a "login" card built at construction, an "fx"
 * card added by initApp and a "principal" card added on each login. initApp must run first: it
 * opens the database Session, creates the schema in an empty database, loads AppLocal, reads the
 * open cash index and then starts the embedded JavaFX panel. A PIN from the Swing or tablet keypad
 * is checked by login against PEOPLE. JavaFX scenes are built on the FX thread with
 * Platform.runLater, and each card switch is handed back to Swing with invokeLater.
 */
package com.telvozo.pos.forms;

import com.telvozo.controllers.borne.MainController;
import com.telvozo.controllers.displayKitchen.MainKitchenController;
import com.telvozo.controllers.tabletto.TablettoController;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.Session;
import com.telvozo.data.loader.SerializerWriteString;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 *
 * The application: its session, its beans, the login and the stations
 */
public class JRootApp extends JPanel implements AppView {

    private AppConfig m_props;
    private Session session;
    /**
     * Beans created by getBean, keyed by class name and shared by every screen for the life of the
     * application.
     */
    private final Map<String, Object> m_aBeanFactories = new HashMap<>();
    private String m_sActiveCashIndex;
    private JPrincipalApp m_principalapp;
    private JFXPanel m_fxPanel;
    private Scene m_kitchenScene;
    private final CardLayout m_layout = new CardLayout();
    private final JPasswordField m_jPin = new JPasswordField();
    private final JLabel m_jMessage = new JLabel(" ", SwingConstants.CENTER);

    public JRootApp() {
        setLayout(m_layout);
        add(createLogin(), "login");
    }

    public boolean initApp(AppConfig props) {
        m_props = props;
        try {
            // Any failure from here to the cash query makes initApp log and return false before
            // the JavaFX panel exists, so the fx card is never added.
            session = new Session(props.getProperty("db.URL"), props.getProperty("db.user"), props.getProperty("db.password"));
            // A catalog with no object of type TABLE triggers the creation script; a database with
            // any table is left as it is.
            if (!hasTables()) {
                createSchema();
            }
            AppLocal.load(props);
            // The MONEY value of the CLOSEDCASH row with no DATEEND, read once here through
            // PreparedSentence.find with no parameters.
            m_sActiveCashIndex = (String) new PreparedSentence(session, "SELECT MONEY FROM CLOSEDCASH WHERE DATEEND IS NULL",
                    null, dr -> dr.getString(1)).find();
        } catch (Exception e) {
            LogToFile.log("sever", null, e);
            return false;
        }
        // Keeps the JavaFX runtime alive when no JavaFX window is open, since every FX scene lives
        // inside the Swing JFXPanel; creating the JFXPanel starts that runtime.
        Platform.setImplicitExit(false);
        m_fxPanel = new JFXPanel();
        add(m_fxPanel, "fx");
        showLogin();
        return true;
    }

    private boolean hasTables() throws SQLException {
        // Table names are matched with "%" in the connection's current catalog.
        try (ResultSet rs = session.getConnection().getMetaData().getTables(session.getConnection().getCatalog(), null, "%", new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    private void createSchema() throws IOException, SQLException {
        StringBuilder script = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/com/telvozo/pos/scripts/MariaDB-create.sql"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A line starting with "--" is dropped whole, even when indented; a "--" after
                // code on the same line is kept.
                if (!line.trim().startsWith("--")) {
                    script.append(line).append('\n');
                }
            }
        }
        try (Statement stmt = session.getConnection().createStatement()) {
            // Statements are split where ";" is followed by optional spaces and a line break, so
            // "CREATE TABLE A (...);\n\nCREATE TABLE B (...);\n" gives two statements and a blank
            // tail that is skipped; a ";" in the middle of a line stays in its statement.
            for (String sentence : script.toString().split(";\\s*\n")) {
                if (!sentence.trim().isEmpty()) {
                    stmt.execute(sentence);
                }
            }
        }
    }

    private JPanel createLogin() {
        JPanel login = new JPanel(new GridBagLayout());
        JPanel box = new JPanel(new BorderLayout(10, 10));
        JLabel title = new JLabel("Code PIN", SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 24f));
        m_jPin.setFont(m_jPin.getFont().deriveFont(24f));
        m_jPin.setHorizontalAlignment(SwingConstants.CENTER);
        m_jPin.addActionListener(e -> doLogin());
        // Four rows of three keys, filled row by row: 7 8 9 on top and Effacer 0 Valider at the
        // bottom.
        JPanel keys = new JPanel(new GridLayout(4, 3, 5, 5));
        for (String key : new String[]{"7", "8", "9", "4", "5", "6", "1", "2", "3", "Effacer", "0", "Valider"}) {
            JButton button = new JButton(key);
            button.setFont(button.getFont().deriveFont(20f));
            // The keys do not take focus, so the PIN field keeps it and Enter still reaches
            // doLogin through the field's action listener.
            button.setFocusable(false);
            button.addActionListener(e -> {
                if ("Effacer".equals(key)) {
                    m_jPin.setText("");
                } else if ("Valider".equals(key)) {
                    doLogin();
                } else {
                    m_jPin.setText(new String(m_jPin.getPassword()) + key);
                }
            });
            keys.add(button);
        }
        JPanel top = new JPanel(new GridLayout(2, 1, 5, 5));
        top.add(title);
        top.add(m_jPin);
        box.add(top, BorderLayout.NORTH);
        box.add(keys, BorderLayout.CENTER);
        box.add(m_jMessage, BorderLayout.SOUTH);
        login.add(box);
        return login;
    }

    private void doLogin() {
        AppUser user = login(new String(m_jPin.getPassword()));
        m_jPin.setText("");
        if (user == null) {
            m_jMessage.setText("Code PIN incorrect");
        } else {
            m_jMessage.setText(" ");
            openAppView(user);
        }
    }

    public AppUser login(String pin) {
        try {
            // The visible PEOPLE row whose APPPASSWORD equals the PIN becomes the AppUser; any
            // exception is logged and gives null, which doLogin treats as a wrong PIN.
            return (AppUser) new PreparedSentence(session, "SELECT ID, NAME, ROLE FROM PEOPLE WHERE APPPASSWORD = ? AND VISIBLE = 1",
                    SerializerWriteString.INSTANCE, dr -> new AppUser(dr.getString(1), dr.getString(2), dr.getString(3))).find(pin);
        } catch (Exception e) {
            LogToFile.log("sever", null, e);
            return null;
        }
    }

    private void openAppView(AppUser user) {
        // The previous user's card is removed, so each login gets a fresh JPrincipalApp with an
        // empty panel cache.
        if (m_principalapp != null) {
            remove(m_principalapp);
        }
        m_principalapp = new JPrincipalApp(this, user);
        add(m_principalapp, "principal");
        showCaisse();
    }

    public void closeAppView() {
        // After logout getAppUserView returns null until the next login.
        if (m_principalapp != null) {
            remove(m_principalapp);
            m_principalapp = null;
        }
        showLogin();
    }

    private void showLogin() {
        m_layout.show(this, "login");
        // The PIN field takes focus, so the next digits or Enter go straight to it.
        m_jPin.requestFocusInWindow();
    }

    public void showCaisse() {
        // Deferred to the Swing event thread; the card is shown first, then the caisse panel is
        // created or activated.
        SwingUtilities.invokeLater(() -> {
            m_layout.show(this, "principal");
            m_principalapp.showView("com.telvozo.pos.config.JCaissePanel");
        });
    }

    public void showKitchen() {
        Platform.runLater(() -> {
            try {
                // The FXML and its MainKitchenController are loaded and initialised once; later
                // calls only put the cached scene back in the panel.
                if (m_kitchenScene == null) {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/displayKitchen/main_kitchen.fxml"));
                    Parent root = loader.load();
                    m_kitchenScene = createScene(root);
                    ((MainKitchenController) loader.getController()).init(this, m_kitchenScene);
                }
                m_fxPanel.setScene(m_kitchenScene);
                // The scene is set on the FX thread, then the card switch goes to the Swing
                // thread, which owns m_layout.
                SwingUtilities.invokeLater(() -> m_layout.show(this, "fx"));
            } catch (IOException e) {
                LogToFile.log("sever", null, e);
            }
        });
    }

    /** The self-service kiosk, from its home screen */
    public void showBorne() {
        Platform.runLater(() -> {
            try {
                // Unlike the kitchen, the kiosk FXML is reloaded and its MainController
                // initialised on every call, so each call starts again from main_page.fxml.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/borne/main_page.fxml"));
                Parent root = loader.load();
                Scene scene = createScene(root);
                ((MainController) loader.getController()).initialize(this, scene);
                m_fxPanel.setScene(scene);
                SwingUtilities.invokeLater(() -> m_layout.show(this, "fx"));
            } catch (Exception e) {
                LogToFile.log("sever", null, e);
            }
        });
    }

    /** The tablet's PIN login, then its shell */
    public void showTabletto() {
        Platform.runLater(() -> {
            PasswordField pin = new PasswordField();
            pin.setId("pin");
            Label message = new Label(" ");
            message.setId("message");
            message.getStyleClass().add("text-red");
            pin.setOnAction(e -> tabletLogin(pin, message));
            GridPane keys = new GridPane();
            keys.setHgap(5);
            keys.setVgap(5);
            keys.setAlignment(Pos.CENTER);
            // Same keys as the Swing login; button i goes to column i % 3 and row i / 3, so
            // Effacer (i = 9) lands in column 0, row 3.
            String[] texts = {"7", "8", "9", "4", "5", "6", "1", "2", "3", "Effacer", "0", "Valider"};
            for (int i = 0; i < texts.length; i++) {
                String key = texts[i];
                Button button = new Button(key);
                button.getStyleClass().add("btn-tablet");
                button.setFocusTraversable(false);
                button.setOnAction(e -> {
                    if ("Effacer".equals(key)) {
                        pin.clear();
                    } else if ("Valider".equals(key)) {
                        tabletLogin(pin, message);
                    } else {
                        pin.appendText(key);
                    }
                });
                keys.add(button, i % 3, i / 3);
            }
            Label title = new Label("Code PIN");
            title.getStyleClass().add("text-size-20");
            VBox box = new VBox(10, title, pin, keys, message);
            box.setAlignment(Pos.CENTER);
            box.setMaxWidth(400);
            VBox root = new VBox(box);
            root.setAlignment(Pos.CENTER);
            m_fxPanel.setScene(createScene(root));
            SwingUtilities.invokeLater(() -> m_layout.show(this, "fx"));
        });
    }

    private void tabletLogin(PasswordField pin, Label message) {
        // Called from the keypad actions on the FX thread, so the database query in login runs
        // there too.
        AppUser user = login(pin.getText());
        pin.clear();
        if (user == null) {
            message.setText("Code PIN incorrect");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/tabletto/view_main.fxml"));
            Scene scene = createScene(loader.load());
            // The scene is shown before TablettoController.init receives it along with the logged
            // user.
            m_fxPanel.setScene(scene);
            ((TablettoController) loader.getController()).init(this, scene, user);
        } catch (IOException e) {
            LogToFile.log("sever", null, e);
        }
    }

    /** A scene of the screen's size with the application's styles */
    public static Scene createScene(Parent root) {
        // Sized to the screen dimension from AppVarUtils rather than to the window; both
        // stylesheets are added in this order to every scene built here.
        Scene scene = new Scene(root, AppVarUtils.getScreenDimension().getWidth(), AppVarUtils.getScreenDimension().getHeight());
        scene.getStylesheets().add(JRootApp.class.getResource("/styles/styles.css").toExternalForm());
        scene.getStylesheets().add(JRootApp.class.getResource("/styles/app.css").toExternalForm());
        return scene;
    }

    public JFXPanel getFxPanel() {
        return m_fxPanel;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public AppConfig getProperties() {
        return m_props;
    }

    @Override
    public Object getBean(String beanfactory) {
        // Created on first request with the no-argument constructor; a BeanFactoryDataSingle gets
        // init(session) before it is cached. On failure the error is logged, null is returned and
        // nothing is cached, so a later call retries.
        Object bean = m_aBeanFactories.get(beanfactory);
        if (bean == null) {
            try {
                bean = Class.forName(beanfactory).getDeclaredConstructor().newInstance();
                if (bean instanceof BeanFactoryDataSingle) {
                    ((BeanFactoryDataSingle) bean).init(session);
                }
                m_aBeanFactories.put(beanfactory, bean);
            } catch (Exception e) {
                LogToFile.log("sever", null, e);
            }
        }
        return bean;
    }

    @Override
    public AppConfig getDeviceTicket() {
        // Same AppConfig as getProperties: device settings come from the machine's one properties
        // file.
        return m_props;
    }

    @Override
    public String getInventoryLocation() {
        return "0";
    }

    @Override
    public String getActiveCashIndex() {
        return m_sActiveCashIndex;
    }

    @Override
    public JPrincipalApp getAppUserView() {
        return m_principalapp;
    }
}

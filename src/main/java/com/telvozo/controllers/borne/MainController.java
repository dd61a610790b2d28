/*
 * Runs the kiosk home screen. When initialize finds home photos through the sales DAO, it shows
 * them in the logo view and rotates them every five seconds with a java.util.Timer whose task
 * hands each change to the JavaFX thread. With no photos, it shows the configured logo from the
 * user's home folder, or a bundled image if that file is missing. It also styles the touch button
 * with the kiosk colour and logo and turns on a numeric on-screen keyboard. showNext and exit both
 * cancel the timer before they switch screens.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.PhotoDispaly;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.comtel2000.keyboard.control.DefaultLayer;
import org.comtel2000.keyboard.control.KeyBoardPopup;
import org.comtel2000.keyboard.control.KeyBoardPopupBuilder;

public class MainController {

    private JRootApp m_App;
    private Scene scene;

    @FXML
    ImageView logo;
    @FXML
    Button btn_exit;
    @FXML
    GridPane main_pane;
    @FXML
    Button btn_touch;

    private Timer timer;
    private TimerTask task;
    private List<PhotoDispaly> listPhoto;
    private DataLogicSales dlSales;
    /**
     * Index of the next photo to show. It is read and advanced only inside the Platform.runLater
     * block, and it wraps to 0 once it reaches the photo count.
     */
    private int x = 0;
    /**
     * Set to 80% of the screen height in initialize. Photos and the logo load scaled to fit within
     * width by height, keeping their ratio.
     */
    private double height;
    private double width;
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    private FilerUtils m_FilerUtils = null;

    /**
     * Needs the FXML fields already injected, because it writes to logo, btn_exit and btn_touch. A
     * failure while loading photos or the DAO bean propagates as BasicException.
     */
    public void initialize(JRootApp app, Scene scene) throws BasicException {
        m_FilerUtils = FilerUtils.getInstance();
        m_App = app;
        height = (dim.getHeight() * 0.80);
        width = dim.getWidth();
        dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
        listPhoto = dlSales.getHomeBornePhoto();
        if (listPhoto.size() > 0) {
            // Shows the last photo at once. The timer then fires with no delay starting from index
            // 0, so with 3 photos the order is 2, 0, 1, 2, 0, and so on.
            SetImageSize(listPhoto.size() - 1);
            timer = new Timer();
            task = new TimerTask() {

                @Override
                public void run() {
                    // The Timer runs on its own thread, so the ImageView change and the update of
                    // x are posted to the JavaFX thread.
                    Platform.runLater(() -> {
                        SetImageSize(x);
                        x = x + 1;
                        if (x >= listPhoto.size()) {
                            x = 0;
                        }
                    });
                }
            };
            // Runs every 5000 ms until showNext or exit cancels the timer.
            timer.scheduleAtFixedRate(task, 0, 5000);
        } else {
            try {
                /* insert logo */
                boolean exist_logo = true;
                // The logo is used only when logo_main is non-empty and the file exists under
                // images/logos in the user's home directory. Any other case sets exist_logo to
                // false and falls back to /images/chef.png.
                if (AppLocal.logo_main != null && !AppLocal.logo_main.isEmpty()) {
                    String path = AppLocal.logo_main;
                    File image = new File(new File(System.getProperty("user.home")), "images/logos/" + path);
                    if (image.exists()) {
                        Image imageFX = new Image(image.toURI().toString(), width, height, true, true);
                        logo.setSmooth(true);
                        logo.setPreserveRatio(true);
                        logo.setImage(imageFX);
                    } else {
                        exist_logo = false;
                    }
                } else {
                    exist_logo = false;
                }
                if (exist_logo == false) {
                    Image img_logo = new Image(getClass().getResource("/images/chef.png").toURI().toString(), width, height, true, true);
                    logo.setSmooth(true);
                    logo.setPreserveRatio(true);
                    logo.setImage(img_logo);
                }
            } catch (URISyntaxException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
        this.scene = scene;
        Image image = new Image(getClass().getResourceAsStream("/com/telvozo/images/exit.png"));
        btn_exit.setGraphic(new ImageView(image));
        String color_hex = ColorUtils.getColor(AppLocal.color_borne);
        btn_touch.setStyle("-fx-background-color: " + color_hex + ";");

        try {
            // The touch button defaults to a bundled 100x80 image. It is replaced by the main logo
            // file only when that file exists.
            Image imgRestau = new Image(getClass().getResource("/com/telvozo/images/restau.png").toURI().toString(), 100, 80, true, true);
            if (AppLocal.logo_main != null && !AppLocal.logo_main.isEmpty()) {
                String path = AppLocal.logo_main;
                File image_path = new File(new File(System.getProperty("user.home")), "images/logos/" + path);
                if (image_path.exists()) {
                    imgRestau = new Image(image_path.toURI().toString(), 100, 80, true, true);
                }
            }
            btn_touch.setGraphic(new ImageView(imgRestau));
        } catch (URISyntaxException ex) {
            LogToFile.log("sever", null, ex);
        }
        // Popup with the NUMBLOCK layer; the global focus listener shows it for whichever field
        // gains focus.
        KeyBoardPopup popup = KeyBoardPopupBuilder.create().
                initLocale(Locale.ENGLISH).
                layer(DefaultLayer.NUMBLOCK).build();
        // automate the popup on focusProperty
        popup.addGlobalFocusListener();

    }

    /**
     * Stops the photo task first, so it no longer changes this view once the scene is replaced.
     * The next controller is initialized with the new full-screen scene before that scene is set
     * on the FX panel. Load errors are only logged, and the current screen stays.
     */
    public void showNext() {
        if (timer != null) {
            timer.cancel();
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/borne/typeOrder_page.fxml"));

            Parent rootNode = (Parent) loader.load();
            TypeOrdercontroller controller = (TypeOrdercontroller) loader.getController();
            Scene scene = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth(), AppVarUtils.getScreenDimension().getHeight());
            scene.getStylesheets().add("/styles/styles.css");
            scene.getStylesheets().add("/styles/app.css");
            controller.initialize(m_App, scene);
            m_App.getFxPanel().setScene(scene);
        } catch (BasicException | IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    /**
     * Cancels the photo rotation before handing control to m_App.showCaisse. timer is null when no
     * photos were found.
     */
    public void exit() {
        if (timer != null) {
            timer.cancel();
        }
        m_App.showCaisse();
    }

    /**
     * Resolves the photo's stored path under images/photosBorne through FilerUtils. If the file is
     * missing, the current image is left as it is, so the rotation simply keeps the previous
     * picture. i must be a valid index into listPhoto.
     */
    private void SetImageSize(int i) {
        System.out.println("++++++++++++++++++++++ image");
        File image = m_FilerUtils.getFileFullPath("images/photosBorne/" + listPhoto.get(i).getPath());
        if (image.exists()) {
            Image imageFX = new Image(image.toURI().toString(), width, height, true, true);
            logo.setSmooth(true);
            logo.setPreserveRatio(true);
            logo.setImage(imageFX);
        }
    }

}

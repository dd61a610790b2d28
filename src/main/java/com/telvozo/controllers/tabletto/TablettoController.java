/*
 * Frames the tablet screens with a header holding a clock, a back button and a logout button,
 * above one content pane whose single child loadView swaps. init sets up the on-screen keyboard
 * and the clock, then loads the till view, whose controller gets this object as its parent. Other
 * screens call back through its getters to reach the main view, its root and the user. The clock
 * timer runs until logout cancels it.
 */
package com.telvozo.controllers.tabletto;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.AppUser;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.comtel2000.keyboard.control.DefaultLayer;
import org.comtel2000.keyboard.control.KeyBoardPopup;
import org.comtel2000.keyboard.control.KeyBoardPopupBuilder;

public class TablettoController {
    
    @FXML
    Button btn_back;
    
    @FXML
    Label label_time;
    
    @FXML
    Button btn_logout;
    
    @FXML
    GridPane last_pane;
    
    private AppUser user;
    private Timer m_timer;
    private JRootApp app;
    private MainTablettoController mainController;
    public SuiviOrderTablettoController suiviController;
    private Parent rootMain;
    public Parent rootSuiviOrder;
    
    public void init(JRootApp app, Scene scene, AppUser user) {
        // Number-pad keyboard that pops up whenever a field gains focus.
        KeyBoardPopup popup = KeyBoardPopupBuilder.create().initLocale(Locale.ENGLISH).layer(DefaultLayer.NUMBLOCK).build();
        popup.addGlobalFocusListener();
        this.user = user;
        this.app = app;
        final Image imageBack = new Image(getClass().getResourceAsStream("/com/telvozo/images/go_back_xhdpi.png"));
        final Image imageUser = new Image(getClass().getResourceAsStream("/com/telvozo/images/user_xhdpi.png"));
        btn_back.setGraphic(new ImageView(imageBack));
        btn_logout.setGraphic(new ImageView(imageUser));
        m_timer = new java.util.Timer();
        // Fires at once and then every second on the timer thread. The label change is handed to
        // Platform.runLater, because JavaFX nodes may only be changed on the FX thread.
        m_timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
                        Date now = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        label_time.setText(dateFormattertime.format(now));
                    }
                });
            }
        }, 0, 1000L);
        loadCaisse();
    }
    
    /**
     * Loads the till view, keeps its root in rootMain so that back can restore it, and passes this
     * controller down to it; load or init errors are only logged.
     */
    public void loadCaisse(){
        try {
            FXMLLoader loader = new FXMLLoader();
            rootMain = loader.load(getClass().getResourceAsStream("/fx/templates/tabletto/view_caisse.fxml"));
            mainController = loader.getController();
            Scene scene = last_pane.getScene();
            mainController.init(app, scene, this);
            loadView(rootMain, true);
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public Parent getRootSuiviOrder() {
        return rootSuiviOrder;
    }

    public void setRootSuiviOrder(Parent rootSuiviOrder) {
        this.rootSuiviOrder = rootSuiviOrder;
    }

    public Parent getRootMain() {
        return rootMain;
    }

    public void setRootMain(Parent rootMain) {
        this.rootMain = rootMain;
    }

    public GridPane getLast_pane() {
        return last_pane;
    }

    public void setLast_pane(GridPane last_pane) {
        this.last_pane = last_pane;
    }

    public MainTablettoController getMainController() {
        return mainController;
    }

    public void setMainController(MainTablettoController mainController) {
        this.mainController = mainController;
    }

    public SuiviOrderTablettoController getSuiviController() {
        return suiviController;
    }

    public void setSuiviController(SuiviOrderTablettoController suiviController) {
        this.suiviController = suiviController;
    }
    
    public AppUser getUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
    }
    
    /**
     * The timer is cancelled first, so no further clock updates are queued once the screen is
     * left.
     */
    public void logout(){
        m_timer.cancel();
        app.showTabletto();
    }
    
    /**
     * Replaces whatever the content pane shows with parent; hideBtnBack set to true hides the back
     * button and false shows it.
     */
    public void loadView(Parent parent, boolean hideBtnBack){
        if(hideBtnBack){
            btn_back.setVisible(false);
        }else{
            btn_back.setVisible(true);
        }
        last_pane.getChildren().clear();
        last_pane.getChildren().add(parent);
    }
    
    /**
     * Always returns to the till view loaded by loadCaisse and hides the back button.
     */
    public void back(){
        btn_back.setVisible(false);
        last_pane.getChildren().clear();
        last_pane.getChildren().add(rootMain);
    }
}

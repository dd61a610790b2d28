/*
 * Confirms dropping the kiosk order. yes clears the shared AppLocal.ticketBorne and goes back to
 * the kiosk home through showBorne; no puts back the catalogue scene given to initialize.
 * initialize must run before either button is used, and it paints the background in the kiosk
 * colour.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.ColorUtils;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.layout.FlowPane;

/**
 * The kiosk asks before dropping the order: yes goes home, no back to the catalogue
 */
public class CancelOrdercontroller {

    @FXML
    FlowPane main_pane;

    private JRootApp m_App;
    private Scene catalogScene;

    public void initialize(JRootApp app, Scene catalogScene) throws BasicException {
        this.m_App = app;
        this.catalogScene = catalogScene;
        main_pane.setStyle("-fx-background-color: " + ColorUtils.getColor(AppLocal.color_borne) + ";");
    }

    public void yes() {
        // The ticket is cleared before the home screen is shown.
        AppLocal.ticketBorne = null;
        m_App.showBorne();
    }

    public void no() {
        m_App.getFxPanel().setScene(catalogScene);
    }
}

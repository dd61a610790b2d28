/*
 * Shows the total of the shared kiosk ticket and offers payment at the counter or a way back.
 * initialize needs AppLocal.ticketBorne to be set, since it prints that ticket's total. payCounter
 * marks the ticket as paid at the counter, loads the summary page into a screen-sized scene with
 * both style sheets, hands the app and the catalogue scene to its SummaryOrdercontroller, and
 * shows it. back shows the catalogue scene again.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.LogToFile;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

/**
 * The choice of the payment of the kiosk: at the counter, with the receipt's QR code
 */
public class PaymentOrdercontroller {

    @FXML
    FlowPane main_pane;
    @FXML
    Label total_label;

    private JRootApp m_App;
    private Scene catalogScene;

    public void initialize(JRootApp app, Scene catalogScene) throws BasicException {
        this.m_App = app;
        this.catalogScene = catalogScene;
        main_pane.setStyle("-fx-background-color: " + ColorUtils.getColor(AppLocal.color_borne) + ";");
        total_label.setText("Total : " + AppLocal.ticketBorne.printTotal());
    }

    public void payCounter() {
        // The mode is set on the shared ticket before the summary page is built. If loading then
        // fails, the mode stays "Comptoir".
        AppLocal.ticketBorne.setModePayment("Comptoir");
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fx/templates/borne/summaryOrder_page.fxml"));
            Parent root = loader.load();
            Scene summaryScene = new Scene(root, AppVarUtils.getScreenDimension().getWidth(), AppVarUtils.getScreenDimension().getHeight());
            summaryScene.getStylesheets().add("/styles/styles.css");
            summaryScene.getStylesheets().add("/styles/app.css");
            ((SummaryOrdercontroller) loader.getController()).initialize(m_App, catalogScene);
            m_App.getFxPanel().setScene(summaryScene);
        } catch (BasicException | IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void back() {
        m_App.getFxPanel().setScene(catalogScene);
    }
}

/*
 * Runs a small, always-on-top utility window that shows a count of new orders. Its "Voir" button
 * switches the main view to the order tracking panel, and its "Fermer" button only closes the
 * window. init must run once before show, because it sets the scene and the stage style, and
 * JavaFX refuses initStyle once a stage has been shown. setmAppView must be called before Voir is
 * pressed, since its handler uses mAppView. needUpdate compares a polled count with the stored
 * total, and setTotalOrders stores the total and refreshes the label.
 */
package com.telvozo.components;

import com.telvozo.dao.DataLogicOrder;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.util.AppVarUtils;
import java.io.IOException;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javax.swing.SwingUtilities;

/** The call-centre notice of the server caisse: how many new orders arrived, with a way to see them. */
public class PopUpNotification {

    private final Stage stage;
    private AppView mAppView;
    private final Label label = new Label();
    private int totalOrders;

    public PopUpNotification(Scene scene, Stage stage, DataLogicOrder dlOrders) {
        this.stage = stage;
    }

    public void setmAppView(AppView app) {
        mAppView = app;
    }

    public void init() throws IOException {
        Button voir = new Button("Voir");
        voir.getStyleClass().add("pop-valid");
        voir.setOnAction(e -> {
            stage.close();
            // The panel switch is sent to the Swing event thread, since this handler runs on the
            // JavaFX thread. view_back records the view that was current before the switch.
            SwingUtilities.invokeLater(() -> mAppView.getAppUserView().showTask("com.telvozo.pos.sales.JPanelOrderSuivi"));
            AppLocal.view_back = AppLocal.view_current;
            AppLocal.view_current = "com.telvozo.pos.sales.JPanelOrderSuivi";
        });
        Button fermer = new Button("Fermer");
        fermer.getStyleClass().add("pop-cancel");
        fermer.setOnAction(e -> stage.close());
        label.getStyleClass().add("pop-title");
        VBox root = new VBox(label, new HBox(10, voir, fermer));
        root.getStyleClass().add("pop-root");
        Scene notification = new Scene(root, 320, 120);
        notification.getStylesheets().add("/styles/styles.css");
        stage.setScene(notification);
        stage.setTitle("Commandes");
        stage.initStyle(StageStyle.UTILITY);
        stage.setAlwaysOnTop(true);
    }

    /**
     * A lower count resets the stored total, so later growth is measured from there. For example,
     * with 5 stored, a count of 3 stores 3 and returns false, and a later count of 4 returns true.
     * A higher count is not stored here; setTotalOrders does that.
     */
    public boolean needUpdate(int count) {
        if (count < totalOrders) {
            totalOrders = count;
        }
        return count > totalOrders;
    }

    public boolean isShowing() {
        return stage.isShowing();
    }

    public void setTotalOrders(int totalOrders) {
        this.totalOrders = totalOrders;
        label.setText("Nouvelle(s) commande(s) : " + totalOrders);
    }

    public void show() {
        // Places the 320 by 120 window 340 px from the right edge and 180 px from the bottom of
        // the screen, leaving a margin of 20 px to the right and 60 px below.
        stage.setX(AppVarUtils.getScreenDimension().getWidth() - 340);
        stage.setY(AppVarUtils.getScreenDimension().getHeight() - 180);
        stage.show();
    }
}

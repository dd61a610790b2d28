/*
 * Hosts the JavaFX table-plan screen inside a Swing panel through a JFXPanel. The constructor
 * queues the FXML load on the JavaFX thread, and activate queues a controller reload on that same
 * thread. Platform.runLater runs tasks in the order they are posted, so a reload posted after
 * construction runs after the load. The null check in activate skips the reload if the load failed
 * and controller was never set.
 */
package com.telvozo.pos.sales;

import com.telvozo.controllers.PlanTableController;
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
 * The table plan: the rooms, their tables and the pending order of each
 */
public class JPanelPlanTable extends JPanel implements JPanelView {

    private final JFXPanel m_fxPanel = new JFXPanel();
    private PlanTableController controller;

    public JPanelPlanTable(AppView app) {
        setLayout(new BorderLayout());
        add(m_fxPanel, BorderLayout.CENTER);
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/planTable.fxml"));
                Parent root = loader.load();
                ((Region) root.lookup("#pane_detail")).setPrefWidth(AppVarUtils.getScreenDimension().getWidth() * 0.3);
                Scene scene = JRootApp.createScene(root);
                m_fxPanel.setScene(scene);
                // init receives the app and the scene before the controller field is assigned. As
                // a result, activate only ever calls load on an initialised controller.
                loader.<PlanTableController>getController().init(app, scene);
                controller = loader.getController();
            } catch (Exception e) {
                LogToFile.log("sever", null, e);
            }
        });
    }

    @Override
    public void activate() {
        Platform.runLater(() -> {
            try {
                if (controller != null) {
                    controller.load();
                }
            } catch (Exception e) {
                LogToFile.log("sever", null, e);
            }
        });
    }
}

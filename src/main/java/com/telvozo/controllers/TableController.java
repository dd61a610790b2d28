/*
 * Shows, for each room, a button for every free table, lets the user pick one and enter a number
 * of covers, then returns them. init reads rooms and tables through the app's DataLogicSales bean,
 * and select keeps exactly one button highlighted. valid needs a selected table and a number of
 * covers of zero or more. The result is {table, covers, validated}, and it stays {null, 0, false}
 * when the popup is cancelled.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.ticket.SALLEINFO;
import com.telvozo.pos.ticket.TableInfo;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The table popup: the free tables of each room and the number of covers. */
public class TableController {

    @FXML
    private VBox pane_salles;
    @FXML
    private TextField text_couverts;
    @FXML
    private Label label_error;
    private Stage stage;
    private Button selectedButton;
    private TableInfo selected;
    private Object[] result = {null, 0, false};

    public void init(Stage stage, AppView app) throws BasicException {
        this.stage = stage;
        DataLogicSales dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        for (SALLEINFO salle : dlSales.getSalles()) {
            FlowPane tables = new FlowPane(5, 5);
            for (TableInfo table : dlSales.getTablesBySalle(salle.getId())) {
                if (table.isAvailable()) {
                    Button button = new Button(String.valueOf(table.getNumber()));
                    button.getStyleClass().add("pop-key");
                    // Each loop pass captures its own button and table, so every button selects
                    // the table it was made for.
                    button.setOnAction(e -> select(button, table));
                    tables.getChildren().add(button);
                }
            }
            // A room with no free table gets no heading at all.
            if (!tables.getChildren().isEmpty()) {
                pane_salles.getChildren().addAll(new Label(salle.getName()), tables);
            }
        }
        // Only empty when no room had a free table, so the message tells the user before they try
        // to pick one.
        if (pane_salles.getChildren().isEmpty()) {
            label_error.setText("Aucune table libre");
        }
    }

    private void select(Button button, TableInfo table) {
        // The highlight is taken off the previous button before the new one is marked.
        if (selectedButton != null) {
            selectedButton.getStyleClass().remove("pop-selected");
        }
        button.getStyleClass().add("pop-selected");
        selectedButton = button;
        selected = table;
    }

    public void valid() {
        try {
            int couverts = Integer.parseInt(text_couverts.getText().trim());
            // A missing table goes through the same error path as a bad number. Zero covers is
            // accepted.
            if (selected == null || couverts < 0) {
                throw new NumberFormatException();
            }
            result = new Object[]{selected, couverts, true};
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText("Choisir une table et le nombre de couverts");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}

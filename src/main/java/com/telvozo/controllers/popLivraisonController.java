/*
 * Sets the driver, payment mode and time of a delivery. init lists the drivers in order,
 * preselects the current driver by id, and preselects the given payment mode or else the first
 * one. It also fills the time, defaulting to thirty minutes from now. valid returns {driver,
 * payment, time text, validated}; a driver is required only when isUpdate is true. When cancelled,
 * the result keeps the values passed to init with the flag false.
 */
package com.telvozo.controllers;

import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.ticket.LivreurInfo;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The delivery popup: driver, payment mode and delivery time. */
public class popLivraisonController {

    @FXML
    private ComboBox<String> combo_livreur;
    @FXML
    private ComboBox<String> combo_payment;
    @FXML
    private TextField text_time;
    @FXML
    private Label label_error;
    private Stage stage;
    private List<LivreurInfo> livreurs;
    private boolean isUpdate;
    private Object[] result = {null, null, null, false};

    public void init(AppView app, Stage stage, List<LivreurInfo> livreurs, LivreurInfo current, String tempsLv, String modePayment, boolean isUpdate) {
        this.stage = stage;
        this.livreurs = livreurs;
        this.isUpdate = isUpdate;
        result = new Object[]{current, modePayment, tempsLv, false};
        for (LivreurInfo livreur : livreurs) {
            combo_livreur.getItems().add(livreur.getName());
            if (current != null && current.getId() == livreur.getId()) {
                // Runs right after adding the matching driver, so selectLast selects that driver.
                combo_livreur.getSelectionModel().selectLast();
            }
        }
        combo_payment.getItems().addAll("Espece", "CB", "Ticket Resto");
        if (modePayment != null) {
            combo_payment.getSelectionModel().select(modePayment);
        } else {
            combo_payment.getSelectionModel().selectFirst();
        }
        // For example, 12:40 gives "13:10". LocalTime wraps past midnight, so 23:50 gives "00:20".
        text_time.setText(tempsLv != null ? tempsLv : LocalTime.now().plusMinutes(30).format(DateTimeFormatter.ofPattern("HH:mm")));
    }

    public void valid() {
        int livreur = combo_livreur.getSelectionModel().getSelectedIndex();
        // Outside update mode, no driver may be chosen, and the result then holds null.
        if (isUpdate && livreur < 0) {
            label_error.setText("Choisir un livreur");
            return;
        }
        // The time text is passed on as typed, without being parsed.
        result = new Object[]{livreur < 0 ? null : livreurs.get(livreur), combo_payment.getValue(), text_time.getText().trim(), true};
        stage.close();
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}

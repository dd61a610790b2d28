/*
 * Drives the pager popup. init hides the pager field and the split checkbox as asked and copies
 * the order type already chosen on the main screen. valid checks the pager, packs the answer and
 * closes the stage, and getResult returns that answer. When the popup is cancelled or closed, the
 * result keeps its default of {0, null, false, false}.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The pager popup before paying or saving: pager number, order type and split payment. */
public class BipperSepareController {

    @FXML
    private VBox pane_bipper;
    @FXML
    private TextField text_bipper;
    @FXML
    private ToggleButton btn_sp;
    @FXML
    private ToggleButton btn_emp;
    @FXML
    private CheckBox check_separe;
    @FXML
    private Label label_error;
    private Stage stage;
    private boolean showBipper;
    /**
     * Index 0 is the pager number, 1 the order type, 2 the split flag and 3 whether the popup was
     * validated.
     */
    private Object[] result = {0, null, false, false};

    public void init(Stage stage, Scene scene, boolean showBipper, boolean showSeparate, double height) {
        this.stage = stage;
        this.showBipper = showBipper;
        pane_bipper.setVisible(showBipper);
        pane_bipper.setManaged(showBipper);
        check_separe.setVisible(showSeparate);
        check_separe.setManaged(showSeparate);
        // The toggles copy the caller's type buttons, found by id in its scene: a toggle is
        // selected when its button has the type_order_selected class. With no scene, both start
        // unselected.
        if (scene != null) {
            btn_sp.setSelected(isSelected(scene.lookup("#button_sp")));
            btn_emp.setSelected(isSelected(scene.lookup("#button_emp")));
        }
    }

    private static boolean isSelected(Node typeButton) {
        return typeButton != null && typeButton.getStyleClass().contains("type_order_selected");
    }

    public void valid() {
        // When the pager field is hidden, its check is skipped and 0 is returned as the pager.
        int bipper = 0;
        if (showBipper) {
            try {
                // Text that is not a number becomes -1, so the same check as zero or a negative
                // number rejects it, and the popup stays open with a message.
                bipper = Integer.parseInt(text_bipper.getText().trim());
            } catch (NumberFormatException ex) {
                bipper = -1;
            }
            if (bipper <= 0) {
                label_error.setText("Numéro de bipper obligatoire");
                return;
            }
        }
        // If both toggles are selected, "Sur Place" wins; the type is null when neither is
        // selected.
        String type = btn_sp.isSelected() ? "Sur Place" : btn_emp.isSelected() ? "A Emporter" : null;
        result = new Object[]{bipper, type, check_separe.isSelected(), true};
        stage.close();
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}

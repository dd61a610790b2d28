/*
 * Edits a category in place. init shows its name and position, and valid writes both into the same
 * CategoryInfo object. The result is {category, position, validated}, and the caller reads the new
 * values from the category object.
 */
package com.telvozo.controllers;

import com.telvozo.pos.ticket.CategoryInfo;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The category edition popup of the caisse edit mode: name and position. */
public class editCategoryController {

    @FXML
    private TextField text_name;
    @FXML
    private TextField text_position;
    @FXML
    private Label label_error;
    private Stage stage;
    private CategoryInfo category;
    private Object[] result = {null, 0, false};

    public void init(Stage stage, CategoryInfo category) {
        this.stage = stage;
        this.category = category;
        result = new Object[]{category, category.getOrdercategory(), false};
        text_name.setText(category.getName());
        text_position.setText(String.valueOf(category.getOrdercategory()));
    }

    public void valid() {
        String name = text_name.getText().trim();
        try {
            int position = Integer.parseInt(text_position.getText().trim());
            // A blank name goes through the same error path as a bad position.
            if (name.isEmpty()) {
                throw new NumberFormatException();
            }
            // The setters run only after both checks pass, so a rejected entry leaves the category
            // unchanged.
            category.setName(name);
            category.setOrdercategory(position);
            // Only the flag changes here; result[1] keeps the position read in init, not the new
            // one.
            result[2] = true;
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText("Nom et position obligatoires");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}

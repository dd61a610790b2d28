/*
 * Wraps a category in a fixed-size kiosk button labelled with its name, and keeps both so that a
 * handler on the button can get the category back. An image is added only when the category has a
 * path and that file exists under images/catagories; otherwise the button shows text alone.
 */
package com.telvozo.components;

import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.util.FilerUtils;
import java.io.File;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A category of the kiosk's list: its button, with its image when it has one
 */
public class CatalogCatagory {

    private final CategoryInfo category;
    private final Button button;

    public CatalogCatagory(CategoryInfo category, int index) {
        this.category = category;
        button = new Button(category.getName());
        button.getStyleClass().add("cell_borne");
        button.setPrefWidth(240);
        button.setPrefHeight(90);
        button.setWrapText(true);
        if (category.getPath() != null) {
            File image = FilerUtils.getInstance().getFileFullPath("images/catagories/" + category.getPath());
            if (image.exists()) {
                // The image is loaded scaled to fit 60 by 60, keeping its ratio and smoothing it,
                // and is shown to the left of the wrapped name.
                button.setGraphic(new ImageView(new Image(image.toURI().toString(), 60, 60, true, true)));
                button.setContentDisplay(ContentDisplay.LEFT);
            }
        }
    }

    public Button getButton() {
        return button;
    }

    public CategoryInfo getCategory() {
        return category;
    }
}

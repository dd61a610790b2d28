package com.telvozo.events;

import com.telvozo.components.CatalogCatagory;
import javafx.scene.control.ListCell;

/**
 * A cell of the kiosk's categories, showing the category's button
 */
public class CustomCatalogCategories extends ListCell<CatalogCatagory> {

    @Override
    protected void updateItem(CatalogCatagory item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // Empty or null items show nothing, so a reused cell loses its former button.
        setGraphic(empty || item == null ? null : item.getButton());
    }
}

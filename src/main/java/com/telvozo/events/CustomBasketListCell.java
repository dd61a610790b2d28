package com.telvozo.events;

import com.telvozo.components.HBoxCell;
import javafx.scene.control.ListCell;

/** A basket cell of the caisse list: shows its HBoxCell row. */
public class CustomBasketListCell extends ListCell<HBoxCell> {

    @Override
    protected void updateItem(HBoxCell item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        // Reused cells that become empty drop their row, so no stale row shows.
        setGraphic(empty ? null : item);
    }
}

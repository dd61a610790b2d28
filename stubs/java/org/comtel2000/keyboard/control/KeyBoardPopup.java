// Stand-in for org.comtel2000:fx-onscreen-keyboard (the served 8.2.4 lacks addGlobalFocusListener): a plain popup keypad.
package org.comtel2000.keyboard.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Window;

public class KeyBoardPopup extends Popup {

    private static final String GRID_STYLE = "-fx-hgap: 4; -fx-vgap: 4;";

    // Only the popup that most recently called addGlobalFocusListener() responds.
    private static KeyBoardPopup active;
    private static boolean listening;
    private static final Set<Window> watched = Collections.newSetFromMap(new WeakHashMap<>());

    private TextInputControl target;

    /**
     * The locale is ignored here: every popup gets the same A–Z grid, space, digits, '.',
     * backspace and OK keys, whereas the library's keyboard chooses its key layout from the
     * locale.
     */
    KeyBoardPopup(DefaultLayer layer, Locale locale) {
        VBox box = new VBox(4);
        box.setStyle("-fx-background-color: #d8d8d8; -fx-border-color: #888888; -fx-padding: 6;");
        if (layer != DefaultLayer.NUMBLOCK) {
            GridPane letters = new GridPane();
            letters.setStyle(GRID_STYLE);
            for (char c = 'A'; c <= 'Z'; c++) {
                letters.add(typeKey(String.valueOf(c)), (c - 'A') % 7, (c - 'A') / 7);
            }
            Button space = key("Space", () -> type(" "));
            space.setMaxWidth(Double.MAX_VALUE);
            letters.add(space, 5, 3, 2, 1);
            box.getChildren().add(letters);
        }
        GridPane pad = new GridPane();
        pad.setStyle(GRID_STYLE);
        String[] digits = {"7", "8", "9", "4", "5", "6", "1", "2", "3", "0", "."};
        for (int i = 0; i < digits.length; i++) {
            pad.add(typeKey(digits[i]), i % 3, i / 3);
        }
        pad.add(key("\u2190", () -> {
            if (target != null) {
                target.deletePreviousChar();
            }
        }), 2, 3);
        Button ok = key("OK", () -> {
            if (target instanceof TextField) {
                target.fireEvent(new ActionEvent());
            }
            hide();
        });
        ok.setMaxWidth(Double.MAX_VALUE);
        pad.add(ok, 0, 4, 3, 1);
        box.getChildren().add(pad);
        getContent().add(box);
        setAutoHide(false);
    }

    public void addGlobalFocusListener() {
        onFx(() -> {
            if (active != null && active != this) {
                active.hide();
            }
            active = this;
            if (!listening) {
                listening = true;
                Window.getWindows().addListener((ListChangeListener<Window>) c -> {
                    while (c.next()) {
                        c.getAddedSubList().forEach(KeyBoardPopup::watch);
                    }
                });
                new ArrayList<>(Window.getWindows()).forEach(KeyBoardPopup::watch);
            }
        });
    }

    private Button key(String label, Runnable action) {
        Button b = new Button(label);
        b.setFocusTraversable(false);
        b.setMinSize(48, 48);
        b.setOnAction(e -> action.run());
        return b;
    }

    private Button typeKey(String text) {
        return key(text, () -> type(text));
    }

    private void type(String text) {
        if (target != null) {
            target.replaceSelection(text);
        }
    }

    private void showFor(Window w, TextInputControl field) {
        target = field;
        Point2D p = field.localToScreen(0, field.getHeight());
        if (p == null) {
            return;
        }
        if (isShowing() && getOwnerWindow() != w) {
            hide();
        }
        if (isShowing()) {
            setAnchorX(p.getX());
            setAnchorY(p.getY());
        } else {
            show(w, p.getX(), p.getY());
        }
    }

    private static void watch(Window w) {
        if (w instanceof KeyBoardPopup || !watched.add(w)) {
            return;
        }
        ChangeListener<Node> focus = (obs, old, node) -> focusChanged(w, node);
        if (w.getScene() != null) {
            w.getScene().focusOwnerProperty().addListener(focus);
        }
        w.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.focusOwnerProperty().removeListener(focus);
            }
            if (newScene != null) {
                newScene.focusOwnerProperty().addListener(focus);
                focusChanged(w, newScene.getFocusOwner());
            }
        });
        w.showingProperty().addListener((obs, was, showing) -> {
            if (!showing && active != null && active.getOwnerWindow() == w) {
                active.hide();
            }
        });
        if (w.isFocused() && w.getScene() != null && w.getScene().getFocusOwner() instanceof TextInputControl) {
            focusChanged(w, w.getScene().getFocusOwner());
        }
    }

    private static void focusChanged(Window w, Node node) {
        KeyBoardPopup p = active;
        if (p == null) {
            return;
        }
        if (node instanceof TextInputControl && w.isShowing()) {
            p.showFor(w, (TextInputControl) node);
        } else {
            p.target = null;
            p.hide();
        }
    }

    private static void onFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}

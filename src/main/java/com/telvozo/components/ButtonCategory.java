package com.telvozo.components;

import javafx.scene.control.Button;

/** A category button of the caisse and its background colour. */
public class ButtonCategory {

    private final Button bouton;
    /**
     * The colour is held as given and never applied to the button by this class.
     */
    private final String color;

    public ButtonCategory(Button bouton, String color) {
        this.bouton = bouton;
        this.color = color;
    }

    public Button getBouton() {
        return bouton;
    }

    public String getColor() {
        return color;
    }
}

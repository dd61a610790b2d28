package com.telvozo.controllers;

import javafx.stage.Stage;

/** The split payment question: pay line by line or the whole order. */
public class separeController {

    private Stage stage;
    /**
     * [0] pay line by line, [1] a choice was made. The default means the popup was closed without
     * choosing.
     */
    private Object[] result = {false, false};

    public void init(Stage stage) {
        this.stage = stage;
    }

    public void separe() {
        result = new Object[]{true, true};
        stage.close();
    }

    public void total() {
        result = new Object[]{false, true};
        stage.close();
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}

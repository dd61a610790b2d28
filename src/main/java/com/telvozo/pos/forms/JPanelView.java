package com.telvozo.pos.forms;

/**
 *
 * A task panel of the principal view, activated each time it is shown
 */
public interface JPanelView {

    /**
     * Called on every showing, not only the first, so it must be safe to repeat.
     */
    public void activate();
}

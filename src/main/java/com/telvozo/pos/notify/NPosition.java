/*
 * Where NotifyWindow places a message on the screen.
 */
package com.telvozo.pos.notify;

public enum NPosition {
    BOTTOM_RIGHT, TOP_RIGHT, CENTER
}

/*
 * Message kinds; NotifyWindow picks the background color from them.
 */
package com.telvozo.pos.notify;

public enum NotifyType {
    SUCCESS_NOTIFICATION, ERROR_NOTIFICATION, WARNING_NOTIFICATION
}

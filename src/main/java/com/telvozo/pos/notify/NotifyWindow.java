/*
 * Shows a borderless, always-on-top message window for delay milliseconds, colored by its type and
 * placed at a corner or the center of the screen. The constructor only queues this work on the
 * Swing thread and returns at once.
 */
package com.telvozo.pos.notify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 *
 * A message shown for a moment on the screen
 */
public class NotifyWindow {

    public NotifyWindow(JFrame owner, NotifyType type, String message, int delay, NPosition position) {
        SwingUtilities.invokeLater(() -> {
            JWindow window = new JWindow(owner);
            JLabel label = new JLabel(message);
            label.setOpaque(true);
            label.setForeground(Color.WHITE);
            label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
            label.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));
            switch (type) {
                case SUCCESS_NOTIFICATION:
                    label.setBackground(new Color(0x1bbc9b));
                    break;
                case WARNING_NOTIFICATION:
                    label.setBackground(new Color(0xf5a623));
                    break;
                // ERROR_NOTIFICATION falls to this default background.
                default:
                    label.setBackground(new Color(0xe74c3c));
            }
            window.add(label);
            window.pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            switch (position) {
                case CENTER:
                    // With a 1920×1080 screen and a 300×50 window this gives (810, 515).
                    window.setLocation((screen.width - window.getWidth()) / 2, (screen.height - window.getHeight()) / 2);
                    break;
                case TOP_RIGHT:
                    window.setLocation(screen.width - window.getWidth() - 20, 20);
                    break;
                // BOTTOM_RIGHT is the default: 20 pixels from the right edge and 60 above the
                // bottom, which is (1600, 970) with the same screen and window.
                default:
                    window.setLocation(screen.width - window.getWidth() - 20, screen.height - window.getHeight() - 60);
            }
            window.setAlwaysOnTop(true);
            window.setVisible(true);
            // A one-shot Swing timer disposes the window after delay milliseconds.
            Timer timer = new Timer(delay, e -> window.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }
}

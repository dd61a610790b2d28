/*
 * Customer display drawn as a two-line Swing window. When machine.display is not "window", no
 * frame is made and display and clear do nothing.
 */
package com.telvozo.pos.printer;

import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.ticket.TicketInfo;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 *
 * The customer display: two lines in a small window when the machine's display is "window", nothing otherwise
 */
public class DisplayCustomer {

    /**
     * Set by the constructor's queued task on the Swing thread; they stay null when no window is
     * made.
     */
    private JLabel m_jLine1;
    private JLabel m_jLine2;

    public DisplayCustomer(AppConfig deviceTicket) {
        if ("window".equals(deviceTicket.getProperty("machine.display"))) {
            // display also goes through invokeLater, so a call made after construction runs after
            // these labels exist.
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame("Afficheur client");
                frame.setLayout(new GridLayout(2, 1));
                m_jLine1 = createLine(frame);
                m_jLine2 = createLine(frame);
                frame.setSize(420, 120);
                // The frame cannot take focus, so showing it does not take keyboard input from the
                // main window.
                frame.setFocusableWindowState(false);
                frame.setVisible(true);
            });
        }
    }

    private JLabel createLine(JFrame frame) {
        JLabel line = new JLabel(" ");
        line.setOpaque(true);
        line.setBackground(Color.BLACK);
        line.setForeground(Color.GREEN);
        line.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        line.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        frame.add(line);
        return line;
    }

    public void display(String line1, String line2, TicketInfo ticket, Object image) {
        SwingUtilities.invokeLater(() -> {
            if (m_jLine1 != null) {
                m_jLine1.setText(line1);
                m_jLine2.setText(line2);
            }
        });
    }

    public void clear() {
        display(" ", " ", null, null);
    }
}

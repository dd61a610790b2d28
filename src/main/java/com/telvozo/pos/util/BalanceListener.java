/*
 * Runs as a background thread that opens the named serial port, reads bytes into lines and turns
 * the first number of each line into a weight text on the button. The port is opened once at the
 * start of run; if it cannot be found or opened, the thread ends at once. Reading goes on until
 * the thread is interrupted or an I/O error occurs, and the port is closed on every exit path.
 * Button updates are passed to the JavaFX thread, because the reading thread must not touch the
 * control directly.
 */
package com.telvozo.pos.util;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.Button;

/**
 *
 * Reads the weights sent by the scale on its serial port (9600 8N1, one weight in kg a line)
 * and shows them in the weight button
 */
public class BalanceListener extends Thread {

    /**
     * Matches an optional sign, digits, and optional decimals after a dot or a comma, such as
     * "-0,120" or "1.5".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");

    private final String port;
    private final Button text_weight;

    /*
     weight : poids courant du Controller, qui relit le poids dans le texte du bouton
     */
    public BalanceListener(String port, Button text_weight, Double weight) {
        super("BalanceListener " + port);
        this.port = port;
        this.text_weight = text_weight;
        // A daemon thread does not keep the JVM running when the application closes.
        setDaemon(true);
    }

    @Override
    public void run() {
        SerialPort serialPort = open();
        if (serialPort == null) {
            return;
        }
        try (InputStream in = serialPort.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            while (!isInterrupted()) {
                int n = in.read(buffer);
                // With no data available the loop pauses 50 ms instead of spinning on the port.
                if (n <= 0) {
                    Thread.sleep(50);
                    continue;
                }
                for (int i = 0; i < n; i++) {
                    // Both CR and LF end a line, and empty lines are skipped, so CRLF yields a
                    // single line.
                    if (buffer[i] == '\n' || buffer[i] == '\r') {
                        if (line.size() > 0) {
                            readLine(line.toString(StandardCharsets.US_ASCII));
                            line.reset();
                        }
                    } else if (line.size() < 256) {
                        line.write(buffer[i]);
                    }
                }
            }
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        } catch (InterruptedException ex) {
            // arrêt demandé
        } finally {
            // Runs after both normal end and errors, so the port is released for the next opener.
            serialPort.close();
        }
    }

    private SerialPort open() {
        try {
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            while (portList.hasMoreElements()) {
                CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL && portId.getName().equals(port)) {
                    // Opened under the owner name "balance" with a 2000 ms wait if another program
                    // holds the port.
                    SerialPort serialPort = (SerialPort) portId.open("balance", 2000);
                    try {
                        // A failure to set the line parameters is only logged, and the port is
                        // still returned and read.
                        serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    } catch (Exception ex) {
                        LogToFile.log("sever", null, ex);
                    }
                    return serialPort;
                }
            }
            LogToFile.log("sever", "Balance : port " + port + " introuvable", null);
        } catch (Exception | UnsatisfiedLinkError ex) {
            LogToFile.log("sever", null, ex);
        }
        return null;
    }

    private void readLine(String line) {
        Matcher m = NUMBER.matcher(line);
        if (!m.find()) {
            return;
        }
        // Only the first number in the line is used; for example "ST,GS, 0,750 kg" gives 0.75 and
        // is shown as "0.75 Kg". A comma decimal is turned into a dot first, because parseDouble
        // accepts only the dot.
        double w = Double.parseDouble(m.group().replace(',', '.'));
        String text = String.format(Locale.US, "%.2f Kg", w);
        // Control updates are queued onto the JavaFX application thread.
        Platform.runLater(() -> text_weight.setText(text));
    }
}

/*
 * Drives TPE, the payment-terminal client, over a pair of virtual serial ports made by socat, with
 * the test playing the terminal side. Each test calls openPair first, which links the named port
 * in the working folder and sets the gnu.io property so that TPE can open it. A background task
 * then either records what TPE sends and answers ACK (playTerminal), or sends a result that TPE
 * must read (sendResult). The recorded bytes are compared with session(), which builds ENQ, then
 * the STX/ETX frame with its LRC, then EOT. stopSocat undoes the property, the process and the
 * files after each test.
 */
package com.telvozo.pos.payment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import gnu.io.SerialPort;

/**
 * TPE talks to a socat pty pair: it opens the port it is given ("COM3", "COM4") relative to the
 * working folder (the project folder under surefire), which gnu.io lists only when
 * gnu.io.rxtx.SerialPorts names it. The test plays the terminal on the other end.
 */
public class TPETest {

    /**
     * Control bytes of the link protocol, as they are written and compared on the wire.
     */
    private static final int ENQ = 5, ACK = 6, STX = 2, ETX = 3, EOT = 4;

    /**
     * Set by openPair and read by stopSocat; fields are per test because JUnit makes a new
     * instance for each test method.
     */
    private File link;
    private File dir;
    private Process socat;

    @Test
    public void sendsTheAmountInCents() throws Exception {
        File term = openPair("COM3");
        CompletableFuture<byte[]> terminal = CompletableFuture.supplyAsync(() -> playTerminal(term));
        // Runs TPE in another thread and aborts it after 20 s, so a handshake that never completes
        // fails the test instead of hanging it.
        Assertions.assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new TPE("COM3").initAndSend(19.99));
        byte[] session = terminal.get(5, TimeUnit.SECONDS);

        // Twenty-six characters: "02", then 19.99 as cents zero-padded to eight digits (00001999),
        // then "1", "1", "0", "978" and a ten-character field that initAndSend fills with zeros.
        String msg = "02" + "00001999" + "1" + "1" + "0" + "978" + "0000000000";
        assertEquals(26, msg.length());
        assertArrayEquals(session(msg), session, new String(session, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void sendsTheAmountWithTheRegisterNumberOnTheGivenPort() throws Exception {
        File term = openPair("COM4");
        CompletableFuture<byte[]> terminal = CompletableFuture.supplyAsync(() -> playTerminal(term));
        TPE tpe = new TPE("COM4");
        // The port must be opened with init before sendAmount is called; a return of 1 is the
        // expected success value.
        assertEquals(1, tpe.init(9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
        assertTrue(Assertions.assertTimeoutPreemptively(Duration.ofSeconds(20), () -> tpe.sendAmount(3, 0.29)));
        byte[] session = terminal.get(5, TimeUnit.SECONDS);

        // The first field follows the register number passed to sendAmount (3 becomes "03"), 0.29
        // becomes 00000029, and here the last ten characters are spaces rather than zeros.
        String msg = "03" + "00000029" + "1" + "1" + "0" + "978" + "          ";
        assertArrayEquals(session(msg), session, new String(session, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsTheResultTheTerminalSendsInItsOwnSession() throws Exception {
        File term = openPair("COM3");
        TPE tpe = new TPE("COM3");
        assertEquals(1, tpe.init(9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
        // caisse 01, statut 0 (acceptée), 19.99, mode 1, réponse (55), devise, champ privé
        String result = "01" + "0" + "00001999" + "1" + String.format("%-55s", "") + "978" + "0000000000";
        // The terminal side runs asynchronously because getTransactionResult blocks, waiting to
        // read ENQ, the frame and EOT.
        CompletableFuture<Void> terminal = CompletableFuture.runAsync(() -> sendResult(term, result));
        try {
            assertEquals(1, Assertions.assertTimeoutPreemptively(Duration.ofSeconds(20), () -> tpe.getTransactionResult()));
            terminal.get(5, TimeUnit.SECONDS);
        } finally {
            // Closes the port even when an assertion fails, so the next test can open it again.
            tpe.close();
        }
    }

    /** Makes the pty pair: the caisse's side is the link named port in the working folder; gives the terminal's side. */
    private File openPair(String port) throws Exception {
        link = new File(port).getAbsoluteFile();
        // Skips the test instead of failing it when a file of that name already exists, so a
        // running port link is left untouched.
        assumeFalse(link.exists(), link + " existe déjà (stand-in du TPE lancé ?)");
        dir = Files.createTempDirectory("tpe").toFile();
        File term = new File(dir, "TERM");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + term)
                .redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
        // Polls up to 50 times with 100 ms between checks, giving socat about 5 s to create both
        // links.
        for (int i = 0; i < 50 && !(link.exists() && term.exists()); i++) {
            Thread.sleep(100);
        }
        assertTrue(link.exists() && term.exists(), "socat n'a pas créé les liens");
        // gnu.io lists only the ports named in this property, so without it TPE could not find the
        // link.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        return term;
    }

    /** The caisse's session as the terminal should receive it: ENQ, STX message ETX LRC, EOT. */
    private static byte[] session(String msg) {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(ENQ);
        expected.writeBytes(frame(msg));
        expected.write(EOT);
        return expected.toByteArray();
    }

    private static byte[] frame(String msg) {
        // The LRC is the XOR of ETX with every message byte; for a one-byte message "A" (0x41) it
        // is 0x03 ^ 0x41 = 0x42.
        int lrc = ETX;
        for (byte b : msg.getBytes(StandardCharsets.US_ASCII)) {
            lrc ^= b;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.writeBytes(msg.getBytes(StandardCharsets.US_ASCII));
        frame.write(ETX);
        frame.write(lrc);
        return frame.toByteArray();
    }

    /** Sends the result as the terminal does: ENQ, STX message ETX LRC, EOT, each after the caisse's ACK and a pause. */
    private static void sendResult(File term, String msg) {
        // One stream reads the pty and another writes it, so the caisse's ACKs come back on the
        // same file.
        try (InputStream in = new FileInputStream(term); OutputStream out = new FileOutputStream(term)) {
            out.write(ENQ);
            out.flush();
            assertEquals(ACK, in.read());
            // The pause gives the caisse time to get ready for the next part before it arrives.
            Thread.sleep(300);
            out.write(frame(msg));
            out.flush();
            assertEquals(ACK, in.read());
            Thread.sleep(300);
            out.write(EOT);
            out.flush();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Answers ACK to ENQ and to the message; gives the bytes received from ENQ to EOT. */
    private static byte[] playTerminal(File term) {
        ByteArrayOutputStream session = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(term); OutputStream out = new FileOutputStream(term)) {
            int b;
            // ce qui précède ENQ est l'effacement de l'afficheur (ESC = 2, FF, VT)
            while ((b = in.read()) != ENQ) {
                if (b < 0) {
                    return session.toByteArray();
                }
            }
            session.write(b);
            out.write(ACK);
            out.flush();
            while ((b = in.read()) >= 0) {
                session.write(b);
                byte[] got = session.toByteArray();
                // When the byte before the last one is ETX, the byte just read is the LRC, so the
                // frame is complete and gets its ACK; this is checked before EOT, so an LRC equal
                // to EOT does not end the session.
                if (got.length >= 2 && got[got.length - 2] == ETX) {
                    out.write(ACK);
                    out.flush();
                } else if (b == EOT) {
                    break;
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return session.toByteArray();
    }

    @AfterEach
    public void stopSocat() throws Exception {
        // Clears the property first, so the next test sets only its own port.
        System.clearProperty("gnu.io.rxtx.SerialPorts");
        if (socat != null) {
            // Stops socat and waits up to 5 s; the temporary files and the port link are deleted
            // only after that.
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
        if (dir != null) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
        if (socat != null) {
            // Deletes the link in the working folder if socat left it behind, so the assumption in
            // openPair does not skip the next test.
            Files.deleteIfExists(link.toPath());
        }
    }
}

/*
 * Drives a payment terminal over a serial port: init finds and opens the named serial port and
 * stores its streams in the shared fields, then one of the sendAmount methods frames an amount
 * message and runs a handshake on those streams, and close releases them. Each exchange opens a
 * session with ENQ, waits for ACK, sends STX, the data, ETX and an XOR check byte, then expects
 * another ACK and ends with EOT. getTransactionResult reads the terminal's answer on the same
 * streams, so init must succeed before any send or read. initAndSend chains init, the first
 * sendAmount and close, and shows an error popup when the port cannot be opened.
 */
package com.telvozo.pos.payment;

import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.printer.escpos.ESCPOS;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.pos.util.NumericUtils;
import com.telvozo.pos.util.StringUtils;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFrame;

public class TPE {

    /**
     * Single-byte control codes used to frame the exchange; each Integer is unboxed to an int when
     * written or searched for.
     */
    private  final Integer ENQ = 5; //Demande d'ouverture de session par le PC
    private  final Integer ACK = 6; //Acceptation de l'ouverture de session ou bon d'entrée du message
    private  final Integer NAK = 21; // Impossible d'autoriser la session
    private  final Integer STX = 2; // Indique le début du message
    private  final Integer ETX = 3; // Indique la fin du message
    private  final Integer EOT = 4; // End of Transmission
    /**
     * Never read in this class; getTransactionResult declares its own local of the same name.
     */
    private String reponse;
    protected Enumeration portList;
    protected CommPortIdentifier portId;
    protected SerialPort serialPort;
    protected OutputStream outputStream;
    protected BufferedReader inputStream;
    private String default_message = "*** Bienvenue ***";

    /**
     * The port name to match; init returns -1 at once when it is null or empty.
     */
    private String sTpePort = null;;

    // Constructeur

    public TPE(String m_Port) {
        sTpePort = m_Port;
    }

    /**
     * Walks every serial port the library reports and does not stop at the first match. The result
     * is 1 when a port named sTpePort opened and -1 otherwise. A port that fails to open within
     * 2000 ms clears portFound and the loop goes on to the next port.
     */
    public int init(int baud, int DATABITS, int STOPBITS, int PARITY) {
        int resultOperation = 1;
        boolean portFound = false;
        if (sTpePort == null || sTpePort.isEmpty()) {
            return -1;
        }
        try {
            portList = CommPortIdentifier.getPortIdentifiers();
            System.out.println("________________1");
            while (portList.hasMoreElements()) {
                System.out.println("________________2boucle");

                portId = (CommPortIdentifier) portList.nextElement();
                System.out.println("________________3boucle");

                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    System.out.println("________________4boucle");

                    if (portId.getName().equals(sTpePort)) {
                        System.out.println("________________5boucle");
                        System.out.println("Found port 6" + sTpePort);
                        portFound = true;

                        try {
                            System.out.println("________________7boucle");
                            serialPort = (SerialPort) portId.open("appelTPE", 2000);
                            System.out.println("________________8boucle");
                        } catch (Exception e) {
                            portFound = false;
                            System.out.println("Port " + sTpePort + " is offline now.");
                            continue;
                        }

                        // set up the serial port
                        try {
                            // get the outputStream
                            outputStream = serialPort.getOutputStream();
                            System.out.println("________________9boucle");

                            // prepare the InputStreamReader, buffered, so we can read line-by-line
                            inputStream = new BufferedReader(
                                    new InputStreamReader(
                                            serialPort.getInputStream()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Apply the requested serial port parameters
                        try {
                            System.out.println("________________10boucle");
                            // If these parameters are rejected, the exception is swallowed and
                            // init still reports success.
                            serialPort.setSerialPortParams(baud, DATABITS, STOPBITS, PARITY);
                        } catch (UnsupportedCommOperationException e) {
                        }
                        try {
                            System.out.println("________________11boucle");

                            // Registers interest in output-empty events. No listener is added in
                            // this class.
                            serialPort.notifyOnOutputEmpty(true);
                        } catch (Exception e) {
                            System.out.println(e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!portFound) {
            return -1;
        }
        return resultOperation;
    }

    /**
     * Encodes the text as Windows-1252 and widens each signed byte to an Integer, so characters
     * above 0x7F come out negative. For example, 'é' (0xE9) becomes -23. If the charset is
     * unsupported, an empty list is returned.
     */
    public List<Integer> append(String str) {
        List<Integer> bytes = new ArrayList();
        try {
            byte[] newBytes = str.getBytes("Windows-1252");
           
            for (int byt : newBytes) {
                bytes.add(byt);
            }
        } catch (UnsupportedEncodingException e) {
        }

        return bytes;
    }


    /*
     Envoi du montant de la transaction au TPE
     */
    public int sendAmount(double amount) throws InterruptedException {
        // The result is 0 when the port is not open or the session is refused, -1 when the message
        // is not acknowledged, and 1 once the message is acknowledged. An IOException is logged
        // and the current value is returned.
        int resultOperation = 0;
        System.out.println("entree");
        //Init all
        this.clearVisor();
        String ecr = "02";
        // The amount goes into cents, zero-padded to 8 digits. For example, 12.34 becomes 1234 and
        // then "00001234". The full message is 2+8+1+1+1+3+10 = 26 characters.
        String mnt = String.format("%08d", Math.round(amount * 100));
        String IND = "1";
        String mrg = "1";
        String typ = "0";
        String dev = "978";
        String priv = "0000000000";

        //data msg
        String msg = ecr + mnt + IND + mrg + typ + dev + priv;
        //LRC
        int lrc = 0;
        // The check byte is the XOR of every message byte, then XORed with ETX (3). If the bytes
        // XOR to 0x30, the LRC is 0x33.
        for (int i = 0; i < msg.length(); i++) {
            lrc ^= msg.getBytes()[i];
        }
        lrc ^= ETX;
        // Only used for the debug print. Concatenation appends the LRC as decimal text, not as a
        // byte.
        String allMessage = msg + lrc;
        System.out.println("________________W1 :" + allMessage);
        try {
            if (outputStream == null) {
                return resultOperation;
            }
            System.out.println("________________W2");
            // write(int) sends the low 8 bits, so this is the single ENQ byte that asks to open a
            // session.
            outputStream.write(ENQ);
            System.out.println("________________W3");

            Thread.sleep(500);
            String reponseLigne = null;
            System.out.println("________________W4");

            // Reads a single char after a 500 ms pause. read() blocks until data arrives or the
            // stream ends.
            int a = inputStream.read();
            if (a != ACK) {
                System.out.println("Réponse TPE=NAK : " + a);
                return 0;
            }
            System.out.println("TPE: Ouverture de session acceptée" + a);

            System.out.println("________________W6");

            Thread.sleep(200);
            outputStream.write(STX);
            outputStream.write(msg.getBytes());
            outputStream.write(ETX);
            // The check byte follows ETX directly, matching the order in which the LRC was
            // computed.
            outputStream.write(lrc);
            System.out.println("________________W7 " + StringUtils.byte2hex(allMessage.getBytes()));

            Thread.sleep(500);
            System.out.println("________________W8");
            a = inputStream.read();
            System.out.println("a" + a);
            if (a != ACK) {
                return -1;
            }
            Thread.sleep(200);
            resultOperation = 1;
            outputStream.write(EOT);
            System.out.println("bien recu");
            outputStream.flush();
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }

        return resultOperation;
    }

    /**
     * Builds the same frame field by field for a given till number, but the private field is ten
     * spaces here instead of zeros. The result is true only if the terminal's whole reply is
     * exactly one ACK. The port is closed on both the refused and the normal path, so init is
     * needed again before another send.
     */
    public boolean sendAmount(int caisseId, Double amount) throws InterruptedException {
        boolean bValRetour = false;
        try {
            // The till number is zero-padded to two digits. For example, 3 becomes "03".
            String sEnvoi = String.format("%02d", caisseId);
            sEnvoi = sEnvoi + String.format("%08d", Math.round(NumericUtils.round(amount) * 100));
            sEnvoi = sEnvoi + "1";// IND
            sEnvoi = sEnvoi + "1"; //Mode de remise
            sEnvoi = sEnvoi + "0"; //Type de transaction
            sEnvoi = sEnvoi + "978";//Monnaie €
            sEnvoi = sEnvoi + String.format("%-10s", "");

            int iChaineLRC = 0x0;

            int nLgtChaine = sEnvoi.length();
            int nNBEssai = 5;
            String sMessageAttente = "Initialisation TPE";
            String sMessageEnvoi = "Transaction en cours";
            String sMessageValide = "Transaction valide";
            String sMessageEchec = "Transaction échouée";
            String sMessageTempo = "..................";
            int nTempo = 10;
            int nTempoMessage = 0;

            String A_STX = String.valueOf((char) STX.intValue());
            String A_ETX = String.valueOf((char) ETX.intValue());
            String A_EOT = String.valueOf((char) EOT.intValue());
            String A_ENQ = String.valueOf((char) ENQ.intValue());
            String A_ACK = String.valueOf((char) ACK.intValue());
            String sA_NAK = "15";
            String sRetChaine = "";

            //--Calcul de LRC
            for (int j = 0; j < sEnvoi.length(); j++) {
                // XOR over the chars, which are ASCII digits and spaces here, then with ETX, as in
                // the other overload.
                int ucCaratere = sEnvoi.charAt(j);
                iChaineLRC = iChaineLRC ^ ucCaratere;
            }

            iChaineLRC = iChaineLRC ^ ETX;

            //--Vider le Buffer
            outputStream.flush();

            String sEnvoiParam = A_STX;
            sEnvoiParam += sEnvoi;  // Message
            sEnvoiParam += A_ETX;
            // The LRC is appended as a char, and getBytes later turns it into one byte.
            sEnvoiParam += (char) iChaineLRC;

            // Envoi de "Ouverture de  Session" au TPE, puis du "Message" une fois la session acceptée (ACK)
            outputStream.write(A_ENQ.getBytes());
            Thread.sleep(500);
            // If the session is not accepted, the port is closed before returning false.
            if (inputStream.read() != ACK) {
                this.close();
                return false;
            }
            outputStream.write(sEnvoiParam.getBytes());

            // Polls every 500 ms and drains whatever bytes are ready. It stops once anything has
            // arrived or after 5 polls, when nTempoMessage reaches nNBEssai, which is about 2.5 s.
            do {

                //---Tempo !!
                Thread.sleep(500);
                try {
                    //---On Attend de recevoir un ACK
                    while (inputStream.ready()) {
                        sRetChaine += (char) inputStream.read();
                    }
                } catch (IOException ex) {
                    LogToFile.log("sever", null, ex);
                }

                if (nNBEssai == ++nTempoMessage) {
                    break;
                }
                System.out.println("sRetChaine");
            } while (sRetChaine.equals(""));

            // Message reçu par le TPE : fin de session
            bValRetour = sRetChaine.equals(A_ACK);
            if (bValRetour) {
                outputStream.write(A_EOT.getBytes());
            }

            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            outputStream.flush();
            this.close();
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
        return bValRetour;
    }



    /**
     * Efface l'afficheur.
     */
    public void clearVisor() {
        // Only writes when a port is open. The three display commands go out in order and are
        // flushed together.
        try {
            if (this.outputStream != null) {
                outputStream.write(ESCPOS.SELECT_DISPLAY);
                outputStream.write(ESCPOS.VISOR_CLEAR);
                outputStream.write(ESCPOS.VISOR_HOME);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     Fermeture du port de communication
     */
    public void close() throws IOException {
        // serialPort being non-null is taken to mean the streams were also set up by init.
        if (serialPort != null) {
            inputStream.close();
            outputStream.close();
            serialPort.close();
        }
    }

    public void initAndSend(double amount) {
        // Uses 9600 baud, 7 data bits, 1 stop bit and no parity. The popup stays for 4000 ms in
        // the bottom-right corner.
        if (init(9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE) > 0) {
            try {
                sendAmount(amount);
                close();
            } catch (InterruptedException ex) {
                LogToFile.log("sever", null, ex);
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }
        } else {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "   Erreur de connexion au TPE .", 4000, NPosition.BOTTOM_RIGHT);
        }
    }

    /**
     * Runs three receive rounds. Each one polls every 100 ms for up to 6 tries, about 600 ms,
     * until any byte is buffered. The first round waits for ENQ and answers ACK. The second waits
     * for STX and reads the status char, answering ACK. The third waits for EOT. The result is 1
     * only when the status is '0' and EOT arrives; every other path returns -1.
     */
    public int getTransactionResult() throws InterruptedException, IOException {
        int nbrTempoMessage = 0;
        int nbEssaiMax = 5;
        int numberTentative = 0;
        String reponse = "";
        // The loop ends once numberTentative reaches 6 or anything is received. nbrTempoMessage is
        // counted but never tested.
        do {
            Thread.sleep(100);
            numberTentative++;

            nbrTempoMessage++;
            while (inputStream.ready()) {
                reponse += (char) inputStream.read();
            }
        } while ((numberTentative <= nbEssaiMax) && (reponse.equals("")));

        //Demande d'ouverture de session par le TPE?
        if (reponse.indexOf(ENQ) > -1) {
            nbrTempoMessage = 0;
            outputStream.flush();
            outputStream.write(ACK);
            numberTentative = 0;
            reponse = "";
            do {
                Thread.sleep(100);
                numberTentative++;
                nbrTempoMessage++;
                while (inputStream.ready()) {
                    reponse += (char) inputStream.read();
                }

            } while ((numberTentative <= nbEssaiMax) && (reponse.equals("")));

            //Début du message? Le statut suit STX et le numéro de caisse (2 caractères)
            if (reponse.indexOf(STX) > -1 && reponse.length() > reponse.indexOf(STX) + 3) {
                // The status sits three chars after STX: STX, then the two-digit till number, then
                // the status. The length check keeps charAt inside the string.
                char result = reponse.charAt(reponse.indexOf(STX) + 3);
                nbrTempoMessage = 0;
                outputStream.flush();
                outputStream.write(ACK);
                numberTentative = 0;
                reponse = "";
                do {
                    Thread.sleep(100);
                    numberTentative++;
                    nbrTempoMessage++;
                    while (inputStream.ready()) {
                        reponse += (char) inputStream.read();
                    }
                } while ((numberTentative <= nbEssaiMax) && (reponse.equals("")));

                if (reponse.indexOf(EOT) > -1) {
                    System.out.println("reponse : " + reponse);
                    if (result == '0') {//Transaction autorisée 
                        return 1;
                    } else {//Transaction refusée 
                        // A '7' and any other non-'0' status both end with -1.
                        if(result=='7'){
                            return -1;
                        }
                    }

                }
            }
        }
        return -1;

    }

}

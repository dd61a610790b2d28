#!/usr/bin/env python3
"""Stand-in for the card payment terminal (TPE) on the serial port COM3, protocol "Concert":
the caisse (com.telvozo.pos.payment.TPE) opens a session with ENQ, the terminal accepts with
ACK, the caisse sends STX + 26-character message + ETX + LRC, the terminal answers ACK (NAK
when the LRC is wrong), the caisse closes with EOT.

Makes a pty pair with socat in the current folder (COM3 for the caisse, COM3.terminal for this
script), answers each session and prints the amount it was sent. Run the caisse from the same
folder with -Dgnu.io.rxtx.SerialPorts=COM3 (gnu.io lists only the ports it names).

    python3 stubs/tpe/tpe.py [--link COM3] [--terminal COM3.terminal]
"""
import argparse
import os
import select
import signal
import subprocess
import sys
import time

STX, ETX, EOT, ENQ, ACK, NAK = 0x02, 0x03, 0x04, 0x05, 0x06, 0x15
SESSION_TIMEOUT = 10.0  # seconds without a byte before a session is given up


def start_socat(link, terminal):
    for name in (link, terminal):
        if os.path.lexists(name):
            sys.exit("%s existe déjà (un autre stand-in est lancé ?)" % name)
    socat = subprocess.Popen(["socat", "-d", "-d",
                              "pty,raw,echo=0,link=%s" % link,
                              "pty,raw,echo=0,link=%s" % terminal])
    deadline = time.time() + 5
    while not (os.path.exists(link) and os.path.exists(terminal)):
        if socat.poll() is not None or time.time() > deadline:
            socat.kill()
            sys.exit("socat n'a pas créé %s et %s" % (link, terminal))
        time.sleep(0.05)
    return socat


def lrc_of(message):
    lrc = 0
    for b in message:
        lrc ^= b
    return lrc ^ ETX


def serve(fd, socat):
    state, message, last = "idle", bytearray(), time.time()
    while True:
        if socat.poll() is not None:
            sys.exit("socat s'est arrêté (code %s)" % socat.returncode)
        ready, _, _ = select.select([fd], [], [], 1.0)
        if not ready:
            if state != "idle" and time.time() - last > SESSION_TIMEOUT:
                print("Session abandonnée (plus rien reçu depuis %d s)" % SESSION_TIMEOUT, flush=True)
                state = "idle"
            continue
        data = os.read(fd, 256)
        last = time.time()
        for b in data:
            if state == "idle":
                # avant ENQ, la caisse efface l'afficheur (ESC = 2, FF, VT) : ignoré
                if b == ENQ:
                    os.write(fd, bytes([ACK]))
                    print("ENQ reçu, session ouverte (ACK)", flush=True)
                    state = "stx"
            elif state == "stx":
                if b == STX:
                    message, state = bytearray(), "message"
                elif b == ENQ:
                    os.write(fd, bytes([ACK]))
            elif state == "message":
                if b == ETX:
                    state = "lrc"
                else:
                    message.append(b)
            elif state == "lrc":
                text = message.decode("ascii", errors="replace")
                if b != lrc_of(message):
                    os.write(fd, bytes([NAK]))
                    print("LRC faux (reçu %02X, attendu %02X) pour %r : NAK" % (b, lrc_of(message), text), flush=True)
                    state = "stx"
                    continue
                os.write(fd, bytes([ACK]))
                amount = text[2:10]
                if len(text) != 26 or not amount.isdigit():
                    print("Message inattendu (%d caractères) : %r" % (len(text), text), flush=True)
                else:
                    cents = int(amount)
                    currency = "EUR" if text[13:16] == "978" else text[13:16]
                    print("Montant reçu : %d.%02d %s  (caisse %s, message %s)"
                          % (cents // 100, cents % 100, currency, text[0:2], text), flush=True)
                state = "eot"
            elif state == "eot":
                if b == EOT:
                    print("EOT reçu, fin de session", flush=True)
                    state = "idle"
                elif b == ENQ:
                    os.write(fd, bytes([ACK]))
                    print("ENQ reçu, session ouverte (ACK)", flush=True)
                    state = "stx"


def main():
    parser = argparse.ArgumentParser(description="TPE simulé sur un pty (socat)")
    parser.add_argument("--link", default="COM3", help="nom du port côté caisse")
    parser.add_argument("--terminal", help="nom du port côté TPE (par défaut <link>.terminal)")
    args = parser.parse_args()
    terminal = args.terminal or args.link + ".terminal"
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    socat = start_socat(args.link, terminal)
    fd = os.open(terminal, os.O_RDWR | os.O_NOCTTY)
    print("TPE prêt : la caisse ouvre %s (-Dgnu.io.rxtx.SerialPorts=%s)" % (args.link, args.link), flush=True)
    try:
        serve(fd, socat)
    except KeyboardInterrupt:
        pass
    finally:
        os.close(fd)
        if socat.poll() is None:
            socat.terminate()
            socat.wait(5)


if __name__ == "__main__":
    main()

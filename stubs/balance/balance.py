#!/usr/bin/env python3
"""Stand-in for the scale (balance) on a serial port, read by com.telvozo.pos.util.BalanceListener
(units.balance=yes, units.balance.port=BALANCE): the scale sends its weight in kg, one line a
second (e.g. "0.350\\r\\n", or "0.350 kg\\r\\n" with --kg), 9600 8N1.

Makes a pty pair with socat in the current folder (BALANCE for the caisse, BALANCE.scale for this
script) and sends the weights given on the command line, cycling. Run the caisse from the same
folder with -Dgnu.io.rxtx.SerialPorts=BALANCE (or COM3:BALANCE with the TPE stand-in).

    python3 stubs/balance/balance.py [--link BALANCE] [--interval 1] [--kg] [0.350 1.250 ...]
"""
import argparse
import itertools
import os
import signal
import subprocess
import sys
import time


def start_socat(link, scale):
    for name in (link, scale):
        if os.path.lexists(name):
            sys.exit("%s existe déjà (un autre stand-in est lancé ?)" % name)
    socat = subprocess.Popen(["socat", "-d", "-d",
                              "pty,raw,echo=0,link=%s" % link,
                              "pty,raw,echo=0,link=%s" % scale])
    deadline = time.time() + 5
    while not (os.path.exists(link) and os.path.exists(scale)):
        if socat.poll() is not None or time.time() > deadline:
            socat.kill()
            sys.exit("socat n'a pas créé %s et %s" % (link, scale))
        time.sleep(0.05)
    return socat


def main():
    parser = argparse.ArgumentParser(description="Balance simulée sur un pty (socat)")
    parser.add_argument("--link", default="BALANCE", help="nom du port côté caisse")
    parser.add_argument("--scale", help="nom du port côté balance (par défaut <link>.scale)")
    parser.add_argument("--interval", type=float, default=1.0, help="secondes entre deux pesées")
    parser.add_argument("--kg", action="store_true", help='ajoute " kg" après le poids')
    parser.add_argument("weights", nargs="*", default=["0.350", "1.250", "0.000"],
                        help="poids envoyés en kg, à tour de rôle")
    args = parser.parse_args()
    for w in args.weights:
        try:
            float(w.replace(",", "."))
        except ValueError:
            sys.exit("poids invalide : %s" % w)
    scale = args.scale or args.link + ".scale"
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    socat = start_socat(args.link, scale)
    # non bloquant : sans caisse à l'écoute, le pty se remplit et les pesées sont perdues
    fd = os.open(scale, os.O_RDWR | os.O_NOCTTY | os.O_NONBLOCK)
    print("Balance prête sur %s (-Dgnu.io.rxtx.SerialPorts=%s)" % (args.link, args.link), flush=True)
    try:
        for w in itertools.cycle(args.weights):
            if socat.poll() is not None:
                sys.exit("socat s'est arrêté (code %s)" % socat.returncode)
            line = w + (" kg" if args.kg else "") + "\r\n"
            try:
                os.write(fd, line.encode("ascii"))
                print("envoyé : %s" % line.strip(), flush=True)
            except BlockingIOError:
                print("pty plein, pesée perdue : %s" % line.strip(), flush=True)
            time.sleep(args.interval)
    except KeyboardInterrupt:
        pass
    finally:
        os.close(fd)
        if socat.poll() is None:
            socat.terminate()
            socat.wait(5)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the network ESC/POS printers (receipt, kitchen, bar, label printers and the
cash drawer's printer): each printer of the PRINTERS table is a raw TCP printer on port 9100
at its IP; PrinterHelper opens a socket, writes the job (ESC/POS bytes, or a PDF for labels)
and closes it.

Listens on each loopback address given (one per printer, e.g. 127.0.0.1 127.0.0.2 ...), saves
each job (all bytes until the client closes) as <dir>/<address>-NNNN.bin (.pdf when the job
starts with %PDF) and prints one line per job: address, size, printable text.

    python3 stubs/printer/printer.py [--port 9100] [--dir jobs] 127.0.0.1 127.0.0.2 ...
"""
import argparse
import os
import re
import socket
import socketserver
import sys
import threading

ESC, GS, FS, DLE = 0x1B, 0x1D, 0x1C, 0x10

# number of parameter bytes after ESC c / GS c (fixed-length commands)
ESC_PARAMS = {0x40: 0, 0x32: 0, 0x3C: 0, 0x21: 1, 0x2D: 1, 0x33: 1, 0x45: 1, 0x47: 1, 0x4A: 1,
              0x4D: 1, 0x52: 1, 0x54: 1, 0x56: 1, 0x61: 1, 0x64: 1, 0x72: 1, 0x74: 1, 0x7B: 1,
              0x3D: 1, 0x20: 1, 0x25: 1, 0x4B: 1, 0x65: 1, 0x69: 0, 0x6D: 0, 0x24: 2, 0x5C: 2,
              0x70: 3, 0x63: 2}
GS_PARAMS = {0x21: 1, 0x42: 1, 0x48: 1, 0x66: 1, 0x68: 1, 0x77: 1, 0x62: 1, 0x49: 1, 0x72: 1,
             0x61: 1, 0x4C: 2, 0x57: 2, 0x50: 2, 0x24: 2, 0x5C: 2, 0x2F: 1}
FS_PARAMS = {0x2E: 0, 0x26: 0, 0x21: 1, 0x43: 1, 0x2D: 1, 0x57: 1, 0x70: 2}


def skip_command(data, i):
    """Index after the control sequence starting at data[i] (ESC, GS, FS or DLE)."""
    n = len(data)
    lead = data[i]
    if i + 1 >= n:
        return n
    cmd = data[i + 1]
    j = i + 2
    if lead == ESC:
        if cmd == 0x2A and j + 3 <= n:  # ESC * m nL nH d1..dk : bit image
            m, count = data[j], data[j + 1] + 256 * data[j + 2]
            return min(n, j + 3 + count * (3 if m in (32, 33) else 1))
        return min(n, j + ESC_PARAMS.get(cmd, 0))
    if lead == GS:
        if cmd == 0x56:  # GS V m [n] : cut
            return min(n, j + (2 if j < n and data[j] in (65, 66) else 1))
        if cmd == 0x76 and j + 6 <= n:  # GS v 0 m xL xH yL yH d1..dk : raster image
            x = data[j + 2] + 256 * data[j + 3]
            y = data[j + 4] + 256 * data[j + 5]
            return min(n, j + 6 + x * y)
        if cmd == 0x28 and j + 3 <= n:  # GS ( fn pL pH ... : QR code, settings
            return min(n, j + 3 + data[j + 1] + 256 * data[j + 2])
        if cmd == 0x6B and j < n:  # GS k m ... : bar code
            m = data[j]
            if m <= 6:
                end = data.find(b"\x00", j + 1)
                return n if end < 0 else end + 1
            return min(n, j + 2 + (data[j + 1] if j + 1 < n else 0))
        if cmd == 0x2A and j + 2 <= n:  # GS * x y d1..dk : downloaded bit image
            return min(n, j + 2 + data[j] * data[j + 1] * 8)
        return min(n, j + GS_PARAMS.get(cmd, 0))
    if lead == FS:
        return min(n, j + FS_PARAMS.get(cmd, 0))
    return min(n, j + 1)  # DLE EOT n, DLE ENQ n, DLE DC4 ...


def printable_text(data):
    """The text of an ESC/POS job, control sequences removed, lines joined by ' | '."""
    if data.startswith(b"%PDF"):
        return "(PDF)"
    out = bytearray()
    i, n = 0, len(data)
    while i < n:
        b = data[i]
        if b in (ESC, GS, FS, DLE):
            i = skip_command(data, i)
            continue
        if b == 0x0A:
            out += b"\n"
        elif b >= 0x20:
            out.append(b)
        i += 1
    text = out.decode("cp858", errors="replace")  # PrinterHelper writes in IBM00858
    lines = [re.sub(r"\s+", " ", line).strip() for line in text.split("\n")]
    return " | ".join(line for line in lines if line)


class Printer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def __init__(self, address, port, folder, lock):
        self.address, self.folder, self.lock = address, folder, lock
        super().__init__((address, port), Job)

    def save(self, data):
        """Writes the job in the next free file of this address and prints its line."""
        ext = ".pdf" if data.startswith(b"%PDF") else ".bin"
        text = printable_text(data)
        if not text and b"\x1bp" in data:
            text = "(ouverture du tiroir-caisse)"
        if len(text) > 160:
            text = text[:157] + "..."
        with self.lock:
            number = 1
            while any(os.path.exists(os.path.join(self.folder, "%s-%04d%s" % (self.address, number, e)))
                      for e in (".bin", ".pdf")):
                number += 1
            path = os.path.join(self.folder, "%s-%04d%s" % (self.address, number, ext))
            with open(path, "wb") as f:
                f.write(data)
            print("%s  %6d octets  %s  %s" % (self.address, len(data), os.path.basename(path), text), flush=True)


class Job(socketserver.BaseRequestHandler):
    def handle(self):
        chunks = []
        while True:
            chunk = self.request.recv(65536)
            if not chunk:
                break
            chunks.append(chunk)
        data = b"".join(chunks)
        if data:
            self.server.save(data)


def main():
    parser = argparse.ArgumentParser(description="Imprimantes ESC/POS réseau simulées")
    parser.add_argument("--port", type=int, default=9100)
    parser.add_argument("--dir", default="jobs", help="dossier des travaux reçus")
    parser.add_argument("addresses", nargs="+", help="adresses de bouclage, une par imprimante (127.0.0.x)")
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    lock = threading.Lock()
    servers = []
    for address in args.addresses:
        try:
            server = Printer(address, args.port, args.dir, lock)
        except OSError as e:
            sys.exit("%s:%d : %s" % (address, args.port, e))
        servers.append(server)
        threading.Thread(target=server.serve_forever, daemon=True).start()
        print("imprimante en écoute sur %s:%d" % (address, args.port), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass
    finally:
        for server in servers:
            server.shutdown()
            server.server_close()


if __name__ == "__main__":
    main()

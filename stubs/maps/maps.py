#!/usr/bin/env python3
"""Stand-in for the Google Maps web services used through google-maps-services by
se.walkercrou.places.GoogleServices (directions: travel time and route of a delivery) and
AddressFinderHelper (geocoding of the restaurant's address). Set maps.url=http://127.0.0.1:8089
and maps.key=AIza... (the library refuses keys not starting with "AIza") in ~/telvozo.properties.

Answers, in the JSON shapes of the real service:
  /maps/api/directions/json?origin=lat,lng&destination=lat,lng  a straight route (a few points),
      distance by haversine, duration at 30 km/h; an origin or destination given as an address
      is looked up in addresses.txt (NOT_FOUND when unknown)
  /maps/api/geocode/json?address=...  from addresses.txt ("address;lat;lon" a line, case
      ignored), ZERO_RESULTS when unknown

    python3 stubs/maps/maps.py [--port 8089] [--addresses stubs/maps/addresses.txt]
"""
import argparse
import json
import math
import os
import re
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SPEED_KMH = 30.0
SEGMENTS = 4  # the route has SEGMENTS + 1 points
LATLNG = re.compile(r"^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$")


def normalize(address):
    return " ".join(address.split()).casefold()


def load_addresses(path):
    addresses = {}
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            parts = line.rsplit(";", 2)
            try:
                addresses[normalize(parts[0])] = (parts[0].strip(), float(parts[1]), float(parts[2]))
            except (IndexError, ValueError):
                sys.exit("%s, ligne %d : attendu adresse;lat;lon" % (path, number))
    return addresses


def haversine_m(lat1, lon1, lat2, lon2):
    r = 6371008.8
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def encode_polyline(points):
    """Google's encoded polyline algorithm format (precision 1e-5)."""
    out, prev_lat, prev_lng = [], 0, 0
    for lat, lng in points:
        ilat, ilng = int(round(lat * 1e5)), int(round(lng * 1e5))
        for delta in (ilat - prev_lat, ilng - prev_lng):
            value = ~(delta << 1) if delta < 0 else delta << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1F)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        prev_lat, prev_lng = ilat, ilng
    return "".join(out)


def duration_text(seconds, french):
    minutes = max(1, int(round(seconds / 60.0)))
    hours, minutes = divmod(minutes, 60)
    if french:
        text = "%d min" % minutes
        if hours:
            text = ("%d heure%s" % (hours, "s" if hours > 1 else "")) + (" " + text if minutes else "")
        return text
    text = "%d min%s" % (minutes, "s" if minutes != 1 else "")
    if hours:
        text = ("%d hour%s" % (hours, "s" if hours > 1 else "")) + (" " + text if minutes else "")
    return text


def distance_text(meters, french):
    if meters < 1000:
        return "%d m" % round(meters)
    km = "%.1f km" % (meters / 1000.0)
    return km.replace(".", ",") if french else km


def latlng(lat, lng):
    return {"lat": round(lat, 7), "lng": round(lng, 7)}


class Maps(BaseHTTPRequestHandler):
    server_version = "maps-stand-in"

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/maps/api/directions/json":
            body = self.directions(query)
        elif url.path == "/maps/api/geocode/json":
            body = self.geocode(query)
        else:
            self.send_error(404)
            return
        if "key" not in query and body["status"] != "INVALID_REQUEST":
            body = {"status": "REQUEST_DENIED", "error_message": "You must use an API key to authenticate each request to Google Maps Platform APIs."}
        data = json.dumps(body, ensure_ascii=False, indent=2).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("%s %s -> %s" % (url.path, {k: v for k, v in query.items() if k != "key"}, body["status"]), flush=True)

    def log_message(self, format, *args):
        pass

    def place(self, text):
        """(label, lat, lon) of 'lat,lng' or of a known address, None otherwise."""
        m = LATLNG.match(text)
        if m:
            return text.strip(), float(m.group(1)), float(m.group(2))
        return self.server.addresses.get(normalize(text))

    def directions(self, query):
        if "origin" not in query or "destination" not in query:
            return {"status": "INVALID_REQUEST", "error_message": "Invalid request. Missing the 'origin' or 'destination' parameter.", "routes": []}
        origin, destination = self.place(query["origin"]), self.place(query["destination"])
        if origin is None or destination is None:
            return {"status": "NOT_FOUND", "geocoded_waypoints": [
                {"geocoder_status": "OK" if p else "ZERO_RESULTS"} for p in (origin, destination)], "routes": []}
        french = query.get("language", "").startswith("fr")
        (oname, olat, olon), (dname, dlat, dlon) = origin, destination
        points = [(olat + (dlat - olat) * i / SEGMENTS, olon + (dlon - olon) * i / SEGMENTS)
                  for i in range(SEGMENTS + 1)]
        meters = haversine_m(olat, olon, dlat, dlon)
        seconds = meters / (SPEED_KMH * 1000 / 3600)
        distance = {"value": int(round(meters)), "text": distance_text(meters, french)}
        duration = {"value": int(round(seconds)), "text": duration_text(seconds, french)}
        polyline = encode_polyline(points)
        return {
            "status": "OK",
            "geocoded_waypoints": [
                {"geocoder_status": "OK", "place_id": "stand-in-origin", "types": ["street_address"]},
                {"geocoder_status": "OK", "place_id": "stand-in-destination", "types": ["street_address"]}],
            "routes": [{
                "summary": "Ligne droite",
                "copyrights": "Stand-in, pas de données cartographiques",
                "bounds": {"northeast": latlng(max(olat, dlat), max(olon, dlon)),
                           "southwest": latlng(min(olat, dlat), min(olon, dlon))},
                "legs": [{
                    "distance": distance,
                    "duration": duration,
                    "start_address": oname,
                    "end_address": dname,
                    "start_location": latlng(olat, olon),
                    "end_location": latlng(dlat, dlon),
                    "steps": [{
                        "distance": distance,
                        "duration": duration,
                        "start_location": latlng(olat, olon),
                        "end_location": latlng(dlat, dlon),
                        "html_instructions": "Aller tout droit jusqu'à <b>%s</b>" % dname,
                        "polyline": {"points": polyline},
                        "travel_mode": "DRIVING"}],
                    "traffic_speed_entry": [],
                    "via_waypoint": []}],
                "overview_polyline": {"points": polyline},
                "warnings": [],
                "waypoint_order": []}]}

    def geocode(self, query):
        if "address" not in query:
            return {"status": "INVALID_REQUEST", "error_message": "Invalid request. Missing the 'address' parameter.", "results": []}
        found = self.server.addresses.get(normalize(query["address"]))
        if found is None:
            return {"status": "ZERO_RESULTS", "results": []}
        name, lat, lon = found
        return {
            "status": "OK",
            "results": [{
                "address_components": [],
                "formatted_address": name + ", France",
                "geometry": {
                    "location": latlng(lat, lon),
                    "location_type": "ROOFTOP",
                    "viewport": {"northeast": latlng(lat + 0.00135, lon + 0.00135),
                                 "southwest": latlng(lat - 0.00135, lon - 0.00135)}},
                "place_id": "stand-in-%08x" % zlib.crc32(name.encode("utf-8")),
                "types": ["street_address"]}]}


def main():
    parser = argparse.ArgumentParser(description="Google Maps (itinéraires, géocodage) simulé")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--addresses", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "addresses.txt"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Maps)
    server.addresses = load_addresses(args.addresses)
    print("Google Maps simulé sur http://127.0.0.1:%d (%d adresses connues)" % (args.port, len(server.addresses)), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

package se.walkercrou.places;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.ticket.Point;
import com.telvozo.pos.util.FilerUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GoogleServices and AddressFinderHelper against a local server giving the JSON shapes of
 * Google's directions and geocode answers, computed from each request (maps.url in the
 * test home's telvozo.properties).
 */
public class GoogleServicesTest {

    /**
     * The two points are about 4.6 km apart, which minutes() turns into 9 min.
     */
    private static final double RESTO_LAT = 48.8566, RESTO_LON = 2.3522;
    private static final double CLIENT_LAT = 48.8738, CLIENT_LON = 2.2950;

    private static HttpServer server;
    private static File props;
    private static byte[] original;
    /**
     * Parameters of the latest request, written by the server's handler thread under this map's
     * lock and read by the tests.
     */
    private static final Map<String, String> lastQuery = new HashMap<>();

    @BeforeAll
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, read back below for maps.url; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/directions/json", GoogleServicesTest::directions);
        server.createContext("/maps/api/geocode/json", GoogleServicesTest::geocode);
        server.start();

        props = FilerUtils.getInstance().getFileProperties();
        props.getParentFile().mkdirs();
        // Null when the file did not exist, which tells stop() to delete rather than restore it.
        original = props.exists() ? Files.readAllBytes(props.toPath()) : null;
        Properties p = new Properties();
        // Existing properties are loaded first, so only maps.url and maps.key change.
        if (original != null) {
            try (InputStream in = new FileInputStream(props)) {
                p.load(in);
            }
        }
        p.setProperty("maps.url", "http://127.0.0.1:" + server.getAddress().getPort());
        p.setProperty("maps.key", "AIzaTest");
        try (OutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
    }

    @AfterAll
    public static void stop() throws IOException {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
        if (original != null) {
            Files.write(props.toPath(), original);
        } else {
            Files.deleteIfExists(props.toPath());
        }
    }

    @Test
    public void routeFromTheServer() {
        GoogleServices client = new GoogleServices();

        // The expected text uses the same minutes() formula as the server, 9 min for these points.
        assertEquals(minutes(RESTO_LAT, RESTO_LON, CLIENT_LAT, CLIENT_LON) + " min",
                client.duration(RESTO_LAT, RESTO_LON, CLIENT_LAT, CLIENT_LON));
        // The client sends each coordinate with eight decimals.
        assertEquals("48.85660000,2.35220000", lastQuery.get("origin"));
        assertEquals("48.87380000,2.29500000", lastQuery.get("destination"));
        assertEquals("AIzaTest", lastQuery.get("key"));

        List<Point> points = client.getDirectionLatLon(RESTO_LAT, RESTO_LON, CLIENT_LAT, CLIENT_LON);
        // The server builds five points from origin to destination; the list comes back reversed,
        // starting at the customer and ending at the restaurant.
        assertEquals(5, points.size());
        assertEquals(CLIENT_LAT, points.get(0).getLat(), 1e-5);
        assertEquals(CLIENT_LON, points.get(0).getLon(), 1e-5);
        assertEquals(RESTO_LAT, points.get(4).getLat(), 1e-5);
        assertEquals(RESTO_LON, points.get(4).getLon(), 1e-5);

        // le serveur refuse les trajets depuis (0, 0)
        assertEquals("error", client.duration(0, 0, CLIENT_LAT, CLIENT_LON));
        // For a (0, 0) origin the server answers REQUEST_DENIED, which duration() turns into
        // "error" and getDirectionLatLon() into null.
        assertNull(client.getDirectionLatLon(0, 0, CLIENT_LAT, CLIENT_LON));
    }

    @Test
    public void geocodesTheRestaurant() {
        // Clears the static position so the failed lookup can be shown to leave it unset.
        AppLocal.lat = null;
        AppLocal.lon = null;
        // No "hôtel de ville" in the address gives ZERO_RESULTS.
        assertNull(AddressFinderHelper.localizationAddressResto("Adresse inconnue"));
        assertNull(AppLocal.lat);

        LatLng position = AddressFinderHelper.localizationAddressResto("1 place de l'Hôtel de Ville, Paris");
        assertEquals(RESTO_LAT, position.lat, 1e-9);
        // A found address also lands in AppLocal.lat and AppLocal.lon as strings.
        assertEquals(RESTO_LAT, Double.parseDouble(AppLocal.lat), 1e-9);
        assertEquals(RESTO_LON, Double.parseDouble(AppLocal.lon), 1e-9);
        // The accented address arrives intact after query()'s UTF-8 decoding.
        assertTrue(lastQuery.get("address").startsWith("1 place de l'Hôtel"));
    }

    /** A straight route of five points, its duration at 30 km/h. */
    private static void directions(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String[] o = q.get("origin").split(",");
        String[] d = q.get("destination").split(",");
        double oLat = Double.parseDouble(o[0]), oLon = Double.parseDouble(o[1]);
        double dLat = Double.parseDouble(d[0]), dLon = Double.parseDouble(d[1]);
        if (oLat == 0 && oLon == 0) {
            answer(ex, "{\"status\": \"REQUEST_DENIED\", \"error_message\": \"refusé\", \"routes\": []}");
            return;
        }
        List<LatLng> path = new ArrayList<>();
        // Point i lies i/4 of the way along, for i = 0 to 4; i = 2 is the midpoint.
        for (int i = 0; i <= 4; i++) {
            path.add(new LatLng(oLat + (dLat - oLat) * i / 4, oLon + (dLon - oLon) * i / 4));
        }
        int min = minutes(oLat, oLon, dLat, dLon);
        // Locale.US keeps '.' as the decimal sign in %f; the duration's value is in seconds (min ×
        // 60), its text in minutes.
        answer(ex, String.format(Locale.US, "{\"status\": \"OK\", \"geocoded_waypoints\": [], \"routes\": [{"
                + "\"summary\": \"\", \"legs\": [{\"distance\": {\"value\": 1000, \"text\": \"1 km\"},"
                + " \"duration\": {\"value\": %d, \"text\": \"%d min\"},"
                + " \"start_location\": {\"lat\": %f, \"lng\": %f}, \"end_location\": {\"lat\": %f, \"lng\": %f},"
                + " \"steps\": []}], \"overview_polyline\": {\"points\": \"%s\"}}]}",
                min * 60, min, oLat, oLon, dLat, dLon,
                new EncodedPolyline(path).getEncodedPath().replace("\\", "\\\\")));
    }

    private static void geocode(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        // Lower-casing lets "Hôtel de Ville" in any case match; every other address gets
        // ZERO_RESULTS.
        if (!q.get("address").toLowerCase().contains("hôtel de ville")) {
            answer(ex, "{\"status\": \"ZERO_RESULTS\", \"results\": []}");
            return;
        }
        answer(ex, String.format(Locale.US, "{\"status\": \"OK\", \"results\": [{\"formatted_address\": \"%s\","
                + " \"geometry\": {\"location\": {\"lat\": %f, \"lng\": %f}, \"location_type\": \"ROOFTOP\"},"
                + " \"place_id\": \"test\", \"types\": [\"street_address\"]}]}", q.get("address"), RESTO_LAT, RESTO_LON));
    }

    private static int minutes(double lat1, double lon1, double lat2, double lon2) {
        // Flat approximation: 111.2 km per degree, with longitude degrees shrunk by the cosine of
        // the start latitude; for the test points, 1.91 km north and 4.19 km west give 4.6 km.
        double km = Math.hypot((lat2 - lat1) * 111.2, (lon2 - lon1) * 111.2 * Math.cos(Math.toRadians(lat1)));
        // km / 30 × 60 is minutes at 30 km/h, rounded; 4.6 km gives 9.2, so 9, and identical
        // points still give 1.
        return (int) Math.max(1, Math.round(km / 30 * 60));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        // The raw query keeps percent-encoding, so an encoded '&' or '=' inside a value does not
        // split it; each value is decoded as UTF-8 afterwards, and a key without '=' maps to "".
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        // Replaces the whole map under its lock, so it holds only the latest request's parameters.
        synchronized (lastQuery) {
            lastQuery.clear();
            lastQuery.putAll(q);
        }
        return q;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The length is that of the UTF-8 bytes, not of the characters, since a body such as a
        // geocode answer can hold 'ô'.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Builds one Google Maps Directions client from the application's configuration and asks it for
 * the first route between two coordinates. The route is turned into either the first leg's
 * human-readable duration or the overview polyline as a list of points. Both public methods go
 * through the private route helper. That helper logs any failure and returns null, which the
 * callers turn into "error" or null. All requests of an instance share the single context built in
 * the constructor.
 */
package se.walkercrou.places;

import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.LatLng;
import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.ticket.Point;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 *
 * Routes between the restaurant and the customer, from the Google Maps server
 * (maps.url and maps.key in the configuration file; Google's address when maps.url is absent)
 */
public class GoogleServices {

    /**
     * Built once per instance and reused by every directions request it makes.
     */
    private final GeoApiContext context;

    public GoogleServices() {
        AppConfig config = new AppConfig(FilerUtils.getInstance().getFileProperties());
        config.load();
        context = buildContext(config);
    }

    /**
     * The client connects within 5 s, reads within 10 s and retries at most once within 10 s. A
     * missing or blank maps.key leaves the key unset. A missing or blank maps.url leaves the
     * library's default address.
     */
    static GeoApiContext buildContext(AppConfig config) {
        GeoApiContext.Builder builder = new GeoApiContext.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryTimeout(10, TimeUnit.SECONDS)
                .maxRetries(1);
        String key = config.getProperty("maps.key");
        // Values are trimmed first, so a value of only spaces counts as absent.
        if (key != null && !key.trim().isEmpty()) {
            builder.apiKey(key.trim());
        }
        String url = config.getProperty("maps.url");
        if (url != null && !url.trim().isEmpty()) {
            builder.baseUrlOverride(url.trim());
        }
        return builder.build();
    }

    /*
     Durée du trajet du restaurant (from) au client (to), "error" en cas d'échec
     */
    public String duration(double fromLat, double fromLon, double toLat, double toLon) {
        DirectionsRoute route = route(fromLat, fromLon, toLat, toLon);
        // Covers both a failed request (route returned null) and a route without legs.
        if (route == null || route.legs == null || route.legs.length == 0) {
            return "error";
        }
        // The request has only an origin and a destination, so the first leg spans the whole trip.
        DirectionsLeg leg = route.legs[0];
        if (leg.duration == null || leg.duration.humanReadable == null) {
            return "error";
        }
        return leg.duration.humanReadable;
    }

    /*
     Points du trajet, du client (premier point) au restaurant (dernier point), null en cas d'échec
     */
    public List<Point> getDirectionLatLon(double fromLat, double fromLon, double toLat, double toLon) {
        DirectionsRoute route = route(fromLat, fromLon, toLat, toLon);
        if (route == null || route.overviewPolyline == null) {
            return null;
        }
        try {
            // A malformed polyline makes decodePath throw, which the catch below logs and turns
            // into null.
            List<LatLng> path = route.overviewPolyline.decodePath();
            if (path.isEmpty()) {
                return null;
            }
            List<Point> points = new ArrayList<>();
            // Walks the decoded path backwards, so the destination comes first. For example, a
            // path [from, B, to] gives [to, B, from].
            for (int i = path.size() - 1; i >= 0; i--) {
                points.add(new Point(path.get(i).lat, path.get(i).lng));
            }
            return points;
        } catch (RuntimeException ex) {
            LogToFile.log("sever", null, ex);
            return null;
        }
    }

    private DirectionsRoute route(double fromLat, double fromLon, double toLat, double toLon) {
        try {
            // The language "fr" makes the human-readable texts, such as the duration, come back in
            // French.
            DirectionsResult result = DirectionsApi.newRequest(context)
                    .origin(new LatLng(fromLat, fromLon))
                    .destination(new LatLng(toLat, toLon))
                    .language("fr")
                    .await();
            // With no usable route, both callers report failure.
            if (result == null || result.routes == null || result.routes.length == 0) {
                return null;
            }
            return result.routes[0];
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the thrown exception, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            LogToFile.log("sever", null, ex);
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
        }
        return null;
    }
}

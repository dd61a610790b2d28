/*
 * Looks up the coordinates of an address with the Google Maps geocoding API, reading the settings
 * from the properties file on each call. The restaurant variant also stores the result in the
 * shared AppLocal fields as strings. On failure both methods return null and log the error.
 */
package se.walkercrou.places;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;

/**
 *
 * Position of an address, from the Google Maps server
 */
public class AddressFinderHelper {

    /*
     Géolocalise l'adresse du restaurant et la garde dans AppLocal.lat / AppLocal.lon, null en cas d'échec
     */
    public static LatLng localizationAddressResto(String address) {
        LatLng location = localizationAddress(address);
        if (location != null) {
            // The coordinates are stored as strings, and only after a successful lookup, so a
            // failed lookup leaves the previous values in place.
            AppLocal.lat = String.valueOf(location.lat);
            AppLocal.lon = String.valueOf(location.lng);
        }
        return location;
    }

    /*
     Géolocalise une adresse, null en cas d'échec
     */
    public static LatLng localizationAddress(String address) {
        if (address == null || address.trim().isEmpty()) {
            // Blank input returns null without calling the service.
            return null;
        }
        GeoApiContext context = null;
        try {
            // The configuration is reloaded from the properties file each time, so changed
            // settings apply on the next lookup.
            AppConfig config = new AppConfig(FilerUtils.getInstance().getFileProperties());
            config.load();
            context = GoogleServices.buildContext(config);
            // The address is trimmed, results are requested in French, and only the first result
            // is used; a missing geometry or location gives null.
            GeocodingResult[] results = GeocodingApi.geocode(context, address.trim()).language("fr").await();
            if (results == null || results.length == 0 || results[0].geometry == null
                    || results[0].geometry.location == null) {
                return null;
            }
            return results[0].geometry.location;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
            LogToFile.log("sever", null, ex);
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
        } finally {
            // The context is shut down on every path, including errors, once it was built.
            if (context != null) {
                context.shutdown();
            }
        }
        return null;
    }
}

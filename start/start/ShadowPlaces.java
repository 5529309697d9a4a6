// Part of the host: the device's geocoding service. Robolectric's Geocoder shadow answers for each
// Geocoder object alone, and the app makes a new one for every lookup, so this one answers from
// one address book that a run or a test fills.
package start;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class ShadowPlaces {
    public static final List<Address> places = new CopyOnWriteArrayList<>();

    /** Adds a place to the address book. */
    public static Address add(String line, double lat, double lng) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        places.add(address);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The places nearest to the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>(places);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    /** The places whose address holds the name's first part ("Changi Airport,Singapore"). */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        String name = locationName.split(",")[0].trim().toLowerCase(Locale.ENGLISH);
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ENGLISH).contains(name)) found.add(a);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}

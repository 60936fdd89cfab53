package bookingservice;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the stand-in for the booking web service (see BookingServiceServer): the address data
 * it searches, read from the classpath resource bookingservice/places.csv
 * (name;street;latitude;longitude;kind;postcode, kind plain, airport or station).
 */
final class Places {

    static final int AIRPORT = 22, STATION = 0, PLAIN = -1;

    static final class Place {
        int id;
        String name, street, kind, postcode;
        double latitude, longitude;

        boolean isSpecial() {
            return !"plain".equals(kind);
        }
    }

    private final List<Place> places = new ArrayList<Place>();
    /** Lowercase words of every name and street, for query correction. */
    private final Set<String> vocabulary = new LinkedHashSet<String>();

    Places() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Places.class.getResourceAsStream("places.csv"), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    String[] cols = line.split(";");
                    Place place = new Place();
                    place.id = places.size() + 1;
                    place.name = cols[0].trim();
                    place.street = cols[1].trim();
                    place.latitude = Double.parseDouble(cols[2].trim());
                    place.longitude = Double.parseDouble(cols[3].trim());
                    place.kind = cols[4].trim();
                    place.postcode = cols[5].trim();
                    places.add(place);
                    vocabulary.addAll(words(place.name + " " + place.street));
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("can't read bookingservice/places.csv", e);
        }
    }

    /** Airports and stations: the meeting places. */
    List<Place> special() {
        List<Place> result = new ArrayList<Place>();
        for (Place place : places) {
            if (place.isSpecial()) {
                result.add(place);
            }
        }
        return result;
    }

    /** Places whose name, street or postcode contain every word of the pattern, ignoring case. */
    List<Place> search(String pattern) {
        List<Place> result = new ArrayList<Place>();
        for (Place place : places) {
            String text = (place.name + " " + place.street + " " + place.postcode).toLowerCase(Locale.ENGLISH);
            boolean all = !words(pattern).isEmpty();
            for (String word : words(pattern)) {
                all &= text.contains(word);
            }
            if (all) {
                result.add(place);
            }
        }
        return result;
    }

    /**
     * The pattern with each word found in no place replaced by the closest known word (at most a
     * third of its letters, and at least one, changed), lowercase.
     */
    String correct(String pattern) {
        StringBuilder corrected = new StringBuilder();
        for (String word : words(pattern)) {
            String best = word;
            boolean known = false;
            for (String candidate : vocabulary) {
                known |= candidate.contains(word);
            }
            int bestDistance = known ? 0 : Math.max(1, word.length() / 3) + 1;
            for (String candidate : vocabulary) {
                int distance = distance(word, candidate);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            corrected.append(corrected.length() > 0 ? " " : "").append(best);
        }
        return corrected.toString();
    }

    /** All places, nearest to the point first. */
    List<Place> nearest(double latitude, double longitude) {
        List<Place> result = new ArrayList<Place>(places);
        sortByDistance(result, latitude, longitude);
        return result;
    }

    static void sortByDistance(List<Place> list, final double latitude, final double longitude) {
        Collections.sort(list, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(miles(latitude, longitude, a.latitude, a.longitude), miles(latitude, longitude, b.latitude, b.longitude));
            }
        });
    }

    /** The first place whose name or street is part of the text, ignoring case; or null. */
    Place findByText(String text) {
        for (Place place : places) {
            String lower = String.valueOf(text).toLowerCase(Locale.ENGLISH);
            if (lower.contains(place.name.toLowerCase(Locale.ENGLISH)) || lower.contains(place.street.toLowerCase(Locale.ENGLISH))) {
                return place;
            }
        }
        return null;
    }

    /** The place within about 50 m of the point, or null. */
    Place findByPoint(double latitude, double longitude) {
        List<Place> sorted = nearest(latitude, longitude);
        return miles(latitude, longitude, sorted.get(0).latitude, sorted.get(0).longitude) < 0.03 ? sorted.get(0) : null;
    }

    /** An Address as the app reads it; the meeting places (special) carry an id, alias and type name. */
    static JsonObject toAddress(Place place, boolean special) {
        int type = "airport".equals(place.kind) ? AIRPORT : "station".equals(place.kind) ? STATION : PLAIN;
        return BookingApi.json("id", special ? place.id : null, "details", place.name + ", " + place.street,
                "alias", special ? place.name : null, "typeOrdinal", type, "placeId", "DC" + place.id, "notes", null,
                "addrId", String.valueOf(place.id), "meetingPlaceId", place.isSpecial() ? String.valueOf(place.id) : null,
                "meetingPlaceTypeName", type == AIRPORT ? "Airports" : type == STATION ? "Stations" : null,
                "latitude", place.latitude, "longitude", place.longitude);
    }

    /** The words of the text, lowercase, one space apart. */
    static String normalized(String text) {
        StringBuilder result = new StringBuilder();
        for (String word : words(text)) {
            result.append(result.length() > 0 ? " " : "").append(word);
        }
        return result.toString();
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        for (String word : String.valueOf(text).toLowerCase(Locale.ENGLISH).split("[^\\p{L}\\p{N}']+")) {
            if (word.length() > 0 && text != null) {
                words.add(word);
            }
        }
        return words;
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Levenshtein distance. */
    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }
}

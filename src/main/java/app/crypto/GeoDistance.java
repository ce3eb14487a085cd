/*
 * Computes the great-circle distance in kilometres between two latitude and longitude points given
 * in degrees, using the haversine formula on a sphere.
 */
package app.crypto;

public class GeoDistance {

    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6372.8; // Earth radius in kilometres
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLng / 2), 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return r * c;
    }
}

/*
 * Converts latitude and longitude to spherical Mercator coordinates in a square of side worldSize,
 * and back. x is 0 at longitude -180, and y grows southward with the equator at worldSize/2.
 */
package app.projection;

import app.geometry.Point;

import com.google.android.gms.maps.model.LatLng;

public class MercatorProjection
{
    final double worldSize;

    public MercatorProjection(double worldSize)
    {
        this.worldSize = worldSize;
    }

    public Point project(LatLng latLng)
    {
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        double scale = worldSize;
        return new Point(scale * (0.5 + latLng.longitude / 360),
                scale * (0.5 + 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI)));
    }

    public LatLng unproject(Point point)
    {
        double scale = worldSize;
        // Inverts project; for example, the point (worldSize/2, worldSize/2) gives latitude 0 and
        // longitude 0.
        double lng = (point.x / scale - 0.5) * 360;
        double att = 0.5 - (point.y / scale);
        double cnv = Math.exp(-2 * att * Math.PI);
        double lat = 90 - Math.toDegrees(Math.atan(cnv) * 2);
        return new LatLng(lat, lng);
    }
}

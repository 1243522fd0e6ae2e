/*
 * Geometry helpers on Mapbox GeoJSON points (longitude, latitude) built on Turf. They densify a
 * line by slicing it at fixed distances and project a point onto a segment in two ways, both
 * clamped to the segment's endpoints. They also measure a point's distance to a segment in meters
 * and decode an encoded polyline.
 */
package cc.relive.tracker.android.helpers;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoUtil {
    /**
     * A step below 1 meter returns the input array itself; otherwise at least one point is
     * required. For a 250 m line with meters 100, slices [0,100] and [100,200] are taken, because
     * 200 is not below 150. Each slice contributes its coordinates after its first, which includes
     * original vertices inside it. The remaining 50 m is represented only by the final point.
     */
    public static Point[] addPointEveryXMeters(Point[] points, int meters) {
        if (meters < 1) {
            return points;
        }

        LineString line = LineString.fromLngLats(Arrays.asList(points));
        double length = TurfMeasurement.length(line, TurfConstants.UNIT_METERS);

        // Add points every x meters to the list
        ArrayList<Point> result = new ArrayList<>();
        result.add(points[0]);
        for (int dist_meters = 0; dist_meters < length - meters; dist_meters += meters) {
            LineString subline = TurfMisc.lineSliceAlong(line, dist_meters, dist_meters + meters, TurfConstants.UNIT_METERS);

            // Only keep the generated points
            result.addAll(subline.coordinates().subList(1, subline.coordinates().size()));
        }
        result.add(points[points.length - 1]);

        return result.toArray(new Point[0]);
    }

    /**
     * Equal endpoints return a directly, which avoids dividing by a zero len_sq.
     */
    public static Point closestPointToSegment(Point c, Point a, Point b) {
        if (a.latitude() == b.latitude() && a.longitude() == b.longitude()) {
            return a;
        }

        // Project c onto segment ab in an equirectangular approximation
        double A = Math.toRadians(c.latitude()) - Math.toRadians(a.latitude());
        double B = Math.toRadians(c.longitude()) - Math.toRadians(a.longitude());
        double C = Math.toRadians(b.latitude()) - Math.toRadians(a.latitude());
        double D = Math.toRadians(b.longitude()) - Math.toRadians(a.longitude());

        // Scaling longitude differences by cos(latitude of a) makes east-west and north-south
        // units comparable near a. For a=(0,0), b=(2,0) and c=(1,1) as lon/lat, param is 0.5 and
        // the result is (1,0).
        D *= Math.cos(Math.toRadians(a.latitude()));
        B *= Math.cos(Math.toRadians(a.latitude()));

        double dot = A * C + B * D;
        double len_sq = C * C + D * D;
        double param = dot / len_sq;

        double closestPointLatitude, closestPointLongitude;

        {
            // Param is the projection's fraction along ab; values outside 0..1 clamp to an
            // endpoint, and the inside case interpolates in degrees with that fraction.
            if (param <= 0) {
                return a;
            } else if (param >= 1) {
                return b;
            } else {
                closestPointLatitude = a.latitude() + param * (b.latitude() - a.latitude());
                closestPointLongitude = a.longitude() + param * (b.longitude() - a.longitude());
            }
        }

        return Point.fromLngLat(closestPointLongitude, closestPointLatitude);
    }

    /**
     * Projects in raw degree units without the cosine correction. When a equals b, v is zero so c1
     * is 0 and a is returned without division. When c2 <= c1 the projection lies at or beyond b.
     */
    public static Point closestPointToSegmentTurf(Point c, Point a, Point b) {
        // Planar projection of c onto segment ab
        double[] v = new double[]{
                b.longitude() - a.longitude(),
                b.latitude() - a.latitude()
        };
        double[] w = new double[]{
                c.longitude() - a.longitude(),
                c.latitude() - a.latitude(),
        };

        double c1 = dot(w, v);
        if (c1 <= 0) {
            return a;
        }
        double c2 = dot(v, v);
        if (c2 <= c1) {
            return b;
        }

        double b1 = c1 / c2;
        double closestPointLongitude = a.longitude() + b1 * v[0]; // x
        double closestPointLatitude = a.latitude() + b1 * v[1]; // y
        return Point.fromLngLat(closestPointLongitude, closestPointLatitude);
    }

    /**
     * Uses the cosine-corrected projection, then Turf's great-circle distance in meters between c
     * and that closest point.
     */
    public static double distanceToSegment(Point c, Point a, Point b) {
        Point closestPoint = closestPointToSegment(c, a, b);
        return TurfMeasurement.distance(c, closestPoint, TurfConstants.UNIT_METERS);
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1];
    }

    public static Point[] convertPolylineToPointArray(String summaryPolyline) {
        // Precision 5 decodes coordinates stored to five decimal places.
        LineString lineString = LineString.fromPolyline(summaryPolyline, 5);
        List<Point> points = lineString.coordinates();
        return points.toArray(new Point[points.size()]);
    }
}

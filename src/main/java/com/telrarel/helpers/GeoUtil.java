package com.telrarel.helpers;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoUtil {

    /**
     * Gets distance in meters from location point to a line segment.
     *
     * @param locationPoint     Point from which distance to line is calculated.
     * @param lineSegmentStart  Segment start point of line.
     * @param lineSegmentEnd    Segment end point of line.
     */
    public static double distanceToSegment(Point locationPoint, Point lineSegmentStart, Point lineSegmentEnd) {
        Point closestPointToSegment = closestPointToSegment(locationPoint, lineSegmentStart, lineSegmentEnd);
        return TurfMeasurement.distance(locationPoint, closestPointToSegment, "meters");
    }

    /**
     * Gets the closest point on the line segment from the location point.
     *
     * @param p            Point from which distance to line is calculated.
     * @param segmentStart Segment start point of line.
     * @param segmentEnd   Segment end point of line.
     * @return Point with the shortest distance to the line.
     */
    public static Point closestPointToSegmentTurf(Point p, Point segmentStart, Point segmentEnd) {
        // Works in raw degrees as a flat plane, projecting p onto the vector v from the start to
        // the end of the segment.
        final double[] v = new double[]{
                segmentEnd.longitude() - segmentStart.longitude(),
                segmentEnd.latitude() - segmentStart.latitude()
        };
        final double[] w = new double[]{
                p.longitude() - segmentStart.longitude(),
                p.latitude() - segmentStart.latitude()
        };
        double c1 = dot(w, v);
        // A projection before the start or past the end clamps to that endpoint.
        if (c1 <= 0)
            return segmentStart;

        double c2 = dot(v, v);
        if (c2 <= c1)
            return segmentEnd;

        double b = c1 / c2;
        return Point.fromLngLat((segmentStart.longitude() + b * v[0]), (segmentStart.latitude() + b * v[1]));
    }

    /**
     * Calculates the closest point on a line segment from a given point.
     *
     * @param p            Point from which distance to line is calculated.
     * @param segmentStart Segment start point of line.
     * @param segmentEnd   Segment end point of line.
     * @return Point with the shortest distance to the line.
     */
    public static Point closestPointToSegment(Point p, Point segmentStart, Point segmentEnd) {
        // A zero-length segment would divide by zero below, so its single point is returned.
        if (segmentStart.latitude() == segmentEnd.latitude() && segmentStart.longitude() == segmentEnd.longitude())
            return segmentStart;

        double x = Math.toRadians(p.latitude());
        double y = Math.toRadians(p.longitude());
        double x1 = Math.toRadians(segmentStart.latitude());
        double y1 = Math.toRadians(segmentStart.longitude());
        double x2 = Math.toRadians(segmentEnd.latitude());
        double y2 = Math.toRadians(segmentEnd.longitude());

        // Longitude differences are scaled by the cosine of the start latitude
        double cosX1 = Math.cos(x1);
        double deltaX = x2 - x1;
        double deltaY = (y2 - y1) * cosX1;

        // r is the position of the projection along the segment, 0 at the start and 1 at the end;
        // for example, with lon difference 0 and p halfway in latitude, r = 0.5.
        double r = ((x - x1) * deltaX + (y - y1) * cosX1 * deltaY) / (deltaX * deltaX + deltaY * deltaY);

        if(r <= 0) {
            return segmentStart;
        }
        if(r >= 1) {
            return segmentEnd;
        }
        // The interpolation uses degrees with the same r, so the point lies on the straight line
        // between the endpoints.
        return Point.fromLngLat(segmentStart.longitude() + (segmentEnd.longitude() - segmentStart.longitude()) * r, segmentStart.latitude() + (segmentEnd.latitude() - segmentStart.latitude()) * r);
    }


    /**
     * Calculates the dot product for two two-dimensional vectors.
     *
     * @param v First vector.
     * @param w Second vector.
     * @return Dot product result.
     */
    private static double dot(double[] v, double w[]) {
        return v[0] * w[0] + v[1] * w[1];
    }

    /**
     * Converts Google API polyline to an array of Point objects by decoding.
     * @param polyline   Encoded polyline.
     * @return Array with all decoded location points.
     */
    public static Point[] convertPolylineToPointArray(String polyline) {
        // Precision 5 matches the Google encoded polyline format, which uses 1e5 scaling.
        LineString lineString = LineString.fromPolyline(polyline, 5);
        return lineString.coordinates().toArray(new Point[lineString.coordinates().size()]);
    }

    /**
     * Adds an additional point to an existing route every X meters. Returns new array with original points and X-meter points.
     *
     * @param route                Locations array.
     * @param everyXMeters         Margin between added point along the line. Example: every 10 meter.
     * @return Array with more location points.
     */
    public static Point[] addPointEveryXMeters(Point[] route, int everyXMeters) {
        // An interval below 1 meter returns the input array unchanged; a non-empty route is still
        // assumed below.
        if(everyXMeters < 1) return route;
        LineString originalLine = LineString.fromLngLats(Arrays.asList(route));
        double totalLineDistance = TurfMeasurement.length(originalLine, "meters");
        List<Point> newLine = new ArrayList<>();
        newLine.add(route[0]);
        int startDistance = 0;
        // Stops one interval before the end, so the final stretch, up to 2 × everyXMeters, is
        // closed by the last route point. For example, with 25 m and 10: slices 0-10 and 10-20
        // run, then the end point is added.
        while(startDistance < totalLineDistance - everyXMeters) {
            int endDistance = startDistance + everyXMeters;
            LineString subLine = TurfMisc.lineSliceAlong(originalLine, startDistance, endDistance, "meters");
            // The first coordinate of each slice repeats the previous end, so it is skipped to
            // avoid duplicates.
            newLine.addAll(subLine.coordinates().subList(1, subLine.coordinates().size()));
            startDistance = startDistance + everyXMeters;
        }
        newLine.add(route[route.length-1]);
        return newLine.toArray(new Point[0]);
    }


}

package cc.relive.tracker.android.navigation;

import cc.relive.tracker.android.helpers.GeoUtil;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

/**
 * Various utilities to calculate stuff related to route-progress calculation.
 */
public class RouteNavigationUtil {
  /**
   * Iterates over array of points to find the first segment closer to this point than the threshold.
   * Similar to pointToLineDistance but stops at the first match.
   */
  public static PointClosestToLine firstSegmentWithinThreshold(Point point, Point[] points, int
      startingIndex,
      double distanceToLineThreshold,
      Direction direction) {
    if (direction == Direction.FORWARD) {
      for (int i = startingIndex; i < points.length - 1; i++) {
        Point pt1 = points[i];
        Point pt2 = points[i + 1];
        Point nearest = GeoUtil.closestPointToSegment(point, pt1, pt2);
        double distance = TurfMeasurement.distance(point, nearest, TurfConstants.UNIT_METERS);
        if (distance < distanceToLineThreshold) {
          return new PointClosestToLine(distance, i, nearest);
        }
      }
    } else {
      // keep iterating segments until we reach threshold or beginning of route
      for (int i = startingIndex - 1; i >= 0; i--) {
        Point pt1 = points[i];
        Point pt2 = points[i + 1];
        Point nearest = GeoUtil.closestPointToSegment(point, pt1, pt2);
        double distance = TurfMeasurement.distance(point, nearest, TurfConstants.UNIT_METERS);
        if (distance < distanceToLineThreshold) {
          return new PointClosestToLine(distance, i, nearest);
        }
      }
    }
    return null;
  }

  /**
   * Iterates over array of points to find segment that is closest to this point.
   * @param point point for calculation - input
   * @param points points on route (LineString) - input
   * @param startingIndex index on route - input
   * @param startingPoint if provided, distance will be measured from this point, and not points[startingIndex]
   *                      - input / optional
   * @param alongRouteDistanceThreshold when the scanned along-route distance from the initial point reaches this
   *                                    value - stop looking, and return result
   * @param direction forward or backward scan. if providing startingPoint it's usually forward
   * @return calculated point
   */
  public static PointClosestToLine pointToLineDistance(Point point,
                                                       Point[] points,
                                                       int startingIndex,
                                                       Point startingPoint,
                                                       double alongRouteDistanceThreshold,
                                                       Direction direction) {
    double distanceToPoint;
    int indexOfClosestSegment = -1;
    double distanceToClosestSegment = Double.POSITIVE_INFINITY;
    double totalDistance = 0;
    Point closestPoint = null;

    if (direction == Direction.FORWARD) {
      for (int i = startingIndex; i < points.length - 1; i++) {
        // Checked before each segment, so at least one segment is always scanned and the last one
        // may run past the threshold.
        if (totalDistance >= alongRouteDistanceThreshold) {
          break;
        }
        Point pt1;
        // Measuring from startingPoint skips the part of the segment already passed.
        if (i == startingIndex && startingPoint != null) {
          pt1 = startingPoint;
        } else {
          pt1 = points[i];
        }
        Point pt2 = points[i + 1];
        Point nearest = GeoUtil.closestPointToSegment(point, pt1, pt2);
        distanceToPoint = TurfMeasurement.distance(point, nearest, TurfConstants.UNIT_METERS);
        if (distanceToPoint < distanceToClosestSegment) {
          indexOfClosestSegment = i;
          distanceToClosestSegment = distanceToPoint;
          closestPoint = nearest;
        }
        totalDistance += TurfMeasurement.distance(pt1, pt2, TurfConstants.UNIT_METERS);
      }
    } else {
      // keep iterating segments until we reach threshold or beginning of route
      for (int i = startingIndex - 1; i >= 0; i--) {
        if (totalDistance >= alongRouteDistanceThreshold) {
          break;
        }
        Point pt1 = points[i];
        Point pt2;
        // In the backward scan startingPoint replaces the end of the first segment, because the
        // scan walks toward index 0.
        if (i == startingIndex - 1 && startingPoint != null) {
          pt2 = startingPoint;
        } else {
          // use point from array
          pt2 = points[i + 1];
        }
        Point nearest = GeoUtil.closestPointToSegment(point, pt1, pt2);
        distanceToPoint = TurfMeasurement.distance(point, nearest, TurfConstants.UNIT_METERS);

        if (distanceToPoint < distanceToClosestSegment) {
          indexOfClosestSegment = i;
          distanceToClosestSegment = distanceToPoint;
          closestPoint = nearest;
        }
        totalDistance += TurfMeasurement.distance(pt1, pt2, TurfConstants.UNIT_METERS);
      }
    }

    if (indexOfClosestSegment < 0 || closestPoint == null) {
      throw new RuntimeException("invalid calculation in pointToLineDistance - indexOfClosestSegment: " + indexOfClosestSegment);
    }

    return new PointClosestToLine(distanceToClosestSegment, indexOfClosestSegment, closestPoint);
  }
}

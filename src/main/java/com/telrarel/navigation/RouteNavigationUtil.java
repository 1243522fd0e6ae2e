/*
 * Scans a route given as points, where segment i joins point i to point i+1. pointToLineDistance
 * finds the nearest point within a limited length of route in either direction, and throws if no
 * segment was examined. firstSegmentWithinThreshold returns the first segment closer than a
 * threshold, or null. Both project onto segments with GeoUtil and measure in meters with Turf.
 */
package com.telrarel.navigation;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;
import com.telrarel.helpers.GeoUtil;

public class RouteNavigationUtil {

  /**
   * Finds the closest point on the route segments starting at fromIndex, until maximumMetersToConsider of route have been passed.
   *
   * @param prefetchedDistanceToSegment if not null, used instead of the route point at fromIndex as the end of the first segment checked
   * @return the closest point, its distance and the index of its segment
   */
  public static PointClosestToLine pointToLineDistance(final Point point, final Point[] routePoints, final int fromIndex, Point prefetchedDistanceToSegment, final double maximumMetersToConsider, final Direction direction) {
    double bestDistance = Double.POSITIVE_INFINITY;
    Point bestPoint = null;
    int indexOfClosestSegment = -1;
    // Route length already scanned. The limit is checked before each segment, so the segment that
    // crosses it is still examined. With a limit of 200 m and segments of 150 m and 100 m, both
    // are checked.
    double totalPassedDistance = 0;
    if(direction == Direction.FORWARD) {
      for (int i = fromIndex; i < routePoints.length - 1; i++) {
        if (!(totalPassedDistance < maximumMetersToConsider)) {
          break;
        }
        // The prefetched point replaces the start of the first forward segment, so only the part
        // beyond it is projected onto and counted.
        Point segmentBegin = i == fromIndex && prefetchedDistanceToSegment != null ? prefetchedDistanceToSegment : routePoints[i];
        Point segmentEnd = routePoints[i + 1];

        Point closestPoint = GeoUtil.closestPointToSegment(point, segmentBegin, segmentEnd);
        double distance = TurfMeasurement.distance(point, closestPoint, "meters");
        // Strict comparison keeps the earlier segment in scan order when distances tie.
        if (distance < bestDistance) {
          bestDistance = distance;
          bestPoint = closestPoint;
          indexOfClosestSegment = i;
        }

        totalPassedDistance += TurfMeasurement.distance(segmentBegin, segmentEnd, "meters");
      }
    } else {
      // A backward scan visits segments fromIndex-1 down to 0. With fromIndex 0 the loop never
      // runs, and the method throws below.
      int firstIteration = fromIndex - 1;
      for (int i = fromIndex - 1; i >= 0; i--) {
        if (!(totalPassedDistance < maximumMetersToConsider)) {
          break;
        }
        Point segmentBegin = routePoints[i];
        // In a backward scan, the prefetched point replaces the end of the first segment visited.
        Point segmentEnd = i == firstIteration && prefetchedDistanceToSegment != null ? prefetchedDistanceToSegment : routePoints[i + 1];

        Point closestPoint = GeoUtil.closestPointToSegment(point, segmentBegin, segmentEnd);
        double distance = TurfMeasurement.distance(point, closestPoint, "meters");
        if (distance < bestDistance) {
          bestDistance = distance;
          bestPoint = closestPoint;
          indexOfClosestSegment = i;
        }

        totalPassedDistance += TurfMeasurement.distance(segmentBegin, segmentEnd, "meters");
      }
    }

    // Reached when no segment was examined, for example a forward scan from the last point index
    // or a maximumMetersToConsider of 0 or below.
    if (indexOfClosestSegment < 0 || bestPoint == null) {
      throw new RuntimeException("invalid calculation in pointToLineDistance - indexOfClosestSegment: " + indexOfClosestSegment);
    }
    return new PointClosestToLine(bestDistance, indexOfClosestSegment, bestPoint);
  }

  /**
   *
   * @param direction if forwards then we check segment from index
   * @return null if threshold wasn't met
   */
  public static PointClosestToLine firstSegmentWithinThreshold(final Point point, final Point[] routePoints, final int fromIndex, final double threshhold, final Direction direction) {
    // Forward starts at segment fromIndex and backward at fromIndex-1, so the two directions never
    // test the same segment. Neither direction has a length limit.
    if(direction == Direction.FORWARD) {
      for (int i = fromIndex; i < routePoints.length - 1; i++) {
        Point segmentBegin = routePoints[i];
        Point segmentEnd = routePoints[i + 1];
        Point closestPoint = GeoUtil.closestPointToSegment(point, segmentBegin, segmentEnd);
        final double distance = TurfMeasurement.distance(point, closestPoint, "meters");
        // Strict comparison: a segment exactly at the threshold does not count.
        if (distance < threshhold) {
          return new PointClosestToLine(distance, i, closestPoint);
        }
      }
    } else {
      for (int i = fromIndex - 1; i >= 0; i--) {
        Point segmentBegin = routePoints[i];
        Point segmentEnd = routePoints[i + 1];
        Point closestPoint = GeoUtil.closestPointToSegment(point, segmentBegin, segmentEnd);
        final double distance = TurfMeasurement.distance(point, closestPoint, "meters");
        if (distance < threshhold) {
          return new PointClosestToLine(distance, i, closestPoint);
        }
      }
    }
    // Also returned for a backward scan from index 0 and for routes with fewer than two points.
    return null;
  }
}

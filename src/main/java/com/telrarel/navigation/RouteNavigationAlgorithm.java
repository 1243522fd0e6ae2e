package com.telrarel.navigation;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches user positions to a route polyline and keeps the latest RouteProgress; requires at least
 * one route point.
 */
public class RouteNavigationAlgorithm {
  /**
   * Positions within 15 m of the last processed one are skipped, which limits work on small GPS
   * jitter.
   */
  private static final double PROCESS_THRESHOLD_IN_METERS = 15;
  private static final int DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS = 50;
  /**
   * Local scans stop after about 200 m of route has been walked from the starting index.
   */
  private static final double SCAN_THRESHOLD_IN_METERS = 200;
  private final Point[] routePoints;
  private final double[] routeDistances;
  private final double totalRouteLength;
  private Point lastProcessedUserLocation;
  private RouteProgress routeProgress;
  private final String navigationRouteId;

  /**
   * Cumulative distances: for points A, B, C with legs of 100 m and 50 m this yields [0, 100,
   * 150].
   */
  private static double[] getDistancePointsFromPointArray(final Point[] routePoints) {
    List<Double> distances = new ArrayList<>();
    for (int i = 0; i < routePoints.length; i++) {
      if (i == 0) {
        distances.add(0.0);
      } else {
        distances.add(distances.get(distances.size() - 1) + TurfMeasurement.distance(routePoints[i - 1], routePoints[i], "meters"));
      }
    }
    return distances.stream().mapToDouble(Double::doubleValue).toArray();
  }

  private static double getTotalDistanceFromPointArray(final Point[] routePoints) {
    double[] distances = getDistancePointsFromPointArray(routePoints);
    return distances[distances.length - 1];
  }

  /**
   * Get the latest route progress
   * @return most recently calculated route progress (available after the algorithm processes its first location update)
   */
  public RouteProgress getRouteProgress() {
    return routeProgress;
  }

  /**
   * Constructor for a route that has not been started yet - it begins as NOT_STARTED, 0 distance toRoute, totalRouteLength: the entire route.
   * @param navigationRoute points of the route
   */
  public RouteNavigationAlgorithm(String navigationRouteId, Point[] navigationRoute) {
    this(navigationRouteId, navigationRoute, new RouteProgress(navigationRouteId, RouteProgressStatus.NOT_STARTED,
            // totalRouteLength
            getTotalDistanceFromPointArray(navigationRoute),
            // distance toRoute
            0.0d,
            // most recently matched route index
            null,
            // exact route location
            null));
  }

  public RouteNavigationAlgorithm(String navigationRouteId, Point[] navigationRoute, RouteProgress initialProgress) {
    this.navigationRouteId = navigationRouteId;
    this.routePoints = navigationRoute;
    // cumulative distance up to each route point, used to calculate the remaining distance along the route
    this.routeDistances = getDistancePointsFromPointArray(navigationRoute);
    this.totalRouteLength = routeDistances[routeDistances.length - 1];
    this.routeProgress = initialProgress;
  }

  /**
   * Called for user moves
   *
   * @param longitude longitude of the user position
   * @param latitude  latitude of the user position
   * @return true if routeProgress was updated, false if it wasn't (because the user hasn't moved significantly)
   */
  public boolean updateLastLocationOnNavigationRouteIfNecessary(double longitude, double latitude) {
    Point currentUserLocation = Point.fromLngLat(longitude, latitude);
    // The position is recorded as processed only after passing the threshold, so slow drift
    // accumulates until it exceeds 15 m.
    if (!hasUserMovedSinceLastCheck(currentUserLocation, PROCESS_THRESHOLD_IN_METERS)) {
      return false;
    }
    lastProcessedUserLocation = currentUserLocation;

    boolean requiredFullScan = false;
    // The scan starts at the exact matched point on the current segment, so earlier parts of that
    // segment are not revisited.
    PointClosestToLine nearestPoint = RouteNavigationUtil.pointToLineDistance(currentUserLocation, routePoints, routeProgress.indexOr0(), routeProgress.exactLocationOnRoute, SCAN_THRESHOLD_IN_METERS, Direction.FORWARD);
    // too far from the route near the last matched position, so scan the whole route
    if (nearestPoint.distance > DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS) {
      requiredFullScan = true;
      nearestPoint = ScanRouteForMatch(currentUserLocation);
    }
    if (nearestPoint == null) {
      // it's only beginning - the user is still far from the first leg
      if (routeProgress.status == RouteProgressStatus.NOT_STARTED) {
        // distance to route is the distance from the beginning
        double distanceFromRoute = TurfMeasurement.distance(currentUserLocation, routePoints[0], "meters");
        routeProgress = new RouteProgress(navigationRouteId, RouteProgressStatus.NOT_STARTED, totalRouteLength, distanceFromRoute, null, null);
      } else {
        // the user has left the route after having been on it
        double distanceFromRoute = TurfMeasurement.distance(currentUserLocation, routeProgress.exactLocationOnRoute, "meters");
        // Off route, the remaining distance is measured from the last matched point, not from the
        // user.
        double distanceRemaining = calculateRemainingDistance(routeProgress.index, routeProgress.exactLocationOnRoute);
        routeProgress = new RouteProgress(navigationRouteId, RouteProgressStatus.OFF_ROUTE, distanceRemaining, distanceFromRoute, routeProgress.index, routeProgress.exactLocationOnRoute);
      }
      return true;
    }

    if (nearestPoint.distance > DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS) {
      throw new RuntimeException("can't be the case, should be off route or matching at this point");
    }

    double distanceRemaining = calculateRemainingDistance(nearestPoint.segmentIndex, nearestPoint.point);
    // REPOSITIONED marks a match that needed the full scan, meaning the user jumped elsewhere on
    // the route.
    routeProgress = new RouteProgress(navigationRouteId, requiredFullScan ? RouteProgressStatus.REPOSITIONED : RouteProgressStatus.MATCHED, distanceRemaining, null, nearestPoint.segmentIndex, nearestPoint.point);
    return true;
  }

  /**
   * Remaining = total − (distance to segment start + distance along the segment); e.g. 1000 − (300
   * + 40) = 660 m.
   */
  private double calculateRemainingDistance(final int indexOfClosestSegment, final Point closestPointOnSegment) {
    double journeyDistance = routeDistances[indexOfClosestSegment]
            + TurfMeasurement.distance(routePoints[indexOfClosestSegment], closestPointOnSegment, "meters");
    return totalRouteLength - journeyDistance;
  }

  /**
   * Starting at the route progress index, finds the first segment within the threshold scanning forward and the
   * first one scanning backward, and continues matching in the direction that fits best.
   *
   * @param currentUserLocation position of the user
   * @return null if no segment is within the threshold
   */
  private PointClosestToLine ScanRouteForMatch(final Point currentUserLocation) {
    PointClosestToLine firstForwardMatch = RouteNavigationUtil.firstSegmentWithinThreshold(currentUserLocation, routePoints, routeProgress.indexOr0(), DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS, Direction.FORWARD);
    PointClosestToLine firstBackwardMatch = RouteNavigationUtil.firstSegmentWithinThreshold(currentUserLocation, routePoints, routeProgress.indexOr0(), DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS, Direction.BACKWARD);

    if (firstForwardMatch == null && firstBackwardMatch == null) {
      return null;
    }

    // Assign -infinity and +infinity  if necessary
    final double forwardStartDistance = firstForwardMatch == null ? Double.POSITIVE_INFINITY : routeDistances[firstForwardMatch.segmentIndex];
    final double backwardStartDistance = firstBackwardMatch == null ? Double.NEGATIVE_INFINITY : routeDistances[firstBackwardMatch.segmentIndex + 1];
    final double startFromDistance = routeDistances[routeProgress.indexOr0()];

    // check if it makes more sense to go forward or backward based on the current distance of the route and the points that we found
    final double differenceFromForwardStartDistance = forwardStartDistance - startFromDistance;
    final double differenceFromBackwardStartDistance = startFromDistance - backwardStartDistance;
    // The direction whose first match lies closer along the route wins; ties go forward.
    Direction initialDirection =
            differenceFromForwardStartDistance <= differenceFromBackwardStartDistance
                    ? Direction.FORWARD
                    : Direction.BACKWARD;


    Direction direction;
    // Indices i and i+1 here mean both scans found neighbours around the start point, so the
    // nearer match decides.
    if (firstForwardMatch == null || firstBackwardMatch == null || firstForwardMatch.segmentIndex != firstBackwardMatch.segmentIndex + 1) {
      direction = initialDirection;
    } else {
      // both indicators point at same segment, so this is not forward backward, this is just switching on the same segment - let's pick the one that's closer
      direction = firstForwardMatch.distance < firstBackwardMatch.distance ? Direction.FORWARD : Direction.BACKWARD;
    }
    int fromIndex = direction == Direction.FORWARD ? firstForwardMatch.segmentIndex : firstBackwardMatch.segmentIndex + 1;
    PointClosestToLine nearestWithinRadius = RouteNavigationUtil.pointToLineDistance(currentUserLocation, routePoints, fromIndex, null, SCAN_THRESHOLD_IN_METERS, direction);

    if (nearestWithinRadius == null) {
      throw new RuntimeException("can't happen because we know the segment is within threshold");
    }
    return nearestWithinRadius;
  }



  /**
   * The first call always counts as moved, since nothing has been processed yet.
   */
  private boolean hasUserMovedSinceLastCheck(Point currentPosition, double threshholdInMeters) {
    if (lastProcessedUserLocation == null) {
      return true;
    }
    double distance = TurfMeasurement.distance(currentPosition, lastProcessedUserLocation, "meters");
    if (distance > threshholdInMeters) {
      return true;
    }
    return false;
  }

}

/*
 * Matches a series of user positions to a route polyline and keeps a RouteProgress with the match
 * status, the remaining along-route distance and the matched point. The constructor precomputes
 * the distance from the route start to each route point. Each update skips positions within 15 m
 * of the last processed one. Otherwise it scans up to 200 m of route forward from the last match,
 * and if the best segment is more than 50 m away, scanRouteForMatch searches both directions for
 * any segment within 50 m and rescans from there. routeProgress and lastProcessedUserLocation
 * carry over between calls, so positions must be fed in time order.
 */
package cc.relive.tracker.android.navigation;

import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;

/**
 * Algorithm to map route location of the user to the nearest point on the route
 */
@SuppressWarnings("WeakerAccess")
public class RouteNavigationAlgorithm {
  /**
   * How much route length, measured along the route, one pointToLineDistance scan may cover before
   * it stops.
   */
  private static final double SCAN_THRESHOLD_IN_METERS = 200;
  /**
   * Minimum movement since the last processed position before a new match is computed.
   */
  private static final double PROCESS_THRESHOLD_IN_METERS = 15;
  /**
   * Largest distance from the route at which a position still counts as on the route.
   */
  private static final int DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS = 50;

  private final String navigationRouteId;
  private final Point[] routePoints;
  /**
   * Cumulative along-route distance to each route point, e.g. points 100 m and then 50 m apart
   * give [0, 100, 150]; the last entry is the total length.
   */
  private final double[] routeDistances;
  private final double totalRouteLength;

  /**
   * Replaced with a new object on every update that returns true, and never changed in place here.
   */
  private RouteProgress routeProgress;
  /**
   * Set only when a position passes the movement check, and then before any matching happens.
   */
  private Point lastProcessedUserLocation;

  //
  // Private methods
  //

  private PointClosestToLine scanRouteForMatch(Point userLocation) {
    // Forward candidate: the first segment, from the current index onward, whose nearest point is
    // within 50 m.
    PointClosestToLine firstMatchFwd = RouteNavigationUtil.firstSegmentWithinThreshold(
        userLocation,
        routePoints,
        routeProgress.indexOr0(),
        DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS,
        Direction.FORWARD
    );

    // Backward candidate: the first segment before the current index, searching toward the route
    // start, within 50 m.
    PointClosestToLine firstMatchBkwd = RouteNavigationUtil.firstSegmentWithinThreshold(
        userLocation,
        routePoints,
        routeProgress.indexOr0(),
        DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS,
        Direction.BACKWARD
    );

    if (firstMatchFwd == null && firstMatchBkwd == null) {
      // no match - user is definitely off-route
      return null;
    }

    // figure out direction
    double maybeDistFwd =
        firstMatchFwd == null ? Double.POSITIVE_INFINITY : routeDistances[firstMatchFwd.segmentIndex];
    // The forward candidate is measured at its segment's start and the backward one at its
    // segment's end, which is the end nearer the user. An infinity stands for a missing candidate,
    // so that side always loses the comparison below.
    double maybeDistBkwd =
        firstMatchBkwd == null ? Double.NEGATIVE_INFINITY : routeDistances[firstMatchBkwd.segmentIndex + 1];
    double oldUserDistanceFromStart = routeDistances[routeProgress.indexOr0()];

    Direction idealDirection;

    // Picks the side whose candidate is nearer along the route, with ties going forward. E.g. with
    // the old position at 500 m, a forward match at 560 m and a backward one at 470 m: 60 > 30, so
    // BACKWARD.
    if (maybeDistFwd - oldUserDistanceFromStart <= oldUserDistanceFromStart - maybeDistBkwd) {
      idealDirection = Direction.FORWARD;
    } else {
      idealDirection = Direction.BACKWARD;
    }

    // using idealDirection, let's use minimum distance match
    if (firstMatchFwd != null && firstMatchBkwd != null && firstMatchFwd.segmentIndex == firstMatchBkwd.segmentIndex + 1) {
      // shared connection point between both segments. use min distance segment
      if (firstMatchFwd.distance < firstMatchBkwd.distance) {
        // This branch runs when the two candidates are the segments that meet at the current
        // index; the smaller distance to the route then decides, with ties going backward.
        idealDirection = Direction.FORWARD;
      } else {
        idealDirection = Direction.BACKWARD;
      }
    }

    int startingIndex;
    if (idealDirection == Direction.FORWARD) {
      startingIndex = firstMatchFwd.segmentIndex;
    } else {
      // Backward scans begin at startingIndex - 1, so adding 1 makes the matched segment the first
      // one examined.
      startingIndex = firstMatchBkwd.segmentIndex + 1;
    }

    // Rescans up to 200 m of route in the chosen direction with no starting point, so it may
    // settle on a closer segment than the first match.
    PointClosestToLine closestInDirection = RouteNavigationUtil.pointToLineDistance(
        userLocation,
        routePoints,
        startingIndex,
        null,
        SCAN_THRESHOLD_IN_METERS,
        idealDirection
    );
    if (closestInDirection == null) {
      throw new RuntimeException("can't happen because we know the segment is within threshold");
    }
    return closestInDirection;
  }

  private double calculateRemainingDistance(int routeSegmentIndex, Point exactLocationOnRoute) {
    // Remaining length = total - (distance to the segment start + distance into the segment); e.g.
    // total 1000, routeDistances[3] = 400 and 30 m in gives 570.
    Point pointOnRoute = routePoints[routeSegmentIndex];
    double remainingDistance = TurfMeasurement.distance(pointOnRoute, exactLocationOnRoute, TurfConstants.UNIT_METERS);
    remainingDistance += routeDistances[routeSegmentIndex];
    return this.totalRouteLength - remainingDistance;
  }

  private static double[] getDistancePointsFromPointArray(Point[] routePoints) {
    ArrayList<Double> result = new ArrayList<>();
    for (int i = 0; i < routePoints.length; i++) {
      if (i == 0) {
        result.add(0D);
      } else {
        Point pt1 = routePoints[i-1];
        Point pt2 = routePoints[i];
        double len = TurfMeasurement.distance(pt1, pt2, TurfConstants.UNIT_METERS);
        // Running sum: each entry adds one segment's length to the previous entry.
        result.add(result.get(result.size() - 1) + len);
      }
    }
    return result.stream().mapToDouble(val -> val).toArray();
  }

  private static double getTotalDistanceFromPointArray(Point[] routePoints) {
    double[] distancePoints = getDistancePointsFromPointArray(routePoints);
    // A route with no points makes this index -1 and throws, so the route needs at least one
    // point.
    return distancePoints[distancePoints.length - 1];
  }

  private boolean hasUserMovedSinceLastCheck(Point currentUserLocation, double thresholdMeters) {
    if (lastProcessedUserLocation == null) {
      // no location processed yet, so treat it as moved
      return true;
    }
    // Only movement strictly greater than the threshold counts, so exactly 15 m is treated as not
    // moved.
    return TurfMeasurement.distance(currentUserLocation, lastProcessedUserLocation, TurfConstants.UNIT_METERS) > thresholdMeters;
  }

  //
  // Public API
  //

  public RouteNavigationAlgorithm(String navigationRouteId, Point[] navigationRoutePoints) {
    // Default start: NOT_STARTED, the full length remaining, distance to the route 0, and no index
    // or matched point.
    this(
        navigationRouteId,
        navigationRoutePoints,
        new RouteProgress(
            navigationRouteId,
            RouteProgressStatus.NOT_STARTED,
            getTotalDistanceFromPointArray(navigationRoutePoints),
            0D,
            null,
            null
        )
    );
  }

  /**
   * Resumes from a saved progress; updates dereference it right away, so it must not be null.
   */
  public RouteNavigationAlgorithm(String navigationRouteId, Point[] navigationRoutePoints, RouteProgress lastRouteProgress) {
    this.navigationRouteId = navigationRouteId;
    this.routePoints = navigationRoutePoints;
    this.routeDistances = getDistancePointsFromPointArray(navigationRoutePoints);
    this.totalRouteLength = this.routeDistances[this.routeDistances.length - 1];
    this.routeProgress = lastRouteProgress;
  }

  public RouteProgress getRouteProgress() {
    return this.routeProgress;
  }

  public boolean updateLastLocationOnNavigationRouteIfNecessary(
      double lon,
      double lat) {
    Point currentLocation = Point.fromLngLat(lon, lat);
    // A false return means the progress was left unchanged.
    boolean hasUserMovedSinceLastCheck = hasUserMovedSinceLastCheck(currentLocation, PROCESS_THRESHOLD_IN_METERS);
    if (!hasUserMovedSinceLastCheck) {
      return false;
    }
    // Recorded before matching, so an off-route result also becomes the new movement baseline.
    lastProcessedUserLocation = currentLocation;

    PointClosestToLine nearestPoint;
    boolean wasPassedThresholdAtOnce = false;

    // Starts at the last matched segment and measures that segment from the last exact point, so a
    // match cannot move back within that segment.
    nearestPoint = RouteNavigationUtil.pointToLineDistance(
        currentLocation,
        routePoints,
        routeProgress.indexOr0(),
        routeProgress.exactLocationOnRoute,
        SCAN_THRESHOLD_IN_METERS,
        Direction.FORWARD);

    if (nearestPoint.distance > DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS) {
      // we are off route. try to re-acquire.
      nearestPoint = scanRouteForMatch(currentLocation);
      // Set whenever the rescan ran; a match found by it is reported as REPOSITIONED rather than
      // MATCHED.
      wasPassedThresholdAtOnce = true;
    }

    if (nearestPoint == null) {
      RouteProgressStatus status = this.routeProgress.status;
      if (status == RouteProgressStatus.NOT_STARTED) {
        // not started yet: distance to route is measured to the first route point
        double distanceToRoute = TurfMeasurement.distance(currentLocation, routePoints[0], TurfConstants.UNIT_METERS);
        // Before any match, the distance to the route is taken to the first route point and the
        // full length stays remaining.
        this.routeProgress = new RouteProgress(
            this.navigationRouteId,
            RouteProgressStatus.NOT_STARTED,
            this.totalRouteLength,
            distanceToRoute,
            null,
            null
        );
      } else {
        // off route: distance to route is measured to the last matched location on the route
        double distanceFromRoute = TurfMeasurement.distance(
            currentLocation,
            this.routeProgress.exactLocationOnRoute,
            TurfConstants.UNIT_METERS);
        // Relies on index and exactLocationOnRoute being set, which holds for every progress this
        // class builds with a status other than NOT_STARTED.
        double remainingDistance = calculateRemainingDistance(
            this.routeProgress.index,
            this.routeProgress.exactLocationOnRoute);
        this.routeProgress = new RouteProgress(
            this.navigationRouteId,
            RouteProgressStatus.OFF_ROUTE,
            remainingDistance,
            distanceFromRoute,
            this.routeProgress.index,
            this.routeProgress.exactLocationOnRoute
        );
      }
      return true;
    }
    if (nearestPoint.distance > DISTANCE_FROM_ROUTE_THRESHOLD_IN_METERS) {
      throw new RuntimeException("can't be the case, should be off route or matching at this point");
    }

    // matched (or repositioned after a scan): store the exact location on the route
    double remainingDistance = calculateRemainingDistance(nearestPoint.segmentIndex, nearestPoint.point);
    // A match keeps no distance to the route (null) and stores the segment index and the exact
    // point on the route.
    RouteProgressStatus status = wasPassedThresholdAtOnce ? RouteProgressStatus.REPOSITIONED : RouteProgressStatus.MATCHED;
    this.routeProgress = new RouteProgress(
        this.navigationRouteId, 
        status,
        remainingDistance, 
        null, 
        nearestPoint.segmentIndex,
        nearestPoint.point);
    // True means routeProgress now holds a new result.
    return true;
  }
}

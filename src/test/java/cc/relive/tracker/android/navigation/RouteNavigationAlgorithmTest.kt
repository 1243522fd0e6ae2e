/*
 * Tests RouteNavigationAlgorithm on a straight ten-point route. Progress is NOT_STARTED before the
 * user reaches the route, MATCHED while on it, OFF_ROUTE when away from it, and REPOSITIONED on
 * rejoining further on. updateLastLocationOnNavigationRouteIfNecessary returns whether progress
 * changed, so a jitter-sized move returns false.
 */
package cc.relive.tracker.android.navigation

import com.mapbox.geojson.Point
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteNavigationAlgorithmTest {
  // 1 km north along a meridian, a point every 111 m
  private val route = RouteNavigationAlgorithm("route", Array(10) { Point.fromLngLat(4.0, 52.0 + it * 0.001) })

  @Test
  fun isNotStartedUntilTheUserReachesTheRoute() {
    assertTrue(route.updateLastLocationOnNavigationRouteIfNecessary(4.01, 51.99))
    assertEquals(RouteProgressStatus.NOT_STARTED, route.routeProgress.status)
    // The start is 0.01° south (about 1112 m) and 0.01° east (about 685 m) of the first point,
    // about 1306 m in a straight line.
    assertEquals(1306.0, route.routeProgress.distanceToRoute, 2.0)
  }

  @Test
  fun matchesAlongTheRouteAndIgnoresJitter() {
    route.updateLastLocationOnNavigationRouteIfNecessary(4.0001, 52.0005)
    assertTrue(route.updateLastLocationOnNavigationRouteIfNecessary(4.0001, 52.0025))
    assertEquals(RouteProgressStatus.MATCHED, route.routeProgress.status)
    assertEquals(2, route.routeProgress.index)
    // At 52.0025 the user is half a segment past point 2, leaving 6.5 of the 9 segments of about
    // 111.2 m.
    assertEquals(6.5 * 111.2, route.routeProgress.remainingDistanceWithinRoute, 2.0)
    // A 0.00005° step, about 5.6 m, counts as jitter and reports no change.
    assertFalse(route.updateLastLocationOnNavigationRouteIfNecessary(4.0001, 52.00255))
  }

  @Test
  fun goesOffRouteAndIsRepositionedFurtherOn() {
    route.updateLastLocationOnNavigationRouteIfNecessary(4.0, 52.001)
    assertTrue(route.updateLastLocationOnNavigationRouteIfNecessary(4.002, 52.001))
    assertEquals(RouteProgressStatus.OFF_ROUTE, route.routeProgress.status)
    // 0.002° east at 52° is about 137 m from the route, while the remaining distance still counts
    // from point 1.
    assertEquals(137.0, route.routeProgress.distanceToRoute, 2.0)
    assertEquals(8 * 111.2, route.routeProgress.remainingDistanceWithinRoute, 2.0)
    route.updateLastLocationOnNavigationRouteIfNecessary(4.0, 52.004)
    assertEquals(RouteProgressStatus.REPOSITIONED, route.routeProgress.status)
    // Rejoining at point 4 leaves five segments to go.
    assertEquals(5 * 111.2, route.routeProgress.remainingDistanceWithinRoute, 2.0)
  }
}

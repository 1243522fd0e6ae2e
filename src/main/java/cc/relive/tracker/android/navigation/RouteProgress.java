/*
 * Holds the result of one route match: status, remaining along-route distance, an optional
 * distance to the route, and an optional segment index and matched point. toJSONObject and
 * fromJSON convert it to and from JSON, with null fields left out on write and missing keys read
 * back as null. equals and hashCode compare all six fields. Every field except navigationRouteId
 * is public and can be changed.
 */
package cc.relive.tracker.android.navigation;

import com.mapbox.geojson.Point;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data structure to hold result of route calculations
 */
@SuppressWarnings("WeakerAccess")
public class RouteProgress implements Serializable {
  public RouteProgressStatus status;

  /**
   * Null for MATCHED and REPOSITIONED results; NOT_STARTED and OFF_ROUTE results carry a metre
   * value.
   */
  public Double distanceToRoute;

  /**
   * Index of the matched route segment; null before any match, which indexOr0 reads as 0.
   */
  public Integer index;

  /**
   * The point on the matched segment nearest the user, in longitude and latitude.
   */
  public Point exactLocationOnRoute;

  /**
   * Metres left from the matched point to the route end.
   */
  public double remainingDistanceWithinRoute;

  public final String navigationRouteId;

  public RouteProgress(
      String navigationRouteId,
      RouteProgressStatus status,
      double remainingDistanceWithinRoute,
      Double distanceToRoute,
      Integer index,
      Point exactLocationOnRoute) {
    this.navigationRouteId = navigationRouteId;
    this.status = status;
    this.remainingDistanceWithinRoute = remainingDistanceWithinRoute;
    this.distanceToRoute = distanceToRoute;
    this.index = index;
    this.exactLocationOnRoute = exactLocationOnRoute;
  }

  public static RouteProgress fromJSON(String json) {
    try {
      JSONObject jo = new JSONObject(json);
      String navigationRouteId = jo.getString("navigationRouteId");
      // valueOf throws for an unknown status name; the catch below turns that into a
      // RuntimeException.
      RouteProgressStatus status = RouteProgressStatus.valueOf(jo.getString("status"));
      double remainingDistanceWithinRoute = jo.getDouble("remainingDistanceWithinRoute");
      Double distanceToRoute = jo.has("distanceToRoute") ? jo.getDouble("distanceToRoute") : null;
      Integer index = jo.has("index") ? jo.getInt("index") : null;

      Point exactLocationOnRoute = null;
      if (jo.has("exactLocationOnRoute")) {
        JSONArray coordinatesJSON = jo.getJSONArray("exactLocationOnRoute");
        // The coordinate array is [longitude, latitude], as Point.coordinates writes it, and any
        // further entries are ignored.
        double x = coordinatesJSON.getDouble(0);
        double y = coordinatesJSON.getDouble(1);
        exactLocationOnRoute = Point.fromLngLat(x, y);
      }
      return new RouteProgress(
          navigationRouteId,
          status,
          remainingDistanceWithinRoute,
          distanceToRoute,
          index,
          exactLocationOnRoute);
    } catch (Exception e) {
      // Any failure, such as a missing required key, a bad status or malformed JSON, gives this
      // message without the original exception attached.
      throw new RuntimeException("Error in RouteProgress.fromJSON");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RouteProgress that = (RouteProgress) o;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
    return Double.compare(that.remainingDistanceWithinRoute, remainingDistanceWithinRoute)
        == 0
        && navigationRouteId.equals(that.navigationRouteId)
        && status == that.status
        && Objects.equals(distanceToRoute, that.distanceToRoute)
        && Objects.equals(index, that.index)
        && Objects.equals(exactLocationOnRoute, that.exactLocationOnRoute);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects get equal hashes.
    return Objects.hash(
        navigationRouteId,
        status,
        remainingDistanceWithinRoute,
        distanceToRoute,
        index,
        exactLocationOnRoute);
  }

  public int indexOr0() {
    return index == null ? 0 : index;
  }

  public JSONObject toJSONObject() {
    try {
      JSONObject jo = new JSONObject();
      jo.put("navigationRouteId", this.navigationRouteId);
      // Written through the enum's name, which is what fromJSON's valueOf expects.
      jo.put("status", this.status);
      jo.put("remainingDistanceWithinRoute", this.remainingDistanceWithinRoute);
      jo.put("distanceToRoute", this.distanceToRoute);
      jo.put("index", this.index);
      if (this.exactLocationOnRoute == null) {
        // org.json removes a key when given a null value, so null fields are left out and
        // fromJSON's has checks then produce null.
        jo.put("exactLocationOnRoute", null);
      } else {
        jo.put("exactLocationOnRoute", new JSONArray(this.exactLocationOnRoute.coordinates()));
      }
      return jo;
    } catch (Exception e) {
      throw new RuntimeException("Error in RouteProgress.toJSONObject()");
    }
  }
}

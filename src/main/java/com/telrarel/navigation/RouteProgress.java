/*
 * Records where a user stands relative to a navigation route: status, meters left along it,
 * distance to it, the matched segment index and the matched point. All fields except the route id
 * are public and can be reassigned. toJSONObject and fromJSON use the same keys, and equals and
 * hashCode compare every field.
 */
package com.telrarel.navigation;

import com.mapbox.geojson.Point;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteProgress implements Serializable {
  public final String navigationRouteId;
  public double remainingDistanceWithinRoute;
  public Double distanceToRoute;
  public Integer index;
  public Point exactLocationOnRoute;
  public RouteProgressStatus status;

  /**
   * A null index, meaning no segment has been matched, is treated as segment 0 when a scan starts.
   */
  public int indexOr0() {
    return index == null ? 0 : index;
  }

  public RouteProgress(String navigationRouteId, RouteProgressStatus status, double remainingDistanceWithinRoute, Double distanceToRoute, Integer index, Point exactLocationOnRoute) {
    this.navigationRouteId = navigationRouteId;
    this.status = status;
    this.remainingDistanceWithinRoute = remainingDistanceWithinRoute;
    this.distanceToRoute = distanceToRoute;
    this.index = index;
    this.exactLocationOnRoute = exactLocationOnRoute;
  }

  /**
   * Serialize a RouteProgress object to send to the react-native layer
   */
  public JSONObject toJSONObject() {
    try {
      JSONObject obj = new JSONObject();
      obj.put("navigationRouteId", this.navigationRouteId);
      obj.put("status", this.status);
      obj.put("remainingDistanceWithinRoute", this.remainingDistanceWithinRoute);
      // In org.json, putting null removes the key, so a null distanceToRoute or index leaves it
      // out. fromJSON's has checks then turn it back into null.
      obj.put("distanceToRoute", this.distanceToRoute);
      obj.put("index", this.index);
      if (this.exactLocationOnRoute == null) {
        obj.put("exactLocationOnRoute", null);
      } else {
        // Point.coordinates() lists longitude first, matching fromJSON reading elements 0 and 1
        // into fromLngLat.
        obj.put("exactLocationOnRoute", new JSONArray(this.exactLocationOnRoute.coordinates()));
      }
      return obj;
    } catch (Exception e) {
      // The original exception is dropped; the caller sees only this message.
      throw new RuntimeException("Error in RouteProgress.toJSONObject()");
    }
  }

  /**
   * Deserialize a RouteProgress object from its JSON form
   */
  public static RouteProgress fromJSON(String json) {
    try {
      JSONObject obj = new JSONObject(json);
      String navigationRouteId = obj.getString("navigationRouteId");
      // Status must be the constant's name; any other string makes valueOf throw, and that ends in
      // the RuntimeException below.
      RouteProgressStatus status = RouteProgressStatus.valueOf(obj.getString("status"));
      double remainingDistanceWithinRoute = obj.getDouble("remainingDistanceWithinRoute");
      Double distanceToRoute = obj.has("distanceToRoute") ? obj.getDouble("distanceToRoute") : null;
      Integer index = obj.has("index") ? obj.getInt("index") : null;
      Point exactLocationOnRoute = null;
      if (obj.has("exactLocationOnRoute")) {
        JSONArray jsonArray = obj.getJSONArray("exactLocationOnRoute");
        exactLocationOnRoute = Point.fromLngLat(jsonArray.getDouble(0), jsonArray.getDouble(1));
      }
      return new RouteProgress(navigationRouteId, status, remainingDistanceWithinRoute, distanceToRoute, index, exactLocationOnRoute);
    } catch (Exception e) {
      throw new RuntimeException("Error in RouteProgress.fromJSON");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RouteProgress that = (RouteProgress) o;
    // Double.compare treats two NaN remaining distances as equal, which keeps equals consistent
    // with hashCode.
    return Double.compare(that.remainingDistanceWithinRoute, remainingDistanceWithinRoute) == 0 && navigationRouteId.equals(that.navigationRouteId) && status == that.status && Objects.equals(distanceToRoute, that.distanceToRoute) && Objects.equals(index, that.index) && Objects.equals(exactLocationOnRoute, that.exactLocationOnRoute);
  }

  @Override
  public int hashCode() {
    return Objects.hash(navigationRouteId, status, remainingDistanceWithinRoute, distanceToRoute, index, exactLocationOnRoute);
  }
}

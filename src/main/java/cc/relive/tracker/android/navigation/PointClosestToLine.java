package cc.relive.tracker.android.navigation;

import com.mapbox.geojson.Point;

/**
 * Point on a route segment closest to a given point, with its distance and segment index.
 */
@SuppressWarnings("WeakerAccess")
public class PointClosestToLine {
  /**
   * Distance in meters from the query point to point; segmentIndex i is the segment from points[i]
   * to points[i+1].
   */
  public double distance;
  public int segmentIndex;
  public Point point;

  public PointClosestToLine(double distance, int segmentIndex, Point point) {
    this.distance = distance;
    this.segmentIndex = segmentIndex;
    this.point = point;
  }
}

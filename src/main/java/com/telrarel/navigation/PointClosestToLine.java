/*
 * Result of a route search: the nearest point found, its distance in meters, and the index of its
 * segment.
 */
package com.telrarel.navigation;

import com.mapbox.geojson.Point;

public class PointClosestToLine {
  public double distance;
  public int segmentIndex;
  public Point point;

  public PointClosestToLine(double distance, int indexOfClosestSegment, Point closestPoint) {
    this.distance = distance;
    this.segmentIndex = indexOfClosestSegment;
    this.point = closestPoint;
  }
}

package cc.relive.tracker.android.navigation;

/**
 * Direction of iteration along the route points list
 */
enum Direction {
  /**
   * FORWARD walks toward higher indexes, BACKWARD toward index 0.
   */
  FORWARD, BACKWARD
}

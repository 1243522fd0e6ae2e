package cc.relive.tracker.android.navigation;

import java.io.Serializable;

/**
 * Status of the route navigation process
 */
public enum RouteProgressStatus implements Serializable {
  MATCHED, REPOSITIONED, NOT_STARTED, OFF_ROUTE;

  /**
   * The enum name, the same string fromJSON reads back with valueOf.
   */
  public String getStatus() {
    return this.name();
  }
}

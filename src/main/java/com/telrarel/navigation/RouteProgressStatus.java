/*
 * Route-matching outcome; getStatus returns the constant name, for example "OFF_ROUTE".
 */
package com.telrarel.navigation;

import java.io.Serializable;

public enum RouteProgressStatus implements Serializable {
  MATCHED, REPOSITIONED, NOT_STARTED, OFF_ROUTE;

  public String getStatus() {
    return name();
  }
}

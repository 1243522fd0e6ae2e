/*
 * Chooses whether a route scan moves to higher or lower segment indices.
 */
package com.telrarel.navigation;

enum Direction {
  FORWARD, BACKWARD
}

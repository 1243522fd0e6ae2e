/*
 * Exposes the C2D_MESSAGE permission name as a constant in a nested class.
 */
package cc.relive.reliveapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cc.relive.reliveapp.permission.C2D_MESSAGE";
  }
}

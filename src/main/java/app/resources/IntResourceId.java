/*
 * Holds a single compiled resource identifier as a compile-time constant.
 */
package app.resources;

public final class IntResourceId {
  public static final int resourceId = 0x7f0402a3;
}

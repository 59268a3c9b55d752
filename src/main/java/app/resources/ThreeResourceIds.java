/*
 * Holds three consecutive compiled resource identifiers as compile-time constants.
 */
package app.resources;

public final class ThreeResourceIds {
  public static final int firstResourceId = 0x7f0700f6;

  public static final int secondResourceId = 0x7f0700f7;

  public static final int thirdResourceId = 0x7f0700f8;
}

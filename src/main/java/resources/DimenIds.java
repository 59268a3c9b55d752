/*
 * Holds two fixed int constants, spacingLarge and spacingSmall, as public static fields.
 */
package resources;

public final class DimenIds {
    public static final int spacingLarge = 2131165293;

    public static final int spacingSmall = 2131165292;

}

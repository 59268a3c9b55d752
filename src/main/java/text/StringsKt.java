/*
 * Single entry point for string helpers: each static method forwards its arguments unchanged to a
 * helper class and returns that result. The class extends StringsCore, so that class's inherited
 * statics are reachable through this class too. The mask and marker parameters are passed through
 * without being read here.
 */
package text;

import java.io.IOException;
import java.util.List;

import functions.Transform;

public final class StringsKt extends StringsCore {
    /**
     * Overloaded with the char version at the end of the class. Java picks the overload by the
     * argument's static type, so a CharSequence argument lands here.
     */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsSearch.contains(text, other, ignoreCase, mask, marker);
    }

    /**
     * The char and String overloads both forward to StringsSearch. A char literal such as 'a'
     * picks this one, and a String such as "a" picks the next one.
     */
    public static int indexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsSearch.indexOf(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int indexOf(CharSequence text, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsSearch.indexOf(text, string, startIndex, ignoreCase, mask, marker);
    }

    public static int lastIndexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsSearch.lastIndexOf(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsSearch.removePrefix(text, prefix);
    }

    /**
     * Declares IOException because writing to an arbitrary Appendable may throw it. Callers must
     * handle it even when appending to a StringBuilder.
     */
    public static void appendElement(Appendable appendable, Object element, Transform transform) throws IOException {
        StringsAppendable.appendElement(appendable, element, transform);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsSearch.removeSuffix(text, suffix);
    }

    /**
     * Returns a raw List, so element types are unchecked for callers.
     */
    public static List split(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsSearch.split(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static String trimMargin(String text, String marginPrefix, int mask, Object marker) {
        return StringsJvm.trimMargin(text, marginPrefix, mask, marker);
    }

    public static Integer toIntOrNull(String text) {
        return StringNumbers.toIntOrNull(text);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.endsWith(text, suffix, ignoreCase, mask, marker);
    }

    public static boolean equals(String text, String other, boolean ignoreCase) {
        return StringsPlatform.equals(text, other, ignoreCase);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsSearch.trim(text);
    }

    /**
     * Qualified with StringsCore on purpose. An unqualified call would bind to this same static
     * method, which hides the inherited one, and would recurse until the stack overflows.
     */
    public static String takeLast(String text, int count) {
        return StringsCore.takeLast(text, count);
    }

    public static boolean regionMatches(String text, int offset, String other, int otherOffset, int length, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.regionMatches(text, offset, other, otherOffset, length, ignoreCase, mask, marker);
    }

    public static String repeat(CharSequence text, int count) {
        return StringsPlatform.repeat(text, count);
    }

    /**
     * The char and String overloads of replace both forward to StringsPlatform; the argument types
     * choose which one runs.
     */
    public static String replace(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.replace(text, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String replace(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.replace(text, oldValue, newValue, ignoreCase, mask, marker);
    }

    /**
     * The four startsWith overloads differ only in whether they take a start index and whether
     * they take the mask and marker pair. Each forwards to the matching StringsPlatform overload.
     */
    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase) {
        return StringsPlatform.startsWith(text, prefix, startIndex, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsPlatform.startsWith(text, prefix, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.startsWith(text, prefix, startIndex, ignoreCase, mask, marker);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsPlatform.startsWith(text, prefix, ignoreCase, mask, marker);
    }

    public static boolean contains(CharSequence text, char ch, boolean ignoreCase, int mask, Object marker) {
        return StringsSearch.contains(text, ch, ignoreCase, mask, marker);
    }
}

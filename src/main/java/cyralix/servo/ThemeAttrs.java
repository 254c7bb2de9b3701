/*
 * Holds a fixed, ordered array of ten attribute resource ids.
 */
package cyralix.servo;

public final class ThemeAttrs {
    public static final int[] themeAttrs = {2130969173, 2130969174, 2130969175, 2130969176, 2130969177,
            2130969178, 2130969179, 2130969180, 2130969181, 2130969182};
}

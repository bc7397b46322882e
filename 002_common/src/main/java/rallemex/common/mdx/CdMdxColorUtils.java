package rallemex.common.mdx;

/**
 * MDX colors (FORE_COLOR, BACK_COLOR) are integers holding red + green * 256 + blue * 65536.
 */
public abstract class CdMdxColorUtils {

    public static int rgb(final int red, final int green, final int blue) {
        // Red is the low byte: rgb(255, 0, 0) is 255 and blue alone is 0xFF0000, the reverse of
        // the #RRGGBB order.
        return (red & 0xFF) | ((green & 0xFF) << 8) | ((blue & 0xFF) << 16);
    }

    /**
     * From a "#RRGGBB" (or "RRGGBB") text.
     */
    public static int rgb(final String hex) {
        final String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        // Throws NumberFormatException on non-hex text; "#FF0000" gives 255.
        final int value = Integer.parseInt(digits, 16);
        return rgb((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
    }

    /**
     * The red, green and blue bytes of an MDX color.
     */
    public static byte[] rgbValuesX(final int color) {
        return new byte[]{(byte) (color & 0xFF), (byte) ((color >> 8) & 0xFF), (byte) ((color >> 16) & 0xFF)};
    }

    /**
     * "#RRGGBB" of an MDX color.
     */
    public static String hexValue(final int color) {
        // Lowercase digits: 255 gives "#ff0000".
        return String.format("#%02x%02x%02x", color & 0xFF, (color >> 8) & 0xFF, (color >> 16) & 0xFF);
    }
}

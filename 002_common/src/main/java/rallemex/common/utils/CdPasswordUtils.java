package rallemex.common.utils;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Reversible obfuscation of the passwords written in the configuration files, so they are not
 * readable at a glance (this is no encryption): "OBF:" followed by the hexadecimal of the UTF-8
 * bytes, each XOR-ed with a fixed pad and with the previous obfuscated byte.
 */
public abstract class CdPasswordUtils {

    public static final String PREFIX = "OBF:";

    /**
     * Changing these bytes, or the 0x5A start value below, makes every stored value unreadable.
     */
    private static final byte[] PAD = "k4#Rz9!vQe7@Lw2$Nh5%Tj8^Xp1&Gb6*".getBytes(StandardCharsets.US_ASCII);

    public static String obfuscate(final String clear) {
        final byte[] bytes = clear.getBytes(StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder(PREFIX.length() + 2 * bytes.length).append(PREFIX);
        int previous = 0x5A;
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xFF is needed because UTF-8 bytes above 0x7F are negative in Java and would
            // sign-extend.
            final int obf = (bytes[i] ^ PAD[i % PAD.length] ^ previous) & 0xFF;
            // Two lowercase hex digits per byte: 3 bytes give "OBF:" plus 6 characters, and an
            // empty text gives just "OBF:".
            sb.append(Character.forDigit(obf >> 4, 16)).append(Character.forDigit(obf & 0xF, 16));
            previous = obf;
        }
        return sb.toString();
    }

    public static boolean isObfuscated(@Nullable final String text) {
        return text != null && text.startsWith(PREFIX);
    }

    /**
     * The clear value of an obfuscated text; a text without the prefix is returned unchanged.
     */
    @Nullable
    public static String deObfuscate(@Nullable final String text) {
        if (!isObfuscated(text)) {
            return text;
        }
        final String hex = text.substring(PREFIX.length());
        // Each byte takes two hex digits, so an odd length cannot be read. Upper and lower case
        // digits are both accepted below.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("invalid obfuscated password");
        }
        final byte[] bytes = new byte[hex.length() / 2];
        int previous = 0x5A;
        for (int i = 0; i < bytes.length; i++) {
            final int hi = Character.digit(hex.charAt(2 * i), 16);
            final int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid obfuscated password");
            }
            final int obf = (hi << 4) | lo;
            bytes[i] = (byte) (obf ^ PAD[i % PAD.length] ^ previous);
            previous = obf;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

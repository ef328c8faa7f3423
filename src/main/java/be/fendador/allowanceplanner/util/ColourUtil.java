/*
 * Converts between hex colour strings and packed 0xRRGGBB integers, accepting an optional '#' and
 * three- or six-digit input when parsing.
 */
package be.fendador.allowanceplanner.util;

public class ColourUtil {
    private ColourUtil() {
    }

    /**
     * Null or empty input yields red (0xFF0000); other lengths throw, and non-hex digits make
     * parseInt throw NumberFormatException.
     */
    public static int convertStringToColour(String colourStr) {
        if(colourStr != null && !colourStr.isEmpty()) {
            if(colourStr.charAt(0) == '#')
                colourStr = colourStr.substring(1);

            if(colourStr.length() != 6 && colourStr.length() != 3)
                throw new IllegalArgumentException("colour must be a valid hex string");

            int colour = Integer.parseInt(colourStr, 16);

            if(colourStr.length() == 3) {
                // Transform to six-digit number
                int r = (colour & 0xF00) >> 8;
                int g = (colour & 0x00F0) >> 4;
                int b = (colour & 0x000F);

                // Each nibble is doubled, so "f80" becomes 0xFF8800.
                colour = r << 20 | r << 16
                        | g << 12 | g << 8
                        | b << 4 | b;
            }

            return colour;
        }

        return 0xFF0000;
    }

    public static String convertColourToString(Integer colour) {
        if(colour == null)
            return "";

        // Zero-pads to six uppercase digits, e.g. 0xFF becomes "#0000FF".
        return String.format("#%06X", colour);
    }
}

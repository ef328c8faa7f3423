/*
 * Checks ColourUtil.convertStringToColour on hex colour strings, with and without a leading '#',
 * in six-digit form and in three-digit form. In the three-digit form each digit is doubled, so
 * "ABC" is expected to give 0xAABBCC.
 */
package be.fendador.allowanceplanner;

import be.fendador.allowanceplanner.util.ColourUtil;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ColourUtilTest {

    @Test
    void convertStringToColourWithSign() {
        Assertions.assertEquals(0x123456, ColourUtil.convertStringToColour("#123456"));
    }

    @Test
    void convertStringToColourWithoutSign() {
        Assertions.assertEquals(0x123456, ColourUtil.convertStringToColour("123456"));
    }

    @Test
    void convertStringToColourWithSignThreeDigits() {
        Assertions.assertEquals(0xAABBCC, ColourUtil.convertStringToColour("#ABC"));
    }

    @Test
    void convertStringToColourWithoutSignThreeDigits() {
        Assertions.assertEquals(0xAABBCC, ColourUtil.convertStringToColour("ABC"));
    }
}

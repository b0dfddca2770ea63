/*
 * Checks EAN-13 and EAN-8 check digits with the standard alternating weights, and that codes with
 * non-digits or wrong lengths are rejected.
 */
package com.fenvator.app.sharyshop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EANValidatorTest {
    @Test
    public void ean13CheckDigit() {
        assertTrue(EANValidator.isValidEAN("4006381333931"));
        assertFalse(EANValidator.isValidEAN("4006381333932"));
        // Weighting the 12 digits 1, 3, 1, 3 and so on from the left gives 20 + 3 × 23 = 89, and
        // (10 − 89 mod 10) mod 10 = 1.
        assertEquals(1, EANValidator.computeCheckDigit("400638133393"));
    }

    @Test
    public void ean8CheckDigit() {
        // For EAN-8 the weights are 3, 1, 3 and so on: 7 digits give 63, so the check digit is 7.
        assertTrue(EANValidator.isValidEAN("73513537"));
        assertFalse(EANValidator.isValidEAN("73513536"));
    }

    @Test
    public void nonDigitsAndWrongLengthsAreNoEan() {
        assertFalse(EANValidator.isValidEAN("40063813339a1"));
        assertEquals(-1, EANValidator.computeCheckDigit("-4006381333"));
        // Twelve digits are neither EAN-13 nor EAN-8, although computeCheckDigit accepts them as a
        // 13-digit code without its check digit.
        assertFalse(EANValidator.isValidEAN("400638133393"));
        assertEquals(-1, EANValidator.computeCheckDigit("12345"));
    }
}

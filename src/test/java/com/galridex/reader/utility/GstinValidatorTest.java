/*
 * Checks that isValidGstin accepts the string computeCheckDigit completes, even with a trailing
 * space, and rejects it with another last character, a letter second or X fourteenth.
 */
package com.galridex.reader.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GstinValidatorTest {

    @Test
    public void acceptsOnlyAWellFormedGstinWithItsCheckDigit() {
        String gstin = GstinValidator.computeCheckDigit("27AAPFU0939F1Z");
        // Always differs from the computed check character: '1' when that is '0', else '0'.
        char wrong = gstin.charAt(14) == '0' ? '1' : '0';

        assertTrue(GstinValidator.isValidGstin(gstin));
        assertTrue(GstinValidator.isValidGstin(gstin + " "));
        assertFalse(GstinValidator.isValidGstin(gstin.substring(0, 14) + wrong));
        assertFalse(GstinValidator.isValidGstin("2AAAPFU0939F1Z" + gstin.charAt(14)));
        assertFalse(GstinValidator.isValidGstin(gstin.substring(0, 13) + "X" + gstin.charAt(14)));
    }
}

/*
 * Checks the number formats: decimal comma, dots between thousands, and counting decimal digits.
 */
package com.example.desarrollo.proyecto_visor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number formats that the screens show totals, prices and units with. */
public class UtilitiesTest {

    @Test
    public void numbersShowWithADecimalCommaAndThousandsDots() {
        // A whole number drops its decimals, 2.5 gets two decimals and format3Decimal always gives
        // three.
        assertEquals("3", Utilities.formatCorrectDecimals(3.0));
        assertEquals("2,50", Utilities.formatCorrectDecimals(2.5));
        assertEquals("1,250", Utilities.format3Decimal(1.25));
        // formateaMiles puts a dot every three digits before the comma, keeping the sign and the
        // decimals, and leaves values below 1000 as they are.
        assertEquals("1.234.567,50", Utilities.formateaMiles(Utilities.format2Decimales(1234567.5)));
        assertEquals("-1.234,00", Utilities.formateaMiles("-1234,00"));
        assertEquals("999,99", Utilities.formateaMiles("999,99"));
        // Counts digits after the point, so 20.0 gives 0 and 0.125 gives 3.
        assertEquals(0, Utilities.countDecimals(20.0));
        assertEquals(3, Utilities.countDecimals(0.125));
    }
}

/*
 * Puts the euro sign after the shared two-decimal number, separated by a space.
 */
package com.valmelia.booking.lib.utils;

public class FranceFormatUtilities extends DcFormatUtilities {

    @Override
    public String formatCurrency(double currency) {
        return currencyFormat.format(currency) + " €";
    }
}

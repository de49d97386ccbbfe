package com.qualevia.tapngosdk.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatUtils {
    /** "#,##0.00" with a dot for decimals and a comma for thousands, whatever the device locale. */
    public static String formatDoubleTo2DecimalString(double amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    public static String replaceCommaFromStringAmt(String amount) {
        return amount.replace(",", "");
    }
}

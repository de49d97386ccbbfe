/*
 * Turns an SDK result code into user-facing text. getMessageId picks a string resource id and
 * getMessage reads it through the given context, so the text follows the app's resources and
 * locale.
 */
package com.qualevia.tapngosdk.constants;

import android.content.Context;

import com.qualevia.tapngosdk.R;

/**
 * The text of each SDK result code, from the SDK's string resources. An unknown code reads as
 * SS999.
 */
public class PaymentResultMessage {
    /**
     * The context must not be null, since it supplies the resources.
     */
    public static String getMessage(String code, Context context) {
        return context.getString(getMessageId(code));
    }

    private static int getMessageId(String code) {
        // Codes are compared case-sensitively, so "ss100" or an unlisted "SS110" both fall to the
        // SS999 text. A null code throws here, because a switch on a String calls hashCode on it.
        switch (code) {
            case "SS100": return R.string.result_ss100;
            case "SS101": return R.string.result_ss101;
            case "SS102": return R.string.result_ss102;
            case "SS103": return R.string.result_ss103;
            case "SS104": return R.string.result_ss104;
            case "SS105": return R.string.result_ss105;
            case "SS106": return R.string.result_ss106;
            case "SS107": return R.string.result_ss107;
            case "SS108": return R.string.result_ss108;
            case "SS109": return R.string.result_ss109;
            case "SS200": return R.string.result_ss200;
            case "SS300": return R.string.result_ss300;
            case "SS500": return R.string.result_ss500;
            case "SA998": return R.string.result_sa998;
            case "SM100": return R.string.result_sm100;
            case "SM101": return R.string.result_sm101;
            case "SM102": return R.string.result_sm102;
            case "SM103": return R.string.result_sm103;
            case "SM999": return R.string.result_sm999;
            default: return R.string.result_ss999;
        }
    }
}

/*
 * Describes a one-off payment: an amount, a currency and a notify URL on top of the PayStatement
 * base fields. validPayState applies the base checks and then bounds the amount, fixes the
 * currency length and limits the URL length. getPayload formats the amount to two decimals without
 * commas, adds merchant trade number, remark and device language, and encrypts the map with
 * publicKey via an RSA/ECB OAEP SHA-1 PayloadGenerator. authPayment simply calls the base class.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;
import android.util.Log;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.PayloadGenerator;
import com.qualevia.tapngosdk.utils.NumberFormatUtils;

import java.util.HashMap;

public class SinglePayStatement extends PayStatement implements IPayStatement {
    private double totalPrice;
    private String currency;
    private String notifyUrl;

    public SinglePayStatement(String appId, String merTradeNo, String publicKey, String apiKey, PaymentType paymentType, String remark, String extras, double totalPrice, String currency, String notifyUrl) {
        super(appId, merTradeNo, publicKey, apiKey, paymentType, remark, extras);
        this.totalPrice = totalPrice;
        // A null currency stays null for validPayState to reject. Lower-case input such as "hkd"
        // is stored and sent as "HKD".
        this.currency = currency == null ? null : currency.toUpperCase();
        this.notifyUrl = notifyUrl;
    }

    @Override
    public PayStateValidationResult validPayState() {
        PayStateValidationResult superResult = super.validatePayState();
        // Base-field errors take precedence; the checks below run only once the shared fields are
        // valid.
        if (superResult != PayStateValidationResult.VALID) {
            return superResult;
        }
        // Zero or less is invalid, and the upper bound 99999999.99 caps the amount at eight integer
        // digits.
        if (totalPrice <= 0 || totalPrice > 99999999.99) {
            return PayStateValidationResult.INVALID_TOTAL_PRICE;
        }
        // Exactly three characters are required after upper-casing, so "hk" or "hkdd" is rejected.
        // The letters themselves are not looked up.
        if (currency == null || currency.length() != 3) {
            return PayStateValidationResult.INVALID_CURRENCY;
        }
        // Leaving notifyUrl null is allowed; only a value over 80 characters fails.
        if (notifyUrl != null && notifyUrl.length() > 80) {
            return PayStateValidationResult.INVALID_NOTIFYURL;
        }
        return PayStateValidationResult.VALID;
    }

    @Override
    public String getPayload() {
        String formatPrice = NumberFormatUtils.formatDoubleTo2DecimalString(totalPrice);
        PayloadGenerator payloadGenerator = new PayloadGenerator(PayloadGenerator.EncryptionType.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("merTradeNo", merTradeNo);
        // Grouping commas from the formatter are removed, so an amount formatted as "1,234.50" is
        // sent as "1234.50".
        map.put("totalPrice", NumberFormatUtils.replaceCommaFromStringAmt(formatPrice));
        // These two logs print the amount before and after comma removal, which shows whether the
        // formatter inserted grouping.
        Log.i("@SinglePayStatement1",NumberFormatUtils.formatDoubleTo2DecimalString(totalPrice));
        Log.i("@SinglePayStatement2",NumberFormatUtils.replaceCommaFromStringAmt(formatPrice));

        map.put("currency", currency);
        map.put("notifyUrl", notifyUrl);
        map.put("remark", remark);
        // The language is "zh" or "en", taken from the device locale at the moment of this call.
        map.put("lang", Constants.getSystemLanguage());
        String payload = null;
        try {
            // An exception during encryption leaves payload null, and that null is what the method
            // returns.
            payload = payloadGenerator.generatePayload(map);
        } catch (Exception e) {
        }
        return payload;
    }

    @Override
    public void authPayment(IAuthPaymentListener listener, Context context) {
        super.authPayment(listener, context);
    }
}

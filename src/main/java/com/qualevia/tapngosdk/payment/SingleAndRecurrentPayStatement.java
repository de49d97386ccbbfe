/*
 * Describes a combined single-and-recurrent payment by adding an amount, a currency and a notify
 * URL to the PayStatement base fields. validPayState runs the base checks first and then its own
 * range checks. getPayload formats the amount, builds a field map including the device language,
 * and encrypts it with a PayloadGenerator set to RSA/ECB with OAEP SHA-1 padding and publicKey.
 * authPayment only delegates to the base class.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.PayloadGenerator;
import com.qualevia.tapngosdk.utils.NumberFormatUtils;

import java.util.HashMap;

public class SingleAndRecurrentPayStatement extends PayStatement implements IPayStatement {
    private double totalPrice;
    private String currency;
    private String notifyUrl;


    public SingleAndRecurrentPayStatement(String appId, String merTradeNo, String publicKey, String apiKey, PaymentType paymentType, String remark, String extras, double totalPrice, String currency, String notifyUrl) {
        super(appId, merTradeNo, publicKey, apiKey, paymentType, remark, extras);
        this.totalPrice = totalPrice;
        // A null currency stays null for validPayState to reject. It is stored upper-case, so
        // "usd" passes validation as "USD".
        this.currency = currency == null ? null : currency.toUpperCase();
        this.notifyUrl = notifyUrl;
    }

    @Override
    public PayStateValidationResult validPayState() {
        PayStateValidationResult superResult = super.validatePayState();
        // Returning the base result first means a base-field error is reported ahead of any
        // amount, currency or URL error.
        if (superResult != PayStateValidationResult.VALID) {
            return superResult;
        }
        // Rejects zero or less and anything above 99999999.99, which allows at most eight integer
        // digits.
        if (totalPrice <= 0 || totalPrice > 99999999.99) {
            return PayStateValidationResult.INVALID_TOTAL_PRICE;
        }
        // The currency must be exactly three characters after upper-casing. Its letters are not
        // checked against any list.
        if (currency == null || currency.length() != 3) {
            return PayStateValidationResult.INVALID_CURRENCY;
        }
        // A null notify URL passes; only one longer than 80 characters is rejected.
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
        // If the two-decimal text carries grouping commas, as in "1,234.50", they are stripped to
        // send "1234.50".
        map.put("totalPrice", NumberFormatUtils.replaceCommaFromStringAmt(formatPrice));
        map.put("currency", currency);
        map.put("notifyUrl", notifyUrl);
        map.put("remark", remark);
        // The language is read when the payload is built, not when the statement is created.
        map.put("lang", Constants.getSystemLanguage());
        String payload = null;
        try {
            // If encryption throws, payload stays null and null is returned to the caller.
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

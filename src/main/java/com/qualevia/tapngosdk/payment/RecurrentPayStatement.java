/*
 * Builds and checks a recurring payment. The constructor upper-cases the currency, and
 * validPayState adds a currency check after the shared checks. getPayload encrypts merTradeNo,
 * currency, remark and the device language under the merchant's public key, for the payAuth call
 * that the base class sends.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.PayloadGenerator;

import java.util.HashMap;

/**
 * A recurrent-payment statement: no amount and no notifyUrl, only the currency on top of the base
 * checks.
 */
public class RecurrentPayStatement extends PayStatement implements IPayStatement {
    private String currency;

    public RecurrentPayStatement(String appId, String merTradeNo, String publicKey, String apiKey, PaymentType paymentType, String remark, String extras, String currency) {
        super(appId, merTradeNo, publicKey, apiKey, paymentType, remark, extras);
        // Upper-casing happens once, here, so "mur" passes the check and is sent as "MUR". A null
        // currency stays null so that the check below reports it.
        this.currency = currency == null ? null : currency.toUpperCase();
    }

    @Override
    public PayStateValidationResult validPayState() {
        PayStateValidationResult superResult = super.validatePayState();
        if (superResult != PayStateValidationResult.VALID) {
            return superResult;
        }
        // Only null and length are checked: "USD" or any other three-character string passes,
        // while "US" fails.
        if (currency == null || currency.length() != 3) {
            return PayStateValidationResult.INVALID_CURRENCY;
        }
        return PayStateValidationResult.VALID;
    }

    @Override
    public String getPayload() {
        PayloadGenerator payloadGenerator = new PayloadGenerator(PayloadGenerator.EncryptionType.RSA_ECB_OAEPWithSHA1AndMGF1Padding, publicKey);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("merTradeNo", merTradeNo);
        map.put("currency", currency);
        map.put("remark", remark);
        // The language is read when the payload is built, not when the statement is created.
        map.put("lang", Constants.getSystemLanguage());
        String payload = null;
        try {
            payload = payloadGenerator.generatePayload(map);
        } catch (Exception e) {
        }
        return payload;
    }
}

/*
 * Builds the signed body and the endpoint URL for the payment authorisation call. The constructor
 * only stores the merchant's fields. getUrl picks the sandbox or production address from
 * MytMoneySdkSettings. getBodyMap puts the request fields, OS data and a timestamp into a map,
 * then adds a "sign" entry computed over that map with an HMAC-SHA512 SignGenerator keyed by
 * apiKey. The apiKey is used for signing but is not itself put in the body.
 */
package com.qualevia.tapngosdk.api.request;

import android.util.Log;

import com.qualevia.tapngosdk.MytMoneySdkSettings;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.security.SignGenerator;
import com.qualevia.tapngosdk.utils.TimeFormatUtils;

import java.util.HashMap;

public class PaymentAuthApiRequest extends ApiRequest implements IHttpRequest {
    private String appId;
    private String apiKey;
    private String merTradeNo;
    private String payload;
    private PaymentType paymentType;
    private String extras;
    private String sdkVer;
    private String TAG = "@PaymentAuthApiRequest";

    public PaymentAuthApiRequest(String appId, String apiKey, String merTradeNo, String payload, PaymentType paymentType, String extras, String sdkVer) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.merTradeNo = merTradeNo;
        this.payload = payload;
        this.paymentType = paymentType;
        this.extras = extras;
        this.sdkVer = sdkVer;
    }

    @Override
    public String getUrl() {
        // The sandbox flag is read on every call, so the URL follows whatever the setting is at
        // that moment rather than at construction.
        if (MytMoneySdkSettings.isSandboxModeEnabled()) {
            return "https://uatpay.wallet.example/Mt/paymentApimt/payment/payAuth";
        } else {
            return "https://pay.wallet.example/Mt/paymentApimt/payment/payAuth";
        }

    }

    @Override
    public HashMap<String, String> getBodyMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("merTradeNo", merTradeNo);
        // Maps the enum to the wire codes "S", "R" or "SR". Any other value adds no paymentType
        // entry at all. A null paymentType makes this switch throw NullPointerException.
        switch (paymentType) {
            case SINGLE_PAYMENT:
                map.put("paymentType", "S");
                break;
            case RECURRENT_PAYMENT:
                map.put("paymentType", "R");
                break;
            case SINGLE_AND_RECURRENT_PAYMENT:
                map.put("paymentType", "SR");
                break;
            default:
                break;
        }
        map.put("payload", payload);
        map.put("extras", extras);
        map.put("sdkVer", sdkVer);
        map.put("os", Constants.OS);
        map.put("osVer", Constants.getOSVersion());
        // The timestamp is taken on each call, so two calls to getBodyMap produce different
        // timestamps and therefore different signs.
        map.put("timestamp", TimeFormatUtils.getCurrentTimestamp());
        Log.i(TAG, "map-" + map);
        // The sign is computed over every entry added above, before "sign" itself exists in the
        // map. Any field put after this line would travel outside the signature.
        map.put("sign", getAuthPaymentSign(map));
        Log.i(TAG, "requestMap -" + map);
        return map;
    }

    /**
     * Returns the HMAC-SHA512 signature of the whole map keyed by apiKey. If generateSignature
     * throws, the result stays null and that null becomes the "sign" value.
     */
    private String getAuthPaymentSign(HashMap<String, String> requestMap) {
        SignGenerator signGenerator = new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, apiKey);
        String authPaymentSign = null;
        try {
            authPaymentSign = signGenerator.generateSignature(requestMap);
        } catch (Exception e) {
        }
        return authPaymentSign;
    }

    public String getApiKey() {
        return apiKey;
    }


}

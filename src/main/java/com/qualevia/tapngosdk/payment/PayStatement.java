/*
 * Holds the fields that every payment kind shares and runs the payAuth round trip. Subclasses
 * supply getPayload and add their own checks after validatePayState. authPayment posts the
 * request, turns either the reply or the network failure into a PaymentAuthResponse, and
 * onAuthResponse hands that response to the listener as a success or a failure.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;
import android.text.TextUtils;

import com.qualevia.tapngosdk.api.request.PaymentAuthApiRequest;
import com.qualevia.tapngosdk.api.response.PaymentAuthResponse;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.utils.Logger;
import com.qualevia.tapngosdk.utils.TimeFormatUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * What every payment kind shares: the base checks and the payAuth call, whose reply is handed to
 * the listener on OkHttp's thread.
 */
public abstract class PayStatement {
    /**
     * The limit is counted with String.length, so it is in UTF-16 chars, not bytes.
     */
    private static final int MAX_TEXT_LENGTH = 256;

    protected String appId;
    protected String merTradeNo;
    protected String publicKey;
    protected String apiKey;
    protected PaymentType paymentType;
    protected String remark;
    protected String extras;

    public PayStatement(String appId, String merTradeNo, String publicKey, String apiKey, PaymentType paymentType, String remark, String extras) {
        this.appId = appId;
        this.merTradeNo = merTradeNo;
        this.publicKey = publicKey;
        this.apiKey = apiKey;
        this.paymentType = paymentType;
        this.remark = remark;
        this.extras = extras;
    }

    public abstract String getPayload();

    /**
     * The checks run in a fixed order and the first failure wins. For example, an empty appId
     * together with an empty apiKey gives INVALID_APP_ID. TextUtils.isEmpty treats null and ""
     * alike.
     */
    protected PayStateValidationResult validatePayState() {
        if (TextUtils.isEmpty(appId)) {
            return PayStateValidationResult.INVALID_APP_ID;
        }
        if (TextUtils.isEmpty(apiKey)) {
            return PayStateValidationResult.INVALID_API_KEY;
        }
        if (TextUtils.isEmpty(publicKey)) {
            return PayStateValidationResult.INVALID_PUBLIC_KEY;
        }
        if (TextUtils.isEmpty(merTradeNo)) {
            return PayStateValidationResult.INVALID_MERTRADE_NO;
        }
        if (paymentType == null) {
            return PayStateValidationResult.INVALID_PAYMENT_TYPE;
        }
        // remark and extras are optional, but at most 256 characters.
        if (remark != null && remark.length() > MAX_TEXT_LENGTH) {
            return PayStateValidationResult.INVALID_REMARK;
        }
        if (extras != null && extras.length() > MAX_TEXT_LENGTH) {
            return PayStateValidationResult.INVALID_EXTRA;
        }
        return PayStateValidationResult.VALID;
    }

    public void authPayment(final IAuthPaymentListener listener, final Context context) {
        // The payload is built at call time from the current field values. The apiKey goes both to
        // the request and, below, to the reply parser.
        PaymentAuthApiRequest request = new PaymentAuthApiRequest(appId, apiKey, merTradeNo, getPayload(), paymentType, extras, Constants.getSDKVersion());
        request.send(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure when no HTTP reply arrived, for example on a lost
                // connection, a cancel or a timeout. Each of these starts from the generic fail
                // response, and only a socket timeout gets its own code.
                Logger.d("payAuth call failed: " + e);
                PaymentAuthResponse response = PaymentAuthResponse.getFailResponse(context);
                if (e instanceof SocketTimeoutException) {
                    response.resultCode = Constants.API_ERRORCODE_TIMEOUT;
                }
                onAuthResponse(listener, response);
            }

            @Override
            public void onResponse(Call call, Response reply) throws IOException {
                PaymentAuthResponse response;
                try {
                    response = PaymentAuthResponse.getSuccessResponse(reply.body().string(), apiKey, context);
                } finally {
                    // Closing in finally releases the reply's connection even if reading the body
                    // throws.
                    reply.close();
                }
                onAuthResponse(listener, response);
            }
        });
    }

    private void onAuthResponse(IAuthPaymentListener listener, PaymentAuthResponse response) {
        // "0" is the only success code; any other value, null included, goes to authPaymentFail.
        // On success the three recurrence arguments are always null here.
        if ("0".equals(response.resultCode)) {
            listener.authPaymentSuccess(null, null, null, response.paymentInfoId, response.appId, response.merTradeNo);
        } else {
            // The failure carries this statement's own merTradeNo rather than the reply's, so it
            // is set even when the reply could not be read. The timestamp is the moment of
            // reporting.
            listener.authPaymentFail(response.resultCode, response.messageEn, TimeFormatUtils.getCurrentTimestamp(), merTradeNo);
        }
    }
}

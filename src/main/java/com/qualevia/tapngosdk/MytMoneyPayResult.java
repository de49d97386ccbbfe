/*
 * Holds the outcome of a payment: result code, recurrent token, merchant and platform trade
 * numbers, trade status, message and signature. The values come either from the extras of a
 * returned Intent or from a result code set directly for outcomes produced locally. The Intent
 * constructor first requires a non-empty "sign" extra. Without one, it records result code SS300
 * with its looked-up message and reads nothing else. Otherwise it copies each non-empty extra into
 * its field and maps the status text onto TradeStatus. Fields are then read only through the
 * getters.
 */
package com.qualevia.tapngosdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.qualevia.tapngosdk.constants.PaymentResultMessage;
import com.qualevia.tapngosdk.elements.TradeStatus;
import com.qualevia.tapngosdk.security.SignGenerator;

import java.util.HashMap;

public class MytMoneyPayResult {
    private final String TAG = "@MytMoneyPayResult";
    String resultCode;
    String recurrentToken;
    String merTradeNo;
    String tradeNo;
    TradeStatus tradeStatus;
    String message;
    String sign;

    /**
     * A null intent leaves every field null, including tradeStatus.
     */
    public MytMoneyPayResult(Intent intent, Context context){
        if (intent != null) {
            boolean isResultValid = isResultValid(intent);
            if (!isResultValid) {
                // Returning early leaves the trade numbers and tradeStatus null, so a non-null
                // tradeStatus cannot be assumed.
                resultCode = "SS300";
                message = PaymentResultMessage.getMessage(resultCode, context);
                return;
            }
            String tmpResultCode = intent.getStringExtra("resultCode");
            String tmpRecurrentToken = intent.getStringExtra("recurrentToken");
            String tmpMerTradeNo = intent.getStringExtra("merTradeNo");
            String tmpTradeNo = intent.getStringExtra("tradeNo");
            String tmpTradeStatus = intent.getStringExtra("tradeStatus");
            String tmpMessage = intent.getStringExtra("msg");
            String tmpSign = intent.getStringExtra("sign");

            Log.i(TAG, ""+tmpMessage);

            // Missing or empty extras leave the field null rather than storing an empty string,
            // e.g. resultCode="" leaves resultCode null.
            if (!TextUtils.isEmpty(tmpResultCode)) {
                this.resultCode = tmpResultCode;
            }
            if (!TextUtils.isEmpty(tmpRecurrentToken)) {
                this.recurrentToken = tmpRecurrentToken;
            }
            if (!TextUtils.isEmpty(tmpMerTradeNo)) {
                this.merTradeNo = tmpMerTradeNo;
            }
            if (!TextUtils.isEmpty(tmpTradeNo)) {
                this.tradeNo = tmpTradeNo;
            }
            // Unlike the other fields, a missing status still becomes UNKNOWN, so once the sign
            // check passes tradeStatus is never null.
            if (!TextUtils.isEmpty(tmpTradeStatus)) {
                this.tradeStatus = getTradeStatusFromStr(tmpTradeStatus);
            } else {
                this.tradeStatus = TradeStatus.UNKNOWN;
            }
            // The "msg" extra is used as-is. No message is looked up from resultCode here, so an
            // absent msg leaves message null.
            if (!TextUtils.isEmpty(tmpMessage)) {
                this.message = tmpMessage;
            }
            if (!TextUtils.isEmpty(tmpSign)) {
                this.sign = tmpSign;
            }
        }
    }

    /**
     * Builds a result with no trade data, with the message looked up from the code through
     * PaymentResultMessage.
     */
    public MytMoneyPayResult(String resultCodeStr, Context context){
        resultCode = resultCodeStr;
        message = PaymentResultMessage.getMessage(resultCodeStr, context);
    }

    public MytMoneyPayResult(String resultCodeStr, String merTradeNo, Context context){
        resultCode = resultCodeStr;
        this.merTradeNo = merTradeNo;
        message = PaymentResultMessage.getMessage(resultCodeStr, context);
    }

    /**
     * Takes the caller's text as the message instead of looking it up, so no Context is needed.
     */
    public MytMoneyPayResult(String  resultCodeStr, String merTradeNo, String txtMsg){
        resultCode = resultCodeStr;
        this.merTradeNo = merTradeNo;
        message = txtMsg;
    }


    public String getResultCode(){
        return resultCode;
    }

    public String getRecurrentToken() {
        return recurrentToken;
    }

    public String getMerTradeNo() {
        return merTradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public TradeStatus getTradeStatus() {
        return tradeStatus;
    }

    public String getSign() {
        return sign;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Matching is exact and case-sensitive, so any other text, e.g. "trade_finished", maps to
     * UNKNOWN.
     */
    private TradeStatus getTradeStatusFromStr(String txtStr) {
        if (txtStr.equals("TRADE_FINISHED")) {
            return TradeStatus.TRADE_FINISHED;
        } else if (txtStr.equals("TRADE_CLOSED")) {
            return TradeStatus.TRADE_CLOSED;
        } else if (txtStr.equals("WAIT_TO_PAY")) {
            return TradeStatus.WAIT_TO_PAY;
        }
        return TradeStatus.UNKNOWN;
    }


    // Only checks that a signature is present; it is not verified here.
    private boolean isResultValid(Intent intent) {
        String currentSign = intent.getStringExtra("sign");
        Log.i("sign value-", ""+currentSign);
        if (TextUtils.isEmpty(currentSign))
            return false;
        return true;
    }

    /**
     * Collects five extras into a map keyed by their extra names and puts an empty string for any
     * that is missing, so all five keys are always present.
     */
    private HashMap<String,String> getMapFromIntent(Intent intent) {
        String appId = intent.getStringExtra("appId") ;
        String merTradeNo = intent.getStringExtra("merTradeNo");
        String paymentInfoId = intent.getStringExtra("paymentInfoId");
        String sdkVer = intent.getStringExtra("sdkVer");
        String payInitiator = intent.getStringExtra("payInitiator");
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("appId", appId == null ? "" : appId);
        map.put("merTradeNo", merTradeNo == null ? "" : merTradeNo);
        map.put("paymentInfoId", paymentInfoId == null ? "" : paymentInfoId);
        map.put("sdkVer", sdkVer == null ? "" : sdkVer);
        map.put("payInitiator", payInitiator == null ? "" : payInitiator);
        return map;
    }

    /**
     * Recomputes a SHA-256 signature over the map and compares it with currentSign. Any exception
     * during generation or comparison yields false.
     */
    private boolean isSignCorrect(String currentSign, HashMap<String,String> map) {
        SignGenerator generator = new SignGenerator(SignGenerator.HashType.HashTypeSHA256, null);
        Boolean flag;
        try {
            flag = currentSign.equals(generator.generateSignature(map));
        }  catch (Exception e) {
            flag = false;
        }
        return flag;
    }


}

package com.qualevia.tapngosdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.constants.PaymentResultMessage;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.exception.DoPaymentException;
import com.qualevia.tapngosdk.listener.IPaymentAuthFailListener;
import com.qualevia.tapngosdk.payment.IAuthPaymentListener;
import com.qualevia.tapngosdk.payment.IPayStatement;
import com.qualevia.tapngosdk.payment.RecurrentPayStatement;
import com.qualevia.tapngosdk.payment.SingleAndRecurrentPayStatement;
import com.qualevia.tapngosdk.payment.SinglePayStatement;
import com.qualevia.tapngosdk.security.SignGenerator;
import com.qualevia.tapngosdk.service.CheckStatusService;
import com.qualevia.tapngosdk.utils.Logger;

import java.util.HashMap;
import java.util.List;

public class MytMoneyPayment {
    private final String TAG = "@MytMoneyPayment";

    private String appId;
    private String apiKey;
    private String publicKey;

    private IPayStatement payStatement;


    public MytMoneyPayment(String appId, String apiKey, String publicKey) {
        this.appId = appId;
        this.apiKey = apiKey;
        this.publicKey = publicKey;
    }

    /**
     * Use this method to set single payment, this method is for one time payment.
     * @param merTradeNo Trade Number.
     * @param totalPrice Price.
     * @param currency Transaction currency.
     * @param remark Remark.
     * @param notifyUrl Notify URL.
     */
    public void setSinglePayment(String merTradeNo, double totalPrice, String currency, String remark, String notifyUrl) {
        Logger.d(String.format("setSinglePayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s", merTradeNo, totalPrice, currency, remark, notifyUrl));
        payStatement = new SinglePayStatement(appId, merTradeNo, publicKey, apiKey, PaymentType.SINGLE_PAYMENT, remark, null, totalPrice, currency, notifyUrl);
    }

    /**
     * Use this method to set recurrent payment.
     * @param merTradeNo Trade Number.
     * @param currency Transaction currency.
     * @param remark Remark.
     */
    public void setRecurrentPayment(String merTradeNo, String currency, String remark) {
        Logger.d(String.format("setRecurrentPayment, merTradeNo:%s, currency:%s, remark:%s", merTradeNo, currency, remark));
        payStatement = new RecurrentPayStatement(appId, merTradeNo, publicKey, apiKey, PaymentType.RECURRENT_PAYMENT, remark, null, currency);
    }

    /**
     * Use this method to set single and recurrent payment.
     * @param merTradeNo Trade Number.
     * @param totalPrice Price.
     * @param currency Transaction currency.
     * @param remark Remark.
     * @param notifyUrl Notify URL.
     */
    public void setSingleAndRecurrentPayment(String merTradeNo, double totalPrice, String currency, String remark, String notifyUrl) {
        Logger.d(String.format("setSingleAndRecurrentPayment, merTradeNo:%s, totalPrice:%s, currency:%s, remark:%s, notifyUrl:%s", merTradeNo, totalPrice, currency, remark, notifyUrl));
        payStatement = new SingleAndRecurrentPayStatement(appId, merTradeNo, publicKey, apiKey, PaymentType.SINGLE_AND_RECURRENT_PAYMENT, remark, null, totalPrice, currency, notifyUrl);
    }

    /**
     * Call this method to start payment, this API call will call Auth API to get payment info id for further usage.
     * @param activity upper activity reference
     * @param paymentAuthFailListener listener for auth payment failure
     * @param merchantDetailListener result listener for call of Mytmoney merchant
     * @throws DoPaymentException that will be listed as follow:
     * @throws DoPaymentException("Cannot find Wallet on this device, or the installed Wallet do not support this SDK version")
     * @throws DoPaymentException("You should payment for MytMoneyPayment Object before call doPayment")
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_APP_ID)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_API_KEY)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_PUBLIC_KEY)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_MERTRADE_NO)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_PAYMENT_TYPE)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_EXTRA)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_REMARK)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_TOTAL_PRICE)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_CURRENCY)
     * @throws DoPaymentException("PayStatement info not valid", PayStateValidationResult is INVALID_NOTIFYURL)
     */
    public void doPayment(Activity activity, IPaymentAuthFailListener paymentAuthFailListener,
                          MytMoneyPaymentActivity.MerchantDetailListener merchantDetailListener) throws DoPaymentException {
        if (!isWalletAvailable(activity)) {
            throw new DoPaymentException("Cannot find Wallet on this device, or the installed Wallet do not support this SDK version");
        }

        if (payStatement == null) {
            throw new DoPaymentException("You should payment for MytMoneyPayment Object before call doPayment");
        } else {
            PayStateValidationResult result = payStatement.validPayState();
            if (result != PayStateValidationResult.VALID) {
                throw new DoPaymentException("PayStatement info not valid",result);
            }
        }

        callAuthPaymentAPI(activity, paymentAuthFailListener, merchantDetailListener);
    }

    private void callAuthPaymentAPI(final Activity activity, final IPaymentAuthFailListener paymentAuthFailListener,
                                    MytMoneyPaymentActivity.MerchantDetailListener merchantDetailListener) {
        payStatement.authPayment(new IAuthPaymentListener() {
            //AuthPaymentSuccessResponse
            @Override
            public void authPaymentSuccess(String recurrentType, String recurrentPeriod, String
                    totalRecurrentCount, String paymentInfoId, String appId, String merchantTradeNo) {
                // Start Service for checking payment status
                CheckStatusService.startServiceForStatusCheck(activity, merchantTradeNo);
                merchantDetailListener.onReceiveMerchantTradeNo(merchantTradeNo);

                sendPaymentIntent(activity, appId, merchantTradeNo, paymentInfoId);
            }

            //AuthPaymentFailResponse
            @Override
            public void authPaymentFail(String errorResultcode, String errorMessage, String
                    timestamp, String merchantTradeNo) {
                String resultCode;
                String resultMsg;
                if (errorResultcode.equals(Constants.PAYMENT_AUTH_API_ERRORCODE_TIME_NOT_ALLOW)) {
                    resultCode = "SM103";
                    resultMsg = PaymentResultMessage.getMessage("SM103", activity);
                } else if (errorResultcode.equals(Constants.API_ERRORCODE_SIGNATURE)) {
                    resultCode = "SM102";
                    resultMsg = PaymentResultMessage.getMessage("SM102", activity);
                } else if (errorResultcode.equals(Constants.API_ERRORCODE_TIMEOUT)) {
                    resultCode = "SM100";
                    resultMsg = PaymentResultMessage.getMessage("SM100", activity);
                } else if (errorResultcode.equals(Constants.API_ERRORCODE_UNKNOWN)) {
                    resultCode = "SM999";
                    resultMsg = PaymentResultMessage.getMessage("SM999", activity);
                } else {
                    resultCode = "SM101";
                    resultMsg = PaymentResultMessage.getMessage("SM101", activity);
                }
                paymentAuthFailListener.onReceivePaymentAuthFail(resultCode, resultMsg, merchantTradeNo);
            }
        }, activity);
    }

    /**
     * Send payment Intent to Mytmoney wallet for payment
     */
    private void sendPaymentIntent(final Activity activity, String appId, String merchantTradeNo, String paymentInfoId) throws ActivityNotFoundException {
        // Check if the wallet app process is running
        final boolean isInBackground = isAppRunningBackground(activity);

        try {
            activity.startActivityForResult(getPaymentIntent(appId, merchantTradeNo, paymentInfoId, activity.getBaseContext(), isInBackground), 100);
        } catch (ActivityNotFoundException ex) {
            Logger.d("Send payment intent fail");
        }
    }

    /**
     * Get payment Intent to Mytmoney wallet for payment
     */
    private Intent getPaymentIntent (String appId, String merchantTradeNo, String paymentInfoId, Context context, boolean isInBackground) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // build intent to open wallet
            intent = new Intent(Constants.PAYMENT_INTENT_ACTION);
            intent.setClassName(Constants.WALLET_PACKAGE_NAME, Constants.WALLET_AUTH_CLASS_NAME);
            intent.putExtra("appId", appId);
            intent.putExtra("merTradeNo", merchantTradeNo);
            intent.putExtra("paymentInfoId", paymentInfoId);
            intent.putExtra("sdkVer", Constants.getSDKVersion());
            intent.putExtra("payInitiator", Constants.PAY_INITIATOR);
            intent.putExtra("sign", getPaymentIntentSign(merchantTradeNo, paymentInfoId, Constants.getSDKVersion()));
            intent.putExtra("isInBackground", isInBackground);
        } else {
            // build intent to open wallet
            intent = new Intent();

            intent.setClassName(Constants.WALLET_PACKAGE_NAME, Constants.WALLET_AUTH_CLASS_NAME);
            intent.setAction(Constants.PAYMENT_INTENT_ACTION);
            intent.putExtra("appId", appId);
            intent.putExtra("merTradeNo", merchantTradeNo);
            intent.putExtra("paymentInfoId", paymentInfoId);
            intent.putExtra("sdkVer", Constants.getSDKVersion());
            intent.putExtra("payInitiator", Constants.PAY_INITIATOR);
            intent.putExtra("sign", getPaymentIntentSign(merchantTradeNo, paymentInfoId, Constants.getSDKVersion()));
            intent.putExtra("isInBackground", isInBackground);

            // Set the type on the intent
            intent.setType("text/plain");
        }

        return intent;

    }

    /**
     * Check if Mytmoney Wallet available in Device
     */
    private boolean isWalletAvailable(Activity context){
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();

        intent.setClassName(Constants.WALLET_PACKAGE_NAME, Constants.WALLET_AUTH_CLASS_NAME);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Logger.d("Check wallet available:" + (list.size() > 0));
        return list.size() > 0;
    }

    /**
     * Get Signature
     */
    private String getPaymentIntentSign (String merTradeNo, String paymentInfoId, String sdkVer) {
        SignGenerator generator = new SignGenerator(SignGenerator.HashType.HashTypeSHA256, null);
        HashMap<String,String> requestParams = new HashMap<String,String>();
        requestParams.put("appId", appId);
        requestParams.put("merTradeNo", merTradeNo);
        requestParams.put("paymentInfoId", paymentInfoId);
        requestParams.put("sdkVer", sdkVer);
        requestParams.put("payInitiator", Constants.PAY_INITIATOR);
        try {
            return generator.generateSignature(requestParams);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Check if Mytmoney App process is running
     */
    private Boolean isAppRunningBackground (Activity context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            for (int i = 0; i < runningAppProcesses.size(); i++) {
                ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(i);
                if (processInfo.processName.equals(Constants.WALLET_PACKAGE_NAME)) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

}

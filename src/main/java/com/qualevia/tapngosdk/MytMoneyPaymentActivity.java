/*
 * Runs a wallet payment from an activity that merchant screens extend, and reports each outcome
 * through the two abstract hooks. doPayment passes this activity to MytMoneyPayment, and any setup
 * exception there is turned into an SS result code. After auth succeeds, the wallet is launched
 * for request code 100, and its answer comes back through onActivityResult or onNewIntent. If the
 * wallet returns without RESULT_OK and the static MessageHandler has set retryStatusCall through
 * updateStatus, the activity asks the payment-status endpoint on a worker thread and posts the
 * answer to the main looper. The trade number captured after auth success is the key for that
 * status query.
 */
package com.qualevia.tapngosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PayStateValidationResult;
import com.qualevia.tapngosdk.exception.DoPaymentException;
import com.qualevia.tapngosdk.listener.IPaymentAuthFailListener;
import com.qualevia.tapngosdk.service.CheckStatusService;
import com.qualevia.tapngosdk.utils.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MytMoneyPaymentActivity extends Activity {
    private final String TAG = "@MytMoneyPayment";

    /**
     * Set only by the MerchantDetailListener after auth succeeds. It stays null if auth never
     * succeeded, and callStatusApi then queries with that null.
     */
    private String merchantTradeNo;
    /**
     * Static so that code without a reference to this activity can send messages to it. Each
     * doPayment replaces it with a handler bound to the activity that called it.
     */
    public static Handler messageHandler;
    /**
     * Armed by updateStatus and cleared at the end of every onActivityResult, so one flag covers
     * only the next wallet return.
     */
    private Boolean retryStatusCall = false;

    /**
     * The auth callback is not guaranteed to run on the main thread, so runOnUiThread moves the
     * subclass's onPaymentFail call onto it.
     */
    private IPaymentAuthFailListener paymentAuthFailListener = new IPaymentAuthFailListener() {
        @Override
        public void onReceivePaymentAuthFail(String resultCode, String resultMsg, String merchantTradeNo) {
            final MytMoneyPayResult payResult = new MytMoneyPayResult(resultCode, merchantTradeNo, resultMsg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("onPaymentFail, result code:" + payResult.resultCode);
                    onPaymentFail(payResult);
                }
            });
        }
    };

    protected abstract void onPaymentSuccess(MytMoneyPayResult result);
    protected abstract void onPaymentFail(MytMoneyPayResult result);

    /**
     * call doPayment() after the MytMoneyPayment object payment
     * @param payment is the MytMoneyPayment object
     */
    protected void doPayment(MytMoneyPayment payment) {
        Logger.d("doPayment, SandboxMode:" + MytMoneySdkSettings.isSandboxModeEnabled());
        // The no-argument Handler constructor binds to the calling thread's Looper, so doPayment
        // must be called from a thread that has one, normally the main thread.
        messageHandler = new MessageHandler(this);
        try {
            payment.doPayment(this, paymentAuthFailListener, new MerchantDetailListener() {
                @Override
                public void onReceiveMerchantTradeNo(String merchantTradeNo) {
                    MytMoneyPaymentActivity.this.merchantTradeNo = merchantTradeNo;
                }
            });
        } catch (DoPaymentException e) {
            Logger.d("MytMoneyPaymentActivity, doPayment error:" + e.getMessage());
            //init error
            MytMoneyPayResult payResult;
            // Matching relies on exact equality with the message texts thrown by
            // MytMoneyPayment.doPayment. Any change to either text drops the case into SS999.
            if (e.getMessage().equals("You should payment for MytMoneyPayment Object before call doPayment")) {
                payResult = new MytMoneyPayResult("SS500", MytMoneyPaymentActivity.this);
            } else if (e.getMessage().equals("Cannot find Wallet on this device, or the installed Wallet do not support this SDK version")) {
                payResult = new MytMoneyPayResult("SS200", MytMoneyPaymentActivity.this);
            } else if (e.getMessage().equals("PayStatement info not valid")) {
                // The exception carries the failing PayStateValidationResult. For example,
                // INVALID_TOTAL_PRICE becomes SS104.
                payResult = new MytMoneyPayResult(getPayStateInvalidResultCode(e.payStateValidationResult), MytMoneyPaymentActivity.this);
            } else {
                payResult = new MytMoneyPayResult("SS999", MytMoneyPaymentActivity.this);
            }
            Logger.d("onPaymentFail, result code:" + payResult.resultCode);
            onPaymentFail(payResult);
        }
    }

    /**
     * Mytmoney wallet will return the intent and handle it
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("Received onActivityResult");
        Log.i(TAG, retryStatusCall + "");

        super.onActivityResult(requestCode, resultCode, data);

        // The status-check service started at auth success is stopped for any returning request
        // code, before the code is checked.
        CheckStatusService.stopServiceForStatusCheck(this);

        // 100 is the request code that sendPaymentIntent passes to startActivityForResult.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Handle wallet result
                MytMoneyPayResult payResult = new MytMoneyPayResult(data, this);
                // Only the wallet result code "0" counts as success. A missing (null) code is
                // reported as a failure.
                if (payResult.resultCode != null && payResult.resultCode.equals("0")) {
                    Log.i("onPaymentSuccess", "result code:" + payResult.resultCode);
                    onPaymentSuccess(payResult);
                } else {
                    Log.i("onPaymentFail", "result code:" + payResult.resultCode);
                    onPaymentFail(payResult);
                }
            } else {
                // Handle error
                MytMoneyPayResult payResult = new MytMoneyPayResult("SA998", this);

                // Instead of reporting SA998 at once, a cancelled or failed return asks the server
                // for the real status when a message has armed the retry. In that case the SA998
                // result built above goes unused.
                if (retryStatusCall) {
                    // call payment status api
                    callStatusApi(merchantTradeNo);
                } else {
                    // Handle not retry call status cases
                    Logger.d("onPaymentFail, result code:" + payResult.resultCode);
                    onPaymentFail(payResult);
                }
            }
        }

        // Reset after every return, so a stale flag cannot trigger a status call for a later
        // payment.
        retryStatusCall = false;
    }

    // update status cross class
    public void updateStatus (boolean needCallStatus) {
        Log.i(TAG, "updateStatus " + needCallStatus);
        retryStatusCall = needCallStatus;
    }

    /**
     * get pay state result code
     */
    private String getPayStateInvalidResultCode(PayStateValidationResult result) {
        // Maps each validation failure to its SS code. VALID never reaches here from doPayment,
        // because only non-VALID results are thrown, so it shares the SS999 fallback.
        switch (result) {
            case INVALID_APP_ID: return "SS100";
            case INVALID_API_KEY: return "SS101";
            case INVALID_PUBLIC_KEY: return "SS102";
            case INVALID_MERTRADE_NO: return "SS103";
            case INVALID_PAYMENT_TYPE: return "SS107";
            case INVALID_EXTRA: return "SS108";
            case INVALID_REMARK: return "SS106";
            case INVALID_TOTAL_PRICE: return "SS104";
            case INVALID_CURRENCY: return "SS105";
            case INVALID_NOTIFYURL: return "SS109";
            case VALID:
            default:
                return "SS999";
        }
    }

    /**
     * Handles a new intent delivered to this activity
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // Intents that carry no extras are ignored, and no hook is called.
        if (bundle == null) {
            return;
        }
        String result = bundle.getString("RESULT");
        // Bundle.getInt returns 0 when STATUS is absent, so a missing status is reported through
        // onPaymentFail.
        int isSuccess = bundle.getInt("STATUS");

        Intent resultIntent = new Intent();
        resultIntent.getStringExtra("resultCode");
        resultIntent.getStringExtra("recurrentToken");
        resultIntent.getStringExtra("merTradeNo");
        resultIntent.getStringExtra("tradeNo");
        resultIntent.getStringExtra("tradeStatus");
        resultIntent.getStringExtra("msg");
        // The result is built from the incoming intent's own extras.
        MytMoneyPayResult pay = new MytMoneyPayResult(intent, this);
        if (isSuccess == 1) {
            onPaymentSuccess(pay);
        } else {
            onPaymentFail(pay);
        }
    }

    /**
     * One worker thread is created per call. Calling shutdown after submitting the task lets that
     * task finish and then ends the thread. The main-looper handler carries results back to the UI
     * thread.
     */
    private void callStatusApi (String mTradeNo) {

        // Execute status api call
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            performStatusApiCall(handler, mTradeNo);
        });
        executor.shutdown();
    }

    /**
     * enqueue runs the request on OkHttp's own threads, so the worker thread returns immediately
     * and the callbacks post their results through the handler.
     */
    private void performStatusApiCall (Handler handler, String mTradeNo) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.getPaymentBaseUrl() + "v1/paymentgateway/payment-status?" +
                        "merchantTradeNo=" + mTradeNo)
                .build();

        final Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // A network failure is reported as SA998 on the main thread.
                handler.post(() -> onPaymentFail(new MytMoneyPayResult("SA998", MytMoneyPaymentActivity.this)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {

                }

                Intent result = new Intent();
                try {
                    // The body is parsed whatever the HTTP status. A non-JSON body, or any missing
                    // key among the eight read below or sign, makes getString or the JSONObject
                    // constructor throw JSONException, and the result becomes SA998.
                    String resultStr = response.body().string();
                    // Process result JSON response
                    JSONObject jsonObj = new JSONObject(resultStr);

                    String amount = jsonObj.getString("amount");
                    String resultMerTradeNo = jsonObj.getString("merTradeNo");
                    String msg = jsonObj.getString("msg");
                    String resultCode = jsonObj.getString("resultCode");
                    String tradeNo = jsonObj.getString("tradeNo");
                    String tradeStatus = jsonObj.getString("tradeStatus");
                    String timestamp = jsonObj.getString("timestamp");
                    String customerWalletBalance = jsonObj.getString("customerWalletBalance");

                    // The fields are packed under the same extra names the wallet result uses, so
                    // the Intent-based MytMoneyPayResult constructor can build the result exactly
                    // as it does for a wallet reply.
                    result.putExtra("resultCode", resultCode);
                    result.putExtra("merTradeNo", resultMerTradeNo);
                    result.putExtra("tradeNo", tradeNo);
                    result.putExtra("tradeStatus", tradeStatus);
                    result.putExtra("msg", msg);
                    result.putExtra("sign", jsonObj.getString("sign"));
                    MytMoneyPayResult pay = new MytMoneyPayResult(result, MytMoneyPaymentActivity.this);
                    // The success rule is the same as for the wallet path: only "0" calls
                    // onPaymentSuccess.
                    if (resultCode.equals("0")) {
                        handler.post(() -> onPaymentSuccess(pay));
                    } else {
                        handler.post(() -> onPaymentFail(pay));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    MytMoneyPayResult resultFail = new MytMoneyPayResult("SA998", MytMoneyPaymentActivity.this);
                    handler.post(() -> onPaymentFail(resultFail));
                }
            }
        });
    }

    /**
     * Sets the retry flag from arg1: 1 arms the status call on the next wallet return, and any
     * other value disarms it. The context must be a MytMoneyPaymentActivity, or the cast throws
     * ClassCastException.
     */
    public static class MessageHandler extends Handler {
        Context context;

        public MessageHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int status = msg.arg1;
            ((MytMoneyPaymentActivity) context).updateStatus(status == 1);
            Bundle bn = msg.getData();
            String result = bn.getString("RESULT");

            Intent resultIntent = new Intent();
            resultIntent.getStringExtra("resultCode");
            resultIntent.getStringExtra("recurrentToken");
            resultIntent.getStringExtra("merTradeNo");
            resultIntent.getStringExtra("tradeNo");
            resultIntent.getStringExtra("tradeStatus");
            resultIntent.getStringExtra("msg");
            MytMoneyPayResult pay = new MytMoneyPayResult(resultIntent, context);
        }
    }

    /**
     * MytMoneyPayment calls this after auth succeeds and before launching the wallet, which is how
     * this activity learns the trade number.
     */
    interface MerchantDetailListener {
        void onReceiveMerchantTradeNo(String merchantTradeNo);
    }
}

/*
 * Watches the wallet's process while a payment is handed to it. Each start schedules checkWallet
 * on the main looper one second later. Each run either reschedules itself, while a process named
 * after the wallet package is listed, or sends a message to the payment activity's static handler
 * and stops the service. A repeated start resets the timer, and destroying the service drops any
 * pending check.
 */
package com.qualevia.tapngosdk.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.qualevia.tapngosdk.MytMoneyPaymentActivity;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.utils.Logger;

import java.util.List;

/**
 * Runs while the wallet handles a payment. Once a second it looks for the wallet's process; when
 * that is gone it tells MytMoneyPaymentActivity.messageHandler (arg1 = 1), so that a cancelled
 * result asks the payment-status API, and stops itself.
 */
public class CheckStatusService extends Service {
    private static final String EXTRA_MER_TRADE_NO = "merTradeNo";
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    /**
     * Checks run on the main thread, the same thread as onStartCommand and onDestroy, so removing
     * callbacks there cannot overlap a running check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkWallet = new Runnable() {
        @Override
        public void run() {
            if (isWalletRunning()) {
                handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
                return;
            }
            Logger.d("Wallet process is gone");
            // Only arg1 is set; what and obj keep their defaults.
            Message message = Message.obtain(MytMoneyPaymentActivity.messageHandler);
            message.arg1 = 1;
            message.sendToTarget();
            // Stopping the service leads to onDestroy. No check is pending at that point, because
            // this run did not repost itself.
            stopSelf();
        }
    };

    public static void startServiceForStatusCheck(Context context, String merTradeNo) {
        context.startService(new Intent(context, CheckStatusService.class).putExtra(EXTRA_MER_TRADE_NO, merTradeNo));
    }

    public static void stopServiceForStatusCheck(Context context) {
        context.stopService(new Intent(context, CheckStatusService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check. Under START_NOT_STICKY the system does not
        // restart the service with a null intent after its process is killed.
        Logger.d("Status check for merTradeNo:" + intent.getStringExtra(EXTRA_MER_TRADE_NO));
        // Removing any pending check first keeps exactly one check pending when the service is
        // started again, for example for a second payment.
        handler.removeCallbacks(checkWallet);
        handler.postDelayed(checkWallet, CHECK_INTERVAL_MILLIS);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkWallet);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isWalletRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, and that counts as the wallet not running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (Constants.WALLET_PACKAGE_NAME.equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}

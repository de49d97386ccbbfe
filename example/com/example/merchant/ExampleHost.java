package com.example.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qualevia.tapngosdk.MytMoneyPayResult;
import com.qualevia.tapngosdk.MytMoneySdkSettings;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.service.CheckStatusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import standin.PaymentGateway;
import standin.Wallet;

/**
 * Runs the example merchant activity under Robolectric against the gateway and wallet stand-ins,
 * doing only the host's part: registering the wallet package, starting the service that Android
 * would start, handing the wallet intent to the wallet stand-in and its result back. Inputs are
 * -D properties: kind (single, recurrent, both), merTradeNo, amount, currency, remark, notifyUrl,
 * sandbox (true, false), balance and cancel (gone: the wallet's process ends before the cancel;
 * running: it is still running).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        MytMoneySdkSettings.setSandboxModeEnabled(Boolean.getBoolean("sandbox"));
        PaymentGateway gateway = new PaymentGateway();
        gateway.start();
        try {
            PaymentGateway.Merchant merchant = gateway.addMerchant("example-app");
            Intent input = input(merchant, System.getProperty("kind", "single"), System.getProperty("merTradeNo", "EX" + System.currentTimeMillis()),
                    Double.parseDouble(System.getProperty("amount", "100")), System.getProperty("currency", "MUR"))
                    .putExtra("remark", System.getProperty("remark")).putExtra("notifyUrl", System.getProperty("notifyUrl"));
            Wallet wallet = new Wallet(gateway, new BigDecimal(System.getProperty("balance", "1000")));
            pay(launch(input), wallet, System.getProperty("cancel", ""));
        } finally {
            gateway.stop();
        }
    }

    public static Intent input(PaymentGateway.Merchant merchant, String kind, String merTradeNo, double amount, String currency) {
        return new Intent().putExtra("appId", merchant.appId).putExtra("apiKey", merchant.apiKey).putExtra("publicKey", merchant.publicKey)
                .putExtra("kind", kind).putExtra("merTradeNo", merTradeNo).putExtra("amount", amount).putExtra("currency", currency);
    }

    public static ExampleMerchantActivity launch(Intent input) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(Constants.WALLET_PACKAGE_NAME, Constants.WALLET_AUTH_CLASS_NAME));
        return Robolectric.buildActivity(ExampleMerchantActivity.class, input).setup().get();
    }

    /** Waits for the payment's result, doing the host's part when the SDK hands over to the wallet. */
    public static MytMoneyPayResult pay(ExampleMerchantActivity activity, Wallet wallet, String cancel) {
        await(() -> result(activity) == null && shadowOf(activity).peekNextStartedActivityForResult() == null ? null : true);
        if (result(activity) == null) {
            Intent walletIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
            ServiceController<CheckStatusService> service = Robolectric.buildService(CheckStatusService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            setWalletRunning(activity, true);
            if (cancel.equals("gone")) {
                setWalletRunning(activity, false);
            }
            if (cancel.isEmpty()) {
                shadowOf(activity).receiveResult(walletIntent, Activity.RESULT_OK, wallet.pay(walletIntent));
            } else {
                shadowOf(activity).receiveResult(walletIntent, Activity.RESULT_CANCELED, null);
            }
            service.destroy();
        }
        return await(() -> result(activity));
    }

    private static MytMoneyPayResult result(ExampleMerchantActivity activity) {
        return !activity.successes.isEmpty() ? activity.successes.get(0) : activity.failures.isEmpty() ? null : activity.failures.get(0);
    }

    /** Sets whether the wallet's process runs, and lets the status check look once more. */
    public static void setWalletRunning(Context context, boolean running) {
        ActivityManager.RunningAppProcessInfo wallet = new ActivityManager.RunningAppProcessInfo(Constants.WALLET_PACKAGE_NAME, 2, null);
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(running ? List.of(wallet) : List.of());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static <T> T await(Supplier<T> condition) {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}

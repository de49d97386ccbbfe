/*
 * Holds shared constants for the SDK: an OS code, API error codes, endpoints, and the wallet
 * package, class and intent identifiers. It also has helpers that read the device OS version and
 * language and choose the wallet base URL from the sandbox setting.
 */
package com.qualevia.tapngosdk.constants;

import android.os.Build;

import com.qualevia.tapngosdk.MytMoneySdkSettings;

import java.util.Locale;

public class Constants {
    public static final String LOG_TAG = "testing";

    /**
     * API Related Constants
     */
    public static final String OS = "A";
    /**
     * PaymentAuthResponse uses this code for replies it cannot parse and for failed responses.
     */
    public static final String API_ERRORCODE_UNKNOWN = "API999";
    public static final String API_ERRORCODE_TIMEOUT = "API998";
    /**
     * PaymentAuthResponse sets this code when the reply's sign does not match the recomputed one.
     */
    public static final String API_ERRORCODE_SIGNATURE = "API997";
    public static final String PAYMENT_AUTH_API_PROD_URL = "https://gateway.wallet.example/paymentApimt/payment/payAuth";
    public static final String PAYMENT_AUTH_API_SANDBOX_URL = "https://uatgateway.wallet.example/paymentApimt/payment/payAuth";
    public static final String PAYMENT_AUTH_API_ERRORCODE_TIME_NOT_ALLOW = "461";

    /**
     * Wallet Related Constants
     */

    public static final String PAYMENT_BASE_URL = "https://app.wallet.example/mwallet/";
    public static final String WALLET_PACKAGE_NAME = "com.qualevia.mytmoney.mauritius";
    public static final String WALLET_AUTH_CLASS_NAME = "com.pccwmobile.tapandgo.activity.ptom.MerchantPaymentActivity";
    public static final String PAYMENT_INTENT_ACTION = "com.qualevia.action.TAP_N_GO_PAY";
    public static final String PAY_INITIATOR = "APP";


    /**
     * Other Constants
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        // Any Chinese locale, such as zh-TW or zh-CN, yields "zh". Every other language, for
        // example "fr", falls back to "en".
        if (Locale.getDefault().getLanguage().startsWith("zh")) {
            return "zh";
        } else {
            return "en";
        }
    }

    public static String getPaymentBaseUrl() {
        // Checked on each call, like the payment request URL, so switching sandbox mode takes
        // effect immediately.
        if (MytMoneySdkSettings.isSandboxModeEnabled()) {
            return "https://uatapp.wallet.example/mwallet/";
        } else {
            return PAYMENT_BASE_URL;
        }
    }

    /**
     * A fixed string, not read from the build.
     */
    public static String getSDKVersion() {
        return "1.0.0";
    }

}

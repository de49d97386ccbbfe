/*
 * Tests the payment SDK under Robolectric, mostly through the example merchant activity. Most
 * tests build an intent with ExampleHost.input, launch the activity, which runs doPayment inside
 * onCreate, and read the first recorded failure or success. The other tests call the building
 * blocks directly: the sandbox URL switch, payAuth reply parsing, result messages, signing,
 * payload encryption and amount formatting. Each test gets a fresh merchant with its own
 * credentials.
 */
package com.qualevia.tapngosdk;

import static com.example.merchant.ExampleHost.input;
import static com.example.merchant.ExampleHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.example.merchant.ExampleMerchantActivity;
import com.qualevia.tapngosdk.api.request.PaymentAuthApiRequest;
import com.qualevia.tapngosdk.api.response.PaymentAuthResponse;
import com.qualevia.tapngosdk.constants.Constants;
import com.qualevia.tapngosdk.elements.PaymentType;
import com.qualevia.tapngosdk.elements.TradeStatus;
import com.qualevia.tapngosdk.security.PayloadGenerator;
import com.qualevia.tapngosdk.security.SignGenerator;
import com.qualevia.tapngosdk.utils.NumberFormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.PaymentGateway;

@RunWith(RobolectricTestRunner.class)
public class PaymentChecksTest {
    private PaymentGateway.Merchant merchant;

    @Before
    public void createMerchant() throws Exception {
        // The gateway is never started here; it only creates the merchant's credentials and, in
        // one test, decrypts a payload.
        merchant = new PaymentGateway().addMerchant("app-1");
    }

    @Test
    public void sandboxSwitchMovesPayAuthAndPaymentStatus() {
        // The same request is asked for its URL before and after the switch, which shows that
        // getUrl reads the setting on each call rather than fixing it at construction.
        PaymentAuthApiRequest request = new PaymentAuthApiRequest("app-1", "key", "M-1", "p", PaymentType.SINGLE_PAYMENT, null, "1.0.0");
        assertEquals("https://pay.wallet.example/Mt/paymentApimt/payment/payAuth", request.getUrl());
        assertEquals("https://app.wallet.example/mwallet/", Constants.getPaymentBaseUrl());

        // The setting is static and shared by the whole test process, so it is reset in finally
        // even if an assertion fails.
        MytMoneySdkSettings.setSandboxModeEnabled(true);
        try {
            assertEquals("https://uatpay.wallet.example/Mt/paymentApimt/payment/payAuth", request.getUrl());
            assertEquals("https://uatapp.wallet.example/mwallet/", Constants.getPaymentBaseUrl());
        } finally {
            MytMoneySdkSettings.setSandboxModeEnabled(false);
        }
    }

    @Test
    public void noWalletInstalledGivesSS200() {
        // Unlike launch, this registers no activity for the wallet package, so the SDK finds no
        // wallet and fails with SS200.
        ExampleMerchantActivity activity = Robolectric.buildActivity(ExampleMerchantActivity.class, input(merchant, "single", "M-1", 10, "MUR")).setup().get();

        assertEquals("SS200", activity.failures.get(0).getResultCode());
    }

    @Test
    public void noPaymentSetGivesSS500() {
        // A null kind makes the activity set no payment before calling doPayment.
        assertEquals("SS500", launch(input(merchant, null, "M-1", 10, "MUR")).failures.get(0).getResultCode());
    }

    @Test
    public void eachInvalidFieldGivesItsCode() {
        // 257 characters is one past the 256-character limit on remark.
        String longText = "x".repeat(257);
        Map<String, Intent> cases = new HashMap<>();
        // Each case breaks exactly one field and keeps the rest valid, so the code seen belongs to
        // that field and not to an earlier check.
        cases.put("SS100", input(merchant, "single", "M-1", 10, "MUR").putExtra("appId", ""));
        cases.put("SS101", input(merchant, "single", "M-1", 10, "MUR").putExtra("apiKey", ""));
        cases.put("SS102", input(merchant, "single", "M-1", 10, "MUR").putExtra("publicKey", ""));
        cases.put("SS103", input(merchant, "both", "", 10, "MUR"));
        cases.put("SS104", input(merchant, "single", "M-1", -5, "MUR"));
        // A null currency with the recurrent kind reaches the currency check in
        // RecurrentPayStatement.
        cases.put("SS105", input(merchant, "recurrent", "M-1", 10, null));
        cases.put("SS106", input(merchant, "single", "M-1", 10, "MUR").putExtra("remark", longText));
        cases.put("SS109", input(merchant, "both", "M-1", 10, "MUR").putExtra("notifyUrl", longText));
        // HashMap order is arbitrary, but each case launches its own activity, so the order does
        // not matter.
        for (Map.Entry<String, Intent> entry : cases.entrySet()) {
            assertEquals(entry.getKey(), launch(entry.getValue()).failures.get(0).getResultCode());
        }
    }

    @Test
    public void walletResultReachesSuccessOrFail() {
        // A null kind gives an activity that has already failed with SS500. Clearing failures
        // leaves it holding only the results fed in below.
        ExampleMerchantActivity activity = launch(input(merchant, null, "M-1", 10, "MUR"));
        activity.failures.clear();
        Intent paid = new Intent().putExtra("resultCode", "0").putExtra("merTradeNo", "M-1").putExtra("tradeStatus", "TRADE_FINISHED").putExtra("sign", "s");

        // Four wallet replies are fed straight into the result handler with request code 100: a
        // paid reply, a failed one, one without a sign, and a cancel. The assertions expect one
        // success and three failures, in that order.
        activity.onActivityResult(100, Activity.RESULT_OK, paid);
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent(paid).putExtra("resultCode", "W402").putExtra("tradeStatus", "WAIT_TO_PAY"));
        // Removing the sign turns the same reply that succeeded above into SS300 with no
        // merTradeNo.
        paid.removeExtra("sign");
        activity.onActivityResult(100, Activity.RESULT_OK, paid);
        // A cancel that carries no data gives SA998.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);

        assertEquals("M-1", activity.successes.get(0).getMerTradeNo());
        assertEquals(TradeStatus.TRADE_FINISHED, activity.successes.get(0).getTradeStatus());
        assertEquals(1, activity.successes.size());
        assertEquals("W402", activity.failures.get(0).getResultCode());
        assertEquals(TradeStatus.WAIT_TO_PAY, activity.failures.get(0).getTradeStatus());
        assertEquals("SS300", activity.failures.get(1).getResultCode());
        assertNull(activity.failures.get(1).getMerTradeNo());
        assertEquals("SA998", activity.failures.get(2).getResultCode());
    }

    @Test
    public void payAuthReplyWithoutContentIsUnreadable() {
        // A null context is passed; the assertion expects the unreadable-body path to set the
        // unknown code.
        assertEquals(Constants.API_ERRORCODE_UNKNOWN, PaymentAuthResponse.getSuccessResponse("<html>Bad Gateway</html>", "key", null).resultCode);
    }

    @Test
    public void resultMessagesComeFromTheResources() {
        ExampleMerchantActivity activity = launch(input(merchant, null, "M-1", 10, "MUR"));

        // SS500's text comes from the SDK's string resources. A result built from just a code and
        // a context fills its message the same way.
        assertEquals("No payment was set before doPayment.", activity.failures.get(0).getMessage());
        assertEquals("Device time not allowed by the gateway.", new MytMoneyPayResult("SM103", activity).getMessage());
    }

    @Test
    public void signSortsTheMapAndHashesIt() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("c", null);
        map.put("a", "1");

        // Both digests are of the sorted string "a=1&b=2&c="; the second uses HMAC-SHA512 under
        // "key".
        assertEquals("5e3294b58c9d9d8407754d8c497e101b2ab5ad9ddde30343214aadce465e6020",
                new SignGenerator(SignGenerator.HashType.HashTypeSHA256, null).generateSignature(map));
        assertEquals("a3df5bd1aa22bacd43771ee5b1c80a9701d699df7cde90d5e6f1560e26ee4605a0fc31ed4795df1b978859dbd15ded3e94c065f6a72b7e15a04382089a724e80",
                new SignGenerator(SignGenerator.HashType.HashTypeHMACSHA512, "key").generateSignature(map));
    }

    @Test
    public void payloadDecryptsBackWithThePrivateKey() throws Exception {
        Map<String, String> map = new HashMap<>();
        // Take a 2048-bit key as an example: a block then holds 256 - 42 = 214 bytes, so this JSON
        // of about 340 bytes needs two blocks. The equality also requires the null notifyUrl to
        // come back as null.
        map.put("remark", "r".repeat(300));
        map.put("notifyUrl", null);

        String payload = new PayloadGenerator(PayloadGenerator.EncryptionType.RSA_ECB_OAEPWithSHA1AndMGF1Padding, merchant.publicKey).generatePayload(map);

        assertEquals(map, PaymentGateway.decrypt(payload, merchant));
    }

    @Test
    public void amountKeepsADotWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // German writes decimals with a comma, so this checks that the formatter ignores the
        // default locale. The old default is restored in finally, because the default locale is
        // process-wide.
        Locale.setDefault(Locale.GERMANY);
        try {
            String formatted = NumberFormatUtils.formatDoubleTo2DecimalString(1234567.891);
            assertEquals("1,234,567.89", formatted);
            assertEquals("1234567.89", NumberFormatUtils.replaceCommaFromStringAmt(formatted));
        } finally {
            Locale.setDefault(locale);
        }
    }
}

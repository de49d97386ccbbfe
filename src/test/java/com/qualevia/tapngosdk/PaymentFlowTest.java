/*
 * Drives the merchant example activity through whole payments against a local HTTPS PaymentGateway
 * and a Wallet holding 5000, then checks both the MytMoneyPayResult the activity received and the
 * trade the gateway recorded. Each test builds an input intent, launches the activity and pays
 * through ExampleHost with a mode string, varying the kind, amount, currency, sandbox flag and
 * gateway faults. A new gateway and merchant are made before each test and the gateway is stopped
 * after it, so no trade carries over from one test to the next.
 */
package com.qualevia.tapngosdk;

import static com.example.merchant.ExampleHost.await;
import static com.example.merchant.ExampleHost.input;
import static com.example.merchant.ExampleHost.launch;
import static com.example.merchant.ExampleHost.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.merchant.ExampleMerchantActivity;
import com.qualevia.tapngosdk.elements.TradeStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;

import standin.PaymentGateway;
import standin.Wallet;

@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    private PaymentGateway gateway;
    private PaymentGateway.Merchant merchant;
    private Wallet wallet;

    @Before
    public void startGateway() throws Exception {
        gateway = new PaymentGateway();
        gateway.start();
        // Registers app-1 with a random apiKey and a 2048-bit RSA key pair; the amount checks
        // below count down from the wallet's 5000.
        merchant = gateway.addMerchant("app-1");
        wallet = new Wallet(gateway, new BigDecimal("5000"));
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // The sandbox flag is set through a static call, so it is reset here to keep it from
        // reaching the next test.
        MytMoneySdkSettings.setSandboxModeEnabled(false);
    }

    /**
     * Asserts that result was the activity's only success, with code 0 and TRADE_FINISHED, then
     * finds the trade among sandbox or live trades and checks that its tradeNo and recurrentToken
     * match the result's; returns the trade for further checks.
     */
    private PaymentGateway.Trade paid(ExampleMerchantActivity activity, MytMoneyPayResult result, boolean sandbox) {
        assertEquals(List.of(result), activity.successes);
        assertEquals("0", result.getResultCode());
        assertEquals(TradeStatus.TRADE_FINISHED, result.getTradeStatus());
        PaymentGateway.Trade trade = gateway.tradeByMerTradeNo(result.getMerTradeNo(), sandbox);
        assertEquals(trade.tradeNo, result.getTradeNo());
        assertEquals(trade.recurrentToken, result.getRecurrentToken());
        return trade;
    }

    @Test
    public void singlePaymentIsPaid() {
        // 1234.5 and mur reach the gateway's payload as 1234.50 and MUR, and the gateway accepts
        // only MUR, USD and EUR.
        ExampleMerchantActivity activity = launch(input(merchant, "single", "M-1", 1234.5, "mur").putExtra("remark", "tea"));
        PaymentGateway.Trade trade = paid(activity, pay(activity, wallet, ""), false);

        assertEquals("pay.wallet.example", trade.host);
        assertEquals("S", trade.paymentType);
        assertEquals("1234.50", trade.payload.get("totalPrice"));
        assertEquals("MUR", trade.payload.get("currency"));
        assertEquals("tea", trade.payload.get("remark"));
        // The wallet issues a recurrentToken only for payment types other than S.
        assertNull(trade.recurrentToken);
    }

    @Test
    public void recurrentPaymentCarriesAToken() {
        // An amount of 0 passes only because the gateway skips its positive-amount check for type
        // R; with no totalPrice the trade's amount is zero and the wallet charges nothing.
        ExampleMerchantActivity activity = launch(input(merchant, "recurrent", "M-2", 0, "USD"));
        PaymentGateway.Trade trade = paid(activity, pay(activity, wallet, ""), false);

        assertEquals("R", trade.paymentType);
        assertFalse(trade.payload.containsKey("totalPrice"));
        assertNotNull(trade.recurrentToken);
    }

    @Test
    public void singleAndRecurrentPaymentIsPaidWithAToken() {
        ExampleMerchantActivity activity = launch(input(merchant, "both", "M-3", 99.99, "EUR"));
        PaymentGateway.Trade trade = paid(activity, pay(activity, wallet, ""), false);

        assertEquals("SR", trade.paymentType);
        assertEquals("99.99", trade.payload.get("totalPrice"));
        assertNotNull(trade.recurrentToken);
        // 5000 - 99.99 = 4900.01, the balance the wallet stores on the trade after paying.
        assertEquals(new BigDecimal("4900.01"), trade.customerWalletBalance);
    }

    @Test
    public void sandboxPaysOnTheSandboxHost() {
        MytMoneySdkSettings.setSandboxModeEnabled(true);
        ExampleMerchantActivity activity = launch(input(merchant, "single", "M-4", 10, "MUR"));

        // Hosts starting with uat count as sandbox, so the trade is looked up with sandbox true; a
        // live lookup would find nothing.
        assertEquals("uatpay.wallet.example", paid(activity, pay(activity, wallet, ""), true).host);
    }

    /**
     * Pays once as single with amount 10; even a refused payAuth must report the merTradeNo M-5.
     */
    private String payAuthFailure(PaymentGateway.Merchant merchant, String currency) {
        MytMoneyPayResult result = pay(launch(input(merchant, "single", "M-5", 10, currency)), wallet, "");
        assertEquals("M-5", result.getMerTradeNo());
        return result.getResultCode();
    }

    @Test
    public void payAuthFailuresReachOnPaymentFail() throws Exception {
        // The gateway refuses currency XXX with code 403, which the result reports as SM101.
        assertEquals("SM101", payAuthFailure(merchant, "XXX"));
        // New keys for the app: the gateway signs its refusal with a key the old merchant lacks.
        PaymentGateway.Merchant renewed = gateway.addMerchant("app-1");
        // Adding app-1 again replaces the registered merchant, so the old merchant's form fails
        // the gateway's sign check with 401.
        assertEquals("SM102", payAuthFailure(merchant, "MUR"));
        // Six minutes exceeds the gateway's five-minute allowed skew, so payAuth is refused with
        // 461, reported as SM103.
        gateway.clockOffsetMillis = 6 * 60 * 1000;
        assertEquals("SM103", payAuthFailure(renewed, "MUR"));
        // Holding each payAuth reply back 12 seconds gives SM100.
        gateway.replyDelayMillis = 12_000;
        assertEquals("SM100", payAuthFailure(renewed, "MUR"));
        // With the server stopped the request gets no answer, giving SM999.
        gateway.stop();
        assertEquals("SM999", payAuthFailure(renewed, "MUR"));
        // Restarted so that stopGateway stops a running server.
        gateway.start();
    }

    @Test
    public void lowBalanceClosesTheTrade() {
        // 6000 exceeds the balance of 5000, so the wallet closes the trade and answers W402, which
        // reaches the failure callback.
        ExampleMerchantActivity activity = launch(input(merchant, "single", "M-6", 6000, "MUR"));
        MytMoneyPayResult result = pay(activity, wallet, "");

        assertEquals(List.of(result), activity.failures);
        assertEquals("W402", result.getResultCode());
        assertEquals(TradeStatus.TRADE_CLOSED, result.getTradeStatus());
    }

    @Test
    public void cancelAfterTheWalletIsGoneAsksThePaymentStatus() {
        ExampleMerchantActivity activity = launch(input(merchant, "single", "M-7", 10, "MUR"));
        MytMoneyPayResult result = pay(activity, wallet, "gone");

        assertEquals(List.of(result), activity.failures);
        // Exactly one delivery, on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), activity.resultThreads);
        // 402 with WAIT_TO_PAY is what the gateway's payment-status answers for a trade not yet
        // paid.
        assertEquals("402", result.getResultCode());
        assertEquals("M-7", result.getMerTradeNo());
        assertEquals(gateway.tradeByMerTradeNo("M-7", false).tradeNo, result.getTradeNo());
        assertEquals(TradeStatus.WAIT_TO_PAY, result.getTradeStatus());
    }

    @Test
    public void paymentStatusAfterALostResult() throws Exception {
        ExampleMerchantActivity activity = launch(input(merchant, "single", "M-10", 10, "MUR"));
        // Pays straight through the wallet with the intent the activity started for result, so the
        // gateway holds the trade as TRADE_FINISHED before the answer is lost.
        wallet.pay(await(() -> shadowOf(activity).peekNextStartedActivityForResult()).intent);
        MytMoneyPayResult result = pay(activity, wallet, "gone");
        // The status query reports the trade paid with resultCode 0, so the lost result still
        // counts as a success.
        assertEquals(List.of(result), activity.successes);
        assertEquals(TradeStatus.TRADE_FINISHED, result.getTradeStatus());

        ExampleMerchantActivity unreachable = launch(input(merchant, "single", "M-11", 10, "MUR"));
        // Waiting for the wallet intent means payAuth has already succeeded; the gateway is
        // stopped only after that, so the status query fails and gives SA998.
        await(() -> shadowOf(unreachable).peekNextStartedActivityForResult());
        gateway.stop();
        assertEquals("SA998", pay(unreachable, wallet, "gone").getResultCode());
        gateway.start();
    }

    @Test
    public void cancelWhileTheWalletRunsGivesSA998() {
        assertEquals("SA998", pay(launch(input(merchant, "single", "M-8", 10, "MUR")), wallet, "running").getResultCode());
    }

    @Test
    public void walletResultAsNewIntentReachesOnPaymentSuccess() {
        ExampleMerchantActivity activity = launch(input(merchant, null, "M-9", 10, "MUR"));
        Intent result = new Intent().putExtra("resultCode", "0").putExtra("merTradeNo", "M-9").putExtra("sign", "s");

        // A launcher intent carries no result.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN));
        // The wallet result arrives as a new intent and must yield exactly one success for M-9;
        // the launcher intent before it must add none.
        activity.onNewIntent(result.putExtra("STATUS", 1).putExtra("RESULT", "paid"));

        assertEquals(1, activity.successes.size());
        assertEquals("M-9", activity.successes.get(0).getMerTradeNo());
    }
}

/*
 * A merchant screen built on the SDK's payment activity base class. onCreate reads the credentials
 * and payment fields from its launch intent, sets at most one payment kind on a payment object and
 * passes it to doPayment. The base class then calls onPaymentSuccess or onPaymentFail, and both go
 * through show. The three public lists are what polling test code reads to learn which outcome
 * arrived and on which thread.
 */
package com.example.merchant;

import android.content.Intent;
import android.os.Bundle;

import com.qualevia.tapngosdk.MytMoneyPayResult;
import com.qualevia.tapngosdk.MytMoneyPayment;
import com.qualevia.tapngosdk.MytMoneyPaymentActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A merchant's payment screen: pays with the kind, amount, currency, remark and notifyUrl that its
 * intent gives, and prints every result it receives.
 */
public class ExampleMerchantActivity extends MytMoneyPaymentActivity {
    /**
     * These are copy-on-write lists, so a reader on another thread, such as a polling test, can
     * iterate over them while a callback appends.
     */
    public final List<MytMoneyPayResult> successes = new CopyOnWriteArrayList<>();
    public final List<MytMoneyPayResult> failures = new CopyOnWriteArrayList<>();
    /** The thread each result arrived on: a screen may be updated from the main thread only. */
    public final List<Thread> resultThreads = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent input = getIntent();
        MytMoneyPayment payment = new MytMoneyPayment(input.getStringExtra("appId"), input.getStringExtra("apiKey"), input.getStringExtra("publicKey"));
        String kind = input.getStringExtra("kind");
        String merTradeNo = input.getStringExtra("merTradeNo");
        // If the intent has no amount extra, the amount is 0 and the payment checks judge it. The
        // recurrent kind never reads it.
        double amount = input.getDoubleExtra("amount", 0);
        String currency = input.getStringExtra("currency");
        String remark = input.getStringExtra("remark");
        String notifyUrl = input.getStringExtra("notifyUrl");
        // Any other kind, null included, sets no payment, but doPayment is still called. The tests
        // expect SS500 in that case.
        if ("single".equals(kind)) {
            payment.setSinglePayment(merTradeNo, amount, currency, remark, notifyUrl);
        } else if ("recurrent".equals(kind)) {
            // A recurrent payment takes neither the amount nor the notifyUrl.
            payment.setRecurrentPayment(merTradeNo, currency, remark);
        } else if ("both".equals(kind)) {
            payment.setSingleAndRecurrentPayment(merTradeNo, amount, currency, remark, notifyUrl);
        }
        doPayment(payment);
    }

    @Override
    protected void onPaymentSuccess(MytMoneyPayResult result) {
        show("success", result, successes);
    }

    @Override
    protected void onPaymentFail(MytMoneyPayResult result) {
        show("fail", result, failures);
    }

    private void show(String outcome, MytMoneyPayResult result, List<MytMoneyPayResult> results) {
        System.out.println("Payment " + outcome + ": code=" + result.getResultCode() + " message=" + result.getMessage()
                + " merTradeNo=" + result.getMerTradeNo() + " tradeNo=" + result.getTradeNo()
                + " tradeStatus=" + result.getTradeStatus() + " recurrentToken=" + result.getRecurrentToken());
        // The thread is recorded before the result is added, so once a result shows up in its
        // list, its thread entry is already there.
        resultThreads.add(Thread.currentThread());
        results.add(result);
    }
}

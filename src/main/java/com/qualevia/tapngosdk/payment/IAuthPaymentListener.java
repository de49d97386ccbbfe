/*
 * Receives the outcome of a payAuth call. Success carries the recurrence details and the ids;
 * failure carries the code, message, timestamp and merchant trade number.
 */
package com.qualevia.tapngosdk.payment;

public interface IAuthPaymentListener {
    void authPaymentSuccess(String recurrentType, String recurrentPeriod, String totalRecurrentCount,
                            String paymentInfoId, String appId, String merchantTradeNo);

    void authPaymentFail(String errorResultcode, String errorMessage, String timestamp, String merchantTradeNo);
}

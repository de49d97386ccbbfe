/*
 * Thrown when a payment cannot be started. Only the two-argument form records which check failed;
 * the one-argument form leaves payStateValidationResult null.
 */
package com.qualevia.tapngosdk.exception;

import com.qualevia.tapngosdk.elements.PayStateValidationResult;

public class DoPaymentException extends Exception {
    public PayStateValidationResult payStateValidationResult;

    public DoPaymentException(String message) {
        super(message);
    }

    public DoPaymentException(String message, PayStateValidationResult payStateValidationResult) {
        super(message);
        this.payStateValidationResult = payStateValidationResult;
    }
}

/*
 * A payment that can check its own fields and then request authorisation for itself.
 */
package com.qualevia.tapngosdk.payment;

import android.content.Context;

import com.qualevia.tapngosdk.elements.PayStateValidationResult;

public interface IPayStatement {
    PayStateValidationResult validPayState();

    void authPayment(IAuthPaymentListener listener, Context context);
}

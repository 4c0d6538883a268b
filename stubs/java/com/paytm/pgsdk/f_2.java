package com.paytm.pgsdk;

// Stand-in for the Paytm PG SDK's PaytmPaymentTransactionCallback (obfuscated name f_2; the SDK is not served
// here): how the payment service answers.

import android.os.Bundle;

public interface f_2 {

    /** networkNotAvailable */
    void a();

    /** onTransactionCancel */
    void b(String message, Bundle response);

    /** onBackPressedCancelTransaction */
    void c();

    /** someUIErrorOccurred */
    void d(String message);

    /** onErrorLoadingWebPage */
    void e(int errorCode, String description, String failingUrl);

    /** onTransactionResponse */
    void f(Bundle response);
}

package com.paytm.pgsdk;

// Stand-in for the Paytm PG SDK's PaytmPGService (obfuscated name e_2; the SDK is not served here), a billing
// stand-in: e() = getStagingService(), c() = getProductionService(), g(order, certificate) = initialize,
// h(context, hideHeader, sendAllChecksumResponseParams, callback) = startPaymentTransaction. No payment can be
// made here, so every transaction answers unpaid: a TXN_FAILURE response (RESPCODE 141, "user has not
// completed the transaction") through f(). Only a test's own call to answerNextPaidForTest() makes the next
// transaction answer TXN_SUCCESS (RESPCODE 01); nothing in the app calls it.

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class e_2 {

    private static final e_2 STAGING = new e_2();
    private static final e_2 PRODUCTION = new e_2();

    private static boolean nextPaid;

    private d_2 order;

    public static e_2 e() {
        return STAGING;
    }

    public static e_2 c() {
        return PRODUCTION;
    }

    /** Test-only switch: the next transaction (of either service) answers paid. */
    public static synchronized void answerNextPaidForTest() {
        nextPaid = true;
    }

    private static synchronized boolean takeNextPaid() {
        boolean paid = nextPaid;
        nextPaid = false;
        return paid;
    }

    public synchronized void g(d_2 order, Object certificate) {
        this.order = order;
    }

    public void h(Context context, boolean hideHeader, boolean sendAllChecksumResponseParams, final f_2 callback) {
        final d_2 current;
        synchronized (this) {
            current = order;
        }
        final Bundle response = new Bundle();
        response.putString("ORDERID", current.get("ORDER_ID"));
        response.putString("MID", current.get("MID"));
        response.putString("TXNAMOUNT", current.get("TXN_AMOUNT"));
        response.putString("CURRENCY", "INR");
        if (takeNextPaid()) {
            response.putString("STATUS", "TXN_SUCCESS");
            response.putString("RESPCODE", "01");
            response.putString("RESPMSG", "Txn Success");
        } else {
            response.putString("STATUS", "TXN_FAILURE");
            response.putString("RESPCODE", "141");
            response.putString("RESPMSG", "User has not completed transaction.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.f(response);
            }
        });
    }
}

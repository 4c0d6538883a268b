package com.paytm.pgsdk;

// Stand-in for the Paytm PG SDK's PaytmOrder (obfuscated name d_2; the SDK is not served here): the order
// parameters handed to the payment service.

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    private final Map<String, String> params;

    public d_2(HashMap<String, String> params) {
        this.params = new HashMap<>(params);
    }

    String get(String key) {
        return params.get(key);
    }
}

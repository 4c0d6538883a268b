package com.google.firebase.x;

public final class f_2 {
    public static String a() {
        // returns null when the class is missing at runtime
        try {
            return g.e_2.r.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}

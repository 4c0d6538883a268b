package com.google.firebase.x;

public final class f_2 {
    public static String a() {
        // returns null when the class is missing at runtime
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}

package com.google.firebase.firestore;

// Stand-in for Cloud Firestore's @ServerTimestamp annotation (firebase-firestore, not served here): marks a POJO
// field that the server fills with the write time.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ServerTimestamp {
}

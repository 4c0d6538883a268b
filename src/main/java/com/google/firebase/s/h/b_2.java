package com.google.firebase.s.h;

/**
 * Takes an object encoder for a class.
 */
public interface b_2 {
  <T> b_2 a(Class<T> clazz, com.google.firebase.s.d_2<? super T> objectEncoder);
}

package com.google.firebase.encoding;

import com.google.firebase.s.g_2;

import java.io.IOException;

/**
 * Encodes an object as a single value.
 */
public interface f_2<T> {
  void a(T value, g_2 context) throws IOException;
}

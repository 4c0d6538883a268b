package com.google.firebase.s;

import java.io.IOException;

/**
 * Encodes an object as named fields.
 */
public interface d_2<T> {
  void a(T value, e_2 context) throws IOException;
}

package com.google.firebase.s;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an object through the registered encoders, to a writer or to a string.
 */
public interface a_2 {
  void a(Object value, Writer writer) throws IOException;

  String b(Object value);
}

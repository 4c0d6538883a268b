/*
 * Declares chained writes of boolean, long, int and object values under a c_2 field.
 */
package com.google.firebase.s;

import java.io.IOException;

public interface e_2 {
  e_2 a(c_2 field, boolean value) throws IOException;

  e_2 b(c_2 field, long value) throws IOException;

  e_2 c(c_2 field, int value) throws IOException;

  e_2 e(c_2 field, Object value) throws IOException;
}

/*
 * Declares chained writes of a string value or a boolean value.
 */
package com.google.firebase.s;

import java.io.IOException;

public interface g_2 {
  g_2 d(String value) throws IOException;

  g_2 f(boolean value) throws IOException;
}

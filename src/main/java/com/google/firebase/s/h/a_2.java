package com.google.firebase.s.h;

/**
 * Registers a set of encoders on a config.
 */
public interface a_2 {
  void a(b_2 config);
}

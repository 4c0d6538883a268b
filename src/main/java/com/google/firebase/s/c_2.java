package com.google.firebase.s;

/**
 * Names a field of an encoded object.
 */
public final class c_2 {
  private final String a;

  public c_2(String name) {
    this.a = name;
  }

  public String a() {
    return a;
  }
}

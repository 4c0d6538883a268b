/*
 * Shared encoder for any Object that always fails by throwing b_2 with the value's canonical class
 * name.
 */
package com.google.firebase.s.i;

public final class a_2 implements com.google.firebase.s.d_2<Object> {
  public static final a_2 a = new a_2();

  private a_2() {}

  @Override
  public final void a(Object o, com.google.firebase.s.e_2 context) {
    throw new com.google.firebase.s.b_2(
        "Couldn't find encoder for type " + o.getClass().getCanonicalName());
  }
}

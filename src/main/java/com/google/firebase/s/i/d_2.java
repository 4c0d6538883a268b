/*
 * Keeps per-class encoders in two maps, one for object encoders (d_2) and one for value encoders
 * (f_2); registering a class in one map removes it from the other, so each class has at most one
 * encoder. String, Boolean and Date start with value encoders, and Date is written as a UTC
 * timestamp with milliseconds. f returns an encoder that, on each call, builds a new e_2 from both
 * maps, the fallback encoder and the null-skipping flag, then writes the value through it.
 */
package com.google.firebase.s.i;

import com.google.firebase.encoding.f_2;
import com.google.firebase.s.g_2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class d_2 implements com.google.firebase.s.h.b_2 {
  /**
   * The fallback starts as a_2.a, so a value whose class has no registered encoder raises b_2.
   */
  private static final com.google.firebase.s.d_2<Object> e =
      a_2.a;
  private static final f_2<String> f =
      (value, context) -> context.d(value);
  private static final f_2<Boolean> g =
      (value, context) -> context.f(value);
  private static final b_2 h = new b_2();

  private final Map<Class<?>, com.google.firebase.s.d_2<?>> a = new HashMap<>();
  private final Map<Class<?>, f_2<?>> b = new HashMap<>();
  private com.google.firebase.s.d_2<Object> c = e;

  /**
   * Set by h and passed to each writer; false unless h(true) is called.
   */
  private boolean d = false;

  public d_2() {
    m(String.class, f);
    m(Boolean.class, g);
    m(Date.class, h);
  }

  @Override
  public <T> com.google.firebase.s.h.b_2 a(Class<T> clazz, com.google.firebase.s.d_2<? super T> objectEncoder) {
    return l(clazz, objectEncoder);
  }

  public com.google.firebase.s.a_2 f() {
    return new com.google.firebase.s.a_2() {

      @Override
      public void a(Object value, Writer writer) throws IOException {
        e_2 objWriter =
            new e_2(
                writer,
                d_2.this.a,
                d_2.this.b,
                d_2.this.c,
                d_2.this.d);
        objWriter.i(value, false);
        objWriter.r();
      }

      @Override
      public String b(Object value) {
        // If the write throws IOException, whatever text was written before the failure is
        // returned.
        StringWriter stringWriter = new StringWriter();
        try {
          a(value, stringWriter);
        } catch (IOException e) {
          // ignored
        }
        return stringWriter.toString();
      }
    };
  }

  public d_2 g(com.google.firebase.s.h.a_2 configurator) {
    configurator.a(this);
    return this;
  }

  public d_2 h(boolean ignoreNullValues) {
    this.d = ignoreNullValues;
    return this;
  }

  public <T> d_2 l(
      Class<T> clazz, com.google.firebase.s.d_2<? super T> objectEncoder) {
    // Removing the class from the value map means the latest registration wins: m(Date, x)
    // followed by l(Date, y) leaves only y.
    a.put(clazz, objectEncoder);
    b.remove(clazz);
    return this;
  }

  public <T> d_2 m(
      Class<T> clazz, f_2<? super T> valueEncoder) {
    // Mirrors l, so registering a value encoder replaces an object encoder for the same class.
    b.put(clazz, valueEncoder);
    a.remove(clazz);
    return this;
  }

  private static final class b_2 implements f_2<Date> {
    private static final DateFormat a;

    static {
      // The Z is a quoted literal and the zone is set to UTC, so the epoch formats as
      // "1970-01-01T00:00:00.000Z".
      a = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      a.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void a(Date value, g_2 context) throws IOException {
      context.d(a.format(value));
    }
  }
}

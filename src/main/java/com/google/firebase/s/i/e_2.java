/*
 * Writes objects as JSON through an Android JsonWriter wrapped around the given Writer. The field
 * methods write a name and then a value. The e method writes any object through i, which picks the
 * output by the value's type: a number, an array for collections, an object for maps, a registered
 * value encoder, an enum name, or else an object encoder wrapped in braces. Nested values recurse
 * through i with the same writer, so all output goes into one JSON stream, and r must be called at
 * the end to flush it.
 */
package com.google.firebase.s.i;

import android.util.JsonWriter;

import com.google.firebase.encoding.f_2;
import com.google.firebase.s.c_2;
import com.google.firebase.s.d_2;
import com.google.firebase.s.g_2;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes objects as JSON through the object and value encoders registered for their classes.
 */
final class e_2 implements com.google.firebase.s.e_2, g_2 {
  private final JsonWriter a;
  private final Map<Class<?>, d_2<?>> b;
  private final Map<Class<?>, f_2<?>> c;
  private final d_2<Object> d;
  /**
   * When true, a null field is left out entirely instead of being written as a JSON null.
   */
  private final boolean e;

  e_2(Writer writer, Map<Class<?>, d_2<?>> objectEncoders, Map<Class<?>, f_2<?>> valueEncoders,
      d_2<Object> fallbackEncoder, boolean ignoreNullValues) {
    this.a = new JsonWriter(writer);
    this.b = objectEncoders;
    this.c = valueEncoders;
    this.d = fallbackEncoder;
    this.e = ignoreNullValues;
  }

  @Override
  public e_2 a(c_2 field, boolean value) throws IOException {
    a.name(field.a()).value(value);
    return this;
  }

  @Override
  public e_2 b(c_2 field, long value) throws IOException {
    a.name(field.a()).value(value);
    return this;
  }

  @Override
  public e_2 c(c_2 field, int value) throws IOException {
    a.name(field.a()).value(value);
    return this;
  }

  @Override
  public e_2 e(c_2 field, Object value) throws IOException {
    if (value == null) {
      if (!e) {
        a.name(field.a()).nullValue();
      }
      return this;
    }
    a.name(field.a());
    // The name is written before the value. Passing inline false gives a nested object its own
    // braces.
    return i(value, false);
  }

  @Override
  public e_2 d(String value) throws IOException {
    a.value(value);
    return this;
  }

  @Override
  public e_2 f(boolean value) throws IOException {
    a.value(value);
    return this;
  }

  @SuppressWarnings("unchecked")
  e_2 i(Object value, boolean inline) throws IOException {
    if (value == null) {
      a.nullValue();
    } else if (value instanceof Number) {
      a.value((Number) value);
    } else if (value instanceof Collection) {
      a.beginArray();
      for (Object item : (Collection<?>) value) {
        i(item, false);
      }
      a.endArray();
    } else if (value instanceof Map) {
      a.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // Keys go through String.valueOf, so a null key is written as the name "null".
        a.name(String.valueOf(entry.getKey()));
        i(entry.getValue(), false);
      }
      a.endObject();
    } else if (c.containsKey(value.getClass())) {
      ((f_2<Object>) c.get(value.getClass())).a(value, this);
    } else if (value instanceof Enum) {
      a.value(((Enum<?>) value).name());
    } else {
      d_2<Object> encoder = (d_2<Object>) b.get(value.getClass());
      // With inline true, the encoder writes its fields into an object that the caller has already
      // opened.
      if (!inline) {
        a.beginObject();
      }
      (encoder != null ? encoder : d).a(value, this);
      if (!inline) {
        a.endObject();
      }
    }
    return this;
  }

  /**
   * The underlying Writer gets all buffered output only after this flush.
   */
  void r() throws IOException {
    a.flush();
  }
}

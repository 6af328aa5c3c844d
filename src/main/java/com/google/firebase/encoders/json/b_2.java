/*
 * Stateless ObjectEncoder singleton that casts its context to ObjectEncoderContext and passes the
 * object and context to a JsonDataEncoderBuilder helper.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class b_2 implements ObjectEncoder {
  public static final b_2 a = new b_2();
  private b_2() {
  }
  @Override
  public final void encode(Object obj, Object context) {
    JsonDataEncoderBuilder.access$700(obj, (ObjectEncoderContext) context);
    throw null;
  }
}

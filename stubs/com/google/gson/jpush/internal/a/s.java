// Stand-in for the bundled Gson copy's object adapter that q returns: makes the instance, then reads and
// writes its bound fields, skipping names it doesn't know.
package com.google.gson.jpush.internal.a;

import java.io.IOException;
import java.util.Map;

import com.google.gson.jpush.al;
import com.google.gson.jpush.internal.ae;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

final class s<T> extends al<T> {
	private final ae<T> constructor;
	private final Map<String, t> boundFields;

	s(ae<T> constructor, Map<String, t> boundFields) {
		this.constructor = constructor;
		this.boundFields = boundFields;
	}

	@Override
	public T read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		T instance = constructor.a();
		// Only IllegalAccessException is caught here; Gson's own reflective adapter also turns an
		// IllegalStateException from malformed input into a JsonSyntaxException.
		try {
			in.beginObject();
			while (in.hasNext()) {
				t field = boundFields.get(in.nextName());
				if (field == null || !field.i) {
					in.skipValue();
				} else {
					field.a(in, instance);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		in.endObject();
		return instance;
	}

	@Override
	public void write(JsonWriter out, T value) throws IOException {
		if (value == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		try {
			for (t field : boundFields.values()) {
				if (field.h) {
					out.name(field.g);
					field.a(out, value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		out.endObject();
	}
}

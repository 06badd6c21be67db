// Stand-in for the bundled Gson copy's bound field that q makes: reads and writes one field with the
// adapter that q.getFieldAdapter picks.
package com.google.gson.jpush.internal.a;

import java.io.IOException;
import java.lang.reflect.Field;

import com.google.gson.jpush.al;
import com.google.gson.jpush.k;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

final class r extends t {
	private final Field field;
	private final boolean primitive;
	private final al<Object> adapter;

	@SuppressWarnings("unchecked")
	r(q factory, String name, boolean serialize, boolean deserialize, k context, Field field,
			com.google.gson.jpush.a.a<?> fieldType, boolean primitive) {
		super(name, serialize, deserialize);
		this.field = field;
		this.primitive = primitive;
		this.adapter = q.getFieldAdapter(factory, context, field, fieldType);
	}

	@Override
	void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
		adapter.write(writer, field.get(value));
	}

	@Override
	void a(JsonReader reader, Object value) throws IOException, IllegalAccessException {
		Object fieldValue = adapter.read(reader);
		if (fieldValue != null || !primitive) {
			field.set(value, fieldValue);
		}
	}
}

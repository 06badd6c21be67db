// Stand-in for the bundled Gson copy's bound field: one field of an object, under its JSON name g.
package com.google.gson.jpush.internal.a;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

abstract class t {
	final String g;
	final boolean h;
	final boolean i;

	protected t(String name, boolean serialized, boolean deserialized) {
		this.g = name;
		this.h = serialized;
		this.i = deserialized;
	}

	abstract void a(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

	abstract void a(JsonReader reader, Object value) throws IOException, IllegalAccessException;
}

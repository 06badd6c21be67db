// Stand-in for the bundled Gson copy's Gson context: hands the adapter for a type on to Gson.getAdapter.
package com.google.gson.jpush;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public final class k {
	private final Gson gson = new Gson();

	@SuppressWarnings("unchecked")
	public <T> al<T> a(com.google.gson.jpush.a.a<T> type) {
		final TypeAdapter<T> adapter = (TypeAdapter<T>) gson.getAdapter(TypeToken.get(type.b()));
		if (adapter instanceof al) {
			return (al<T>) adapter;
		}
		return new al<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				adapter.write(out, value);
			}

			@Override
			public T read(JsonReader in) throws IOException {
				return adapter.read(in);
			}
		};
	}
}

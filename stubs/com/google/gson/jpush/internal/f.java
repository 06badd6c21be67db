// Stand-in for the bundled Gson copy's constructor maker: hands on to Gson's ConstructorConstructor.
package com.google.gson.jpush.internal;

import java.util.Collections;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;

public final class f {
	private final ConstructorConstructor constructors = new ConstructorConstructor(
			Collections.emptyMap(), true, Collections.emptyList());

	@SuppressWarnings("unchecked")
	public <T> ae<T> a(com.google.gson.jpush.a.a<T> type) {
		ObjectConstructor<T> constructor = constructors.get((TypeToken<T>) TypeToken.get(type.b()));
		return constructor::construct;
	}
}

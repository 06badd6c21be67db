// Stand-in for the bundled Gson copy's type token: wraps Gson's TypeToken.
package com.google.gson.jpush.a;

import java.lang.reflect.Type;

import com.google.gson.reflect.TypeToken;

public final class a<T> {
	private final TypeToken<?> token;

	private a(TypeToken<?> token) {
		this.token = token;
	}

	@SuppressWarnings("unchecked")
	public Class<? super T> a() {
		return (Class<? super T>) token.getRawType();
	}

	public Type b() {
		return token.getType();
	}

	public static <T> a<T> a(Type type) {
		return new a<T>(TypeToken.get(type));
	}
}

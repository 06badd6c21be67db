// Stand-in for the bundled Gson copy's primitives helper: whether a type is primitive, through Gson's Primitives.
package com.google.gson.jpush.internal;

import java.lang.reflect.Type;

import com.google.gson.internal.Primitives;

public final class af {
	public static boolean a(Type type) {
		return Primitives.isPrimitive(type);
	}
}

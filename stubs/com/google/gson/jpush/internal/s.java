// Stand-in for the bundled Gson copy's excluder: hands on to Gson's Excluder.DEFAULT.
package com.google.gson.jpush.internal;

import java.lang.reflect.Field;

import com.google.gson.internal.Excluder;

public final class s {
	public boolean a(Class<?> clazz, boolean serialize) {
		return Excluder.DEFAULT.excludeClass(clazz, serialize);
	}

	public boolean a(Field field, boolean serialize) {
		return Excluder.DEFAULT.excludeField(field, serialize);
	}
}

// Stand-in for the bundled Gson copy's annotation adapter helper: the adapter that a field's
// annotations.b names, an al made as it is, or an am asked for the field's type.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.al;
import com.google.gson.jpush.am;
import com.google.gson.jpush.k;
import com.google.gson.jpush.internal.f;

final class g {
	static al<?> a(f constructorConstructor, k context, com.google.gson.jpush.a.a<?> fieldType,
			com.google.gson.jpush.annotations.b annotation) {
		Class<?> value = annotation.a();
		Object instance = constructorConstructor.a(com.google.gson.jpush.a.a.a(value)).a();
		if (instance instanceof al) {
			return (al<?>) instance;
		}
		if (instance instanceof am) {
			return ((am) instance).a(context, fieldType);
		}
		throw new IllegalArgumentException(value.getName() + " is neither an al nor an am");
	}
}

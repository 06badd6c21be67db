// Stand-in for the bundled Gson copy's type helper: resolves a field's type through Gson's $Gson$Types.
package com.google.gson.jpush.internal;

import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Types;

public final class b {
	public static Type a(Type context, Class<?> contextRawType, Type toResolve) {
		return $Gson$Types.resolve(context, contextRawType, toResolve);
	}
}

// Stand-in for the bundled Gson copy's field naming strategy: the JSON name of a field.
package com.google.gson.jpush;

import java.lang.reflect.Field;

public interface j {
	String a(Field f);
}

// Stand-in for the bundled Gson copy's object constructor: makes a new instance.
package com.google.gson.jpush.internal;

public interface ae<T> {
	T a();
}

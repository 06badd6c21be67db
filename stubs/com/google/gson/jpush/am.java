// Stand-in for the bundled Gson copy's type adapter factory interface (no registry serves that copy).
package com.google.gson.jpush;

public interface am {
	<T> al<T> a(k gson, com.google.gson.jpush.a.a<T> type);
}

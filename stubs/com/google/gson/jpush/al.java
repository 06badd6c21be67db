// Stand-in for the bundled Gson copy's type adapter: Gson's own TypeAdapter under the copy's name.
package com.google.gson.jpush;

public abstract class al<T> extends com.google.gson.TypeAdapter<T> {
}

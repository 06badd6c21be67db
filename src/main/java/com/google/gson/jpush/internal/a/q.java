/*
 * Factory for reflection-based bindings. For a non-primitive type it walks the class and its
 * superclasses, keeps fields that pass both excluder checks, binds each under its primary name and
 * any alternate names, and returns an s built from a constructor obtained from
 * constructorConstructor and the map of bindings. Field names come from the c annotation when
 * present, otherwise from fieldNamingPolicy. getFieldAdapter takes an explicit factory so it can
 * read constructorConstructor from a static context. A name bound twice for one type throws when
 * the factory is asked for that type.
 */
package com.google.gson.jpush.internal.a;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class q implements com.google.gson.jpush.am {
	/**
	 * Text placed between the declared type and the earlier binding's previous.g in the
	 * duplicate-name exception.
	 */
	private static final String z;
	/**
	 * Package-private so that the static getFieldAdapter can reach it through its factory
	 * argument.
	 */
	final com.google.gson.jpush.internal.f constructorConstructor;
	private final com.google.gson.jpush.j fieldNamingPolicy;
	private final com.google.gson.jpush.internal.s excluder;

	static {
		// decode the obfuscated constant with a rotating XOR key
		char[] chars = ""
				.toCharArray();
		int length = chars.length;
		int index = 0;
		if (length > index) {
			do {
				int position = index;
				char[] buffer = chars;
				while (true) {
					char current = buffer[index];
					int key;
					switch (position % 5) {
						case 0:
							key = 56;
							break;
						case 1:
							key = 125;
							break;
						case 2:
							key = 111;
							break;
						case 3:
							key = 51;
							break;
						default:
							key = 25;
							break;
					}
					buffer[index] = (char) (key ^ current);
					index = position + 1;
					// With a non-empty array this break is always taken, so the inner loop
					// transforms one char per outer iteration.
					if (length != 0) {
						break;
					}
					buffer = chars;
					position = index;
					index = length;
				}
			} while (length > index);
		}
		// Interned once at class load.
		z = new String(chars).intern();
	}

	public q(com.google.gson.jpush.internal.f constructorConstructor,
			com.google.gson.jpush.j fieldNamingPolicy, com.google.gson.jpush.internal.s excluder) {
		this.constructorConstructor = constructorConstructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
	}

	// adapter declared by the field's annotation if there is one, else the one the context supplies
	static com.google.gson.jpush.al getFieldAdapter(q factory, com.google.gson.jpush.k context, Field field,
			com.google.gson.jpush.a.a fieldType) {
		com.google.gson.jpush.annotations.b annotation = field.getAnnotation(com.google.gson.jpush.annotations.b.class);
		com.google.gson.jpush.al adapter;
		if (annotation != null) {
			adapter = g.a(factory.constructorConstructor, context, fieldType, annotation);
			if (adapter != null) {
				return adapter;
			}
		}
		return context.a(fieldType);
	}

	/**
	 * The primary name comes first, followed by the alternates in annotation order; for example,
	 * primary "id" with alternates {"uid", "ID"} gives [id, uid, ID].
	 */
	private List<String> getFieldNames(Field f) {
		com.google.gson.jpush.annotations.c annotation = f.getAnnotation(com.google.gson.jpush.annotations.c.class);

		List<String> fieldNames = new LinkedList<String>();

		if (annotation == null) {
			fieldNames.add(fieldNamingPolicy.a(f));
		} else {
			fieldNames.add(annotation.a());

			for (String alternate : annotation.b()) {
				fieldNames.add(alternate);
			}
		}

		return fieldNames;
	}

	private Map<String, t> getBoundFields(com.google.gson.jpush.k context,
			com.google.gson.jpush.a.a<?> typeToken,
			Class<?> rawType) {
		// LinkedHashMap keeps insertion order: declaration order within a class, subclass fields
		// before superclass fields.
		Map<String, t> result = new LinkedHashMap<String, t>();
		if (rawType.isInterface()) {
			return result;
		}

		Type declaredType = typeToken.b();

		while (rawType != Object.class) {
			for (Field field : rawType.getDeclaredFields()) {
				boolean serialize = includeField(field, true);
				boolean deserialize = includeField(field, false);
				// A field excluded in both directions gets no binding at all.
				if (!serialize && !deserialize) {
					continue;
				}
				// Lets private fields be read and written through reflection.
				field.setAccessible(true);
				Type fieldType = com.google.gson.jpush.internal.b.a(typeToken.b(),
						rawType, field.getGenericType());

				List<String> fieldNames = getFieldNames(field);
				t previous = null;
				for (int i = 0; i < fieldNames.size(); ++i) {
					String name = fieldNames.get(i);
					// Only the primary name serializes; alternates are bound for deserialization
					// only.
					if (i != 0) {
						serialize = false;
					}

					com.google.gson.jpush.a.a fieldTypeToken = com.google.gson.jpush.a.a
							.a(fieldType);
					boolean isPrimitive = com.google.gson.jpush.internal.af
							.a(fieldTypeToken.a());

					t boundField = new r(this,
							name, serialize, deserialize, context, field,
							fieldTypeToken, isPrimitive);

					// put returns any binding already stored under this name, from an earlier
					// field of this class or from a subclass. Only the first such collision for
					// this field is kept and reported after all its names are bound.
					t replaced = result.put(name, boundField);
					if (previous == null) {
						previous = replaced;
					}
				}
				if (previous != null) {
					throw new IllegalArgumentException(declaredType + z
							+ previous.g);
				}
			}
			typeToken = com.google.gson.jpush.a.a.a(com.google.gson.jpush.internal.b.a(typeToken.b(), rawType,
					rawType.getGenericSuperclass()));
			rawType = typeToken.a();
		}
		return result;
	}

	/**
	 * A field counts as included for a direction only when both excluder.a calls, on its declared
	 * type and on the field itself, return false.
	 */
	private boolean includeField(Field f, boolean serialize) {
		return !excluder.a(f.getType(), serialize)
				&& !excluder.a(f, serialize);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final <T> com.google.gson.jpush.al<T> a(com.google.gson.jpush.k gson,
			com.google.gson.jpush.a.a<T> type) {
		Class<? super T> raw = type.a();

		if (!Object.class.isAssignableFrom(raw)) {
			return null; // it's a primitive!
		}

		// The constructor and all bindings are computed once, when the factory is asked for the
		// type, so a duplicate name throws at that point rather than during use.
		com.google.gson.jpush.internal.ae constructor = constructorConstructor.a(type);

		return new s(constructor,
				getBoundFields(gson, type, raw));
	}
}

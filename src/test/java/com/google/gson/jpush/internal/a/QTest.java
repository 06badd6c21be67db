/*
 * Builds the adapter that q's a returns for a class, passing f, a naming that uses each field's
 * Java name, the excluder s, and the context k. The tests check renamed and alternate names, a
 * field's own adapter, skipped fields and field order, and that two fields with one JSON name are
 * refused.
 */
package com.google.gson.jpush.internal.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;

import com.google.gson.jpush.al;
import com.google.gson.jpush.annotations.b;
import com.google.gson.jpush.annotations.c;
import com.google.gson.jpush.k;
import com.google.gson.jpush.internal.f;
import com.google.gson.jpush.internal.s;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import org.junit.Test;

public class QTest {

	public static class Upper extends al<String> {
		@Override
		public void write(JsonWriter out, String value) throws IOException {
			out.value(value.toUpperCase());
		}

		@Override
		public String read(JsonReader in) throws IOException {
			return in.nextString().toLowerCase();
		}
	}

	static class Base {
		String from = "home";
	}

	static class Trip extends Base {
		transient int cache = 7;
		/**
		 * c writes this field as dest and also accepts destination when reading.
		 */
		@c(a = "dest", b = { "destination" })
		String to;
		@b(a = Upper.class)
		String name;
		int days;
	}

	static class Clash {
		String a;
		/**
		 * Renamed to a, this field clashes with the field already named a.
		 */
		@c(a = "a")
		String b;
	}

	private static <T> al<T> adapter(Class<T> type) {
		return new q(new f(), Field::getName, new s()).a(new k(), com.google.gson.jpush.a.a.a(type));
	}

	@Test
	public void writesAndReadsFieldByField() throws IOException {
		al<Trip> adapter = adapter(Trip.class);
		Trip trip = new Trip();
		trip.to = "goa";
		trip.name = "asha";
		trip.days = 3;
		trip.cache = 1;
		// Trip's own fields come before Base's from; the transient cache is left out, and name
		// goes through Upper.
		assertEquals("{\"dest\":\"goa\",\"name\":\"ASHA\",\"days\":3,\"from\":\"home\"}", adapter.toJson(trip));

		Trip read = adapter.fromJson(
				"{\"destination\":\"pune\",\"name\":\"RAVI\",\"days\":2,\"from\":\"x\",\"cache\":9,\"other\":1}");
		assertEquals("pune", read.to);
		assertEquals("ravi", read.name);
		assertEquals(2, read.days);
		assertEquals("x", read.from);
		// The transient field is never read, so cache keeps its initial 7, and the unknown name
		// other is skipped.
		assertEquals(7, read.cache);
	}

	@Test
	public void twoFieldsOfOneNameAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> adapter(Clash.class));
	}
}

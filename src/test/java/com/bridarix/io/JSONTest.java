/*
 * Checks JSON.write, which passes an object to a JSON.Adapter that writes its members through a
 * writer callback, in the full, ObjectArrayOnly and None layouts. BOX covers a long, a boolean, a
 * double, an int array, a nested object and a list of objects, and each nested value goes through
 * ITEM.
 */
package com.bridarix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {
	/**
	 * Writes a string as an object with the single member n.
	 */
	private static final JSON.Adapter<String> ITEM = (v, m, w) -> w.write("n", v);

	private static final JSON.Adapter<Object> BOX = (v, m, w) -> {
		w.write("id", 7L);
		w.write("ok", true);
		w.write("rate", 1.5);
		w.write("nums", new int[] {1, 2});
		w.write("child", "c", ITEM);
		w.write("items", List.of("x", "y"), ITEM);
	};

	@Test
	void writesAnObjectInTheFullLayout() throws IOException {
		StringWriter out = new StringWriter();
		// The full layout puts each member and each array element on its own line, indented two
		// spaces per level.
		JSON.write(new Object(), BOX, 0, out);
		assertEquals("{\n  \"id\": 7,\n  \"ok\": true,\n  \"rate\": 1.5,\n  \"nums\": [\n    1,\n    2\n  ],\n"
				+ "  \"child\": {\n    \"n\": \"c\"\n  },\n"
				+ "  \"items\": [\n    {\n      \"n\": \"x\"\n    },\n    {\n      \"n\": \"y\"\n    }\n  ]\n}", out.toString());
	}

	@Test
	void writesTheObjectArrayOnlyAndNoneLayouts() {
		// ObjectArrayOnly keeps members on one line and breaks lines only before closing brackets
		// and around array elements that are objects.
		assertEquals("{ \"id\": 7, \"ok\": true, \"rate\": 1.5, \"nums\": [ 1, 2\n], \"child\": { \"n\": \"c\"},"
				+ " \"items\": [ \n    { \"n\": \"x\"},\n    { \"n\": \"y\"}\n]}",
				JSON.write(new Object(), BOX, 0, JSON.Format.ObjectArrayOnly));
		assertEquals("{\"id\":7,\"ok\":true,\"rate\":1.5,\"nums\":[1,2],\"child\":{\"n\":\"c\"},\"items\":[{\"n\":\"x\"},{\"n\":\"y\"}]}",
				JSON.write(new Object(), BOX, 0, JSON.Format.None));
	}

	@Test
	void writesNullsAndEscapesStrings() {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("a", 1);
		row.put("b", null);
		assertEquals("{\"s\":null,\"arr\":[],\"obj\":{},\"list\":[],\"maps\":null,\"rows\":[{\"a\":1,\"b\":\"null\"}],"
				+ "\"text\":\"q\\\"b\\\\n\\nr\\r\"}",
				JSON.write(new Object(), (v, m, w) -> {
					// Each null argument gets its overload's empty form: a string or a list of
					// maps becomes null, an array or list becomes [], and an adapted object
					// becomes {}.
					w.write("s", (String) null);
					w.write("arr", (long[]) null);
					w.write("obj", (String) null, ITEM);
					w.write("list", (List<String>) null, ITEM);
					w.write("maps", (List<Map<String, Object>>) null);
					w.write("rows", List.of(row));
					w.write("text", "q\"b\\n\nr\r\t");
				}, 0, JSON.Format.None));
	}
}

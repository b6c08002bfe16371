/*
 * Drives the streaming JsonParser from JSON.createParser over strings, UTF-8 bytes and a Reader
 * that fails. The tests check the event order of a nested document and the text kept for keys and
 * values. They also cover escape decoding, reading numbers as int, long and BigDecimal, and the
 * exceptions for malformed or unreadable input.
 */
package com.bridarix.io;

import static javax.json.stream.JsonParser.Event.END_ARRAY;
import static javax.json.stream.JsonParser.Event.END_OBJECT;
import static javax.json.stream.JsonParser.Event.KEY_NAME;
import static javax.json.stream.JsonParser.Event.START_ARRAY;
import static javax.json.stream.JsonParser.Event.START_OBJECT;
import static javax.json.stream.JsonParser.Event.VALUE_FALSE;
import static javax.json.stream.JsonParser.Event.VALUE_NULL;
import static javax.json.stream.JsonParser.Event.VALUE_NUMBER;
import static javax.json.stream.JsonParser.Event.VALUE_STRING;
import static javax.json.stream.JsonParser.Event.VALUE_TRUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonException;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParsingException;

import org.junit.jupiter.api.Test;

class JSONParserTest {
	private static JsonParser parser(String json) {
		return JSON.createParser(new StringReader(json));
	}

	@Test
	void readsTheEventsOfANestedDocument() {
		JsonParser p = parser("{\"a\": {\"b\": [1, -2.5e1, \"s\", true, false, null, {}, []]}, \"c\": \"d\"}");
		List<JsonParser.Event> events = new ArrayList<>();
		List<String> values = new ArrayList<>();
		while (p.hasNext()) {
			events.add(p.next());
			// getString is read after every event, and the filter below drops nulls. So only keys
			// and scalar values, including true, false and null as text, carry text; the start and
			// end events do not.
			values.add(p.getString());
		}
		assertEquals(List.of(START_OBJECT, KEY_NAME, START_OBJECT, KEY_NAME, START_ARRAY, VALUE_NUMBER, VALUE_NUMBER,
				VALUE_STRING, VALUE_TRUE, VALUE_FALSE, VALUE_NULL, START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY,
				END_ARRAY, END_OBJECT, KEY_NAME, VALUE_STRING, END_OBJECT), events);
		// Numbers keep their source spelling, so -2.5e1 stays as written and is not turned into
		// -25.
		assertEquals(List.of("a", "b", "1", "-2.5e1", "s", "true", "false", "null", "c", "d"), values.stream().filter(v -> v != null).toList());
	}

	@Test
	void decodesEscapesAndUtf8Bytes() {
		JsonParser p = JSON.createParser(new ByteArrayInputStream(
				"[\"l1\\nl2 \\\"q\\\" \\u0041\\/ é\"]".getBytes(StandardCharsets.UTF_8)));
		assertEquals(START_ARRAY, p.next());
		assertEquals(VALUE_STRING, p.next());
		assertEquals("l1\nl2 \"q\" A/ é", p.getString());
	}

	@Test
	void readsIntegralAndDecimalNumbers() {
		JsonParser p = parser("[42, 3000000000, 0.25, -7.9e0, 12345678901234567890.25, \"x\"]");
		// The first next returns START_ARRAY, so the second one lands on 42.
		p.next();
		p.next();
		assertTrue(p.isIntegralNumber());
		assertEquals(42, p.getInt());
		p.next();
		assertTrue(p.isIntegralNumber());
		assertEquals(3000000000L, p.getLong());
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so getInt throws instead of wrapping
		// around.
		assertThrows(IllegalStateException.class, p::getInt, "out of int range");
		p.next();
		assertFalse(p.isIntegralNumber());
		assertEquals(new BigDecimal("0.25"), p.getBigDecimal());
		// A decimal read as a long is truncated toward zero: 0.25 gives 0, and -7.9e0 below gives
		// -7.
		assertEquals(0L, p.getLong());
		p.next();
		assertEquals(-7, p.getInt(), "a fraction is truncated");
		p.next();
		assertEquals(new BigDecimal("12345678901234567890.25"), p.getBigDecimal());
		p.next();
		// On a string value, the numeric accessors throw IllegalStateException.
		assertThrows(IllegalStateException.class, p::getInt);
		assertThrows(IllegalStateException.class, p::isIntegralNumber);
	}

	@Test
	void rejectsMalformedInput() {
		for (String json : new String[] {"{\"a\" 1}", "{\"a\": nul}", "[1 2]", "{\"a\": 1 \"b\": 2}"})
			assertThrows(JsonParsingException.class, () -> {
				JsonParser p = parser(json);
				while (p.hasNext())
					p.next();
			}, json);
		// This Reader throws on every read, so the IOException surfaces as a JsonException as soon
		// as hasNext first pulls input.
		JsonParser failing = JSON.createParser(new Reader() {
			public int read(char[] buf, int off, int len) throws IOException {
				throw new IOException("disk");
			}

			public void close() {
			}
		});
		assertThrows(JsonException.class, failing::hasNext);
	}
}

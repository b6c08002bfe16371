/*
 * Runs the JsonToAvro command line through main with stdout and stderr captured, using files in a
 * temporary directory, and inspects the schema text it writes. The tests cover a single file whose
 * schema is written beside it, a root record renamed from a nested key, and a folder converted
 * file by file. They also cover merging a new JSON sample into an existing schema and the messages
 * printed for bad arguments.
 */
package com.bridarix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonToAvroTest {
	/**
	 * The sample mixes nested objects, integral and decimal numbers, a boolean, a null, an array
	 * of objects whose elements have different members, and an array of strings.
	 */
	private static final String ORDER = "{\"order\": {\"header\": {\"kind\": \"Sale-v2\", \"id\": 7}, \"total\": 12,"
			+ " \"price\": 3.5, \"paid\": true, \"note\": null, \"lines\": [{\"sku\": \"a\"}, {\"sku\": \"b\", \"qty\": 2}],"
			+ " \"tags\": [\"x\"]}}";

	@TempDir
	Path dir;

	/**
	 * System.out and System.err both go to one UTF-8 buffer and are restored in finally, so a main
	 * that throws cannot leave the streams redirected for later tests.
	 */
	private String run(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buf, true, StandardCharsets.UTF_8);
		System.setOut(capture);
		System.setErr(capture);
		try {
			JsonToAvro.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	private String file(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	private String read(String path) throws IOException {
		return Files.readString(Path.of(path));
	}

	/**
	 * Builds a field entry with the exact spacing the writer uses, so contains checks can match it
	 * literally.
	 */
	private static String field(String name, String type) {
		return "{ \"name\": \"" + name + "\", \"type\": " + type + "}";
	}

	@Test
	void writesTheSchemaOfOneFileBesideIt() throws Exception {
		String input = file("order.json", ORDER);
		// Without -output, the schema is written to the input path with .avro appended.
		run("-input", input);
		String schema = read(input + ".avro");

		assertTrue(schema.startsWith("{ \"avroSchema\": ["));
		assertTrue(schema.endsWith("], \"annotations\": []}"));
		int header = schema.indexOf("\"name\": \"order.header\", \"fields\"");
		int lines = schema.indexOf("\"name\": \"order.lines\", \"fields\"");
		int order = schema.indexOf("\"name\": \"order\", \"fields\"");
		// Nested records come before the records that refer to them: order.header, then
		// order.lines, then order.
		assertTrue(header > 0 && lines > header && order > lines, schema);
		assertTrue(schema.contains(field("id", "\"long\"")));
		assertTrue(schema.contains(field("price", "\"double\"")));
		assertTrue(schema.contains(field("paid", "\"boolean\"")));
		// A JSON null is typed as string.
		assertTrue(schema.contains(field("note", "\"string\"")));
		assertTrue(schema.contains(field("header", "\"order.header\"")));
		// qty appears only in the second line element, so finding it shows that both elements were
		// merged into one order.lines record.
		assertTrue(schema.contains(field("qty", "\"long\"")), "array elements share one record");
		assertTrue(schema.contains(field("lines", "{ \"type\": \"array\", \"items\": \"order.lines\"}")));
		assertTrue(schema.contains(field("tags", "{ \"type\": \"array\", \"items\": \"string\"}")));
	}

	@Test
	void namesTheRootRecordByANestedKey() throws Exception {
		String input = file("order.json", ORDER);
		String output = dir.resolve("sale.avro").toString();
		// {header.kind} reads header.kind from the root object, which is Sale-v2. -trimAfterDash
		// true cuts it at the dash, so Sale names the root record and prefixes the nested record
		// names.
		run("-input", input, "-output", output, "-messageType", "{header.kind}", "-trimAfterDash", "true");
		String schema = read(output);

		assertTrue(schema.contains("\"name\": \"Sale\", \"fields\""), schema);
		assertTrue(schema.contains("\"name\": \"Sale.header\", \"fields\""));
		assertTrue(schema.contains(field("total", "\"long\"")), "the root's members follow the re-read");
		assertTrue(schema.contains(field("lines", "{ \"type\": \"array\", \"items\": \"Sale.lines\"}")));

		// The pad value alone is 30000 characters, so header.kind starts beyond 20 KB (20480
		// characters).
		String big = file("big.json", "{\"order\": {\"pad\": \"" + "x".repeat(30000) + "\", \"header\": {\"kind\": \"Big\"}}}");
		run("-input", big, "-output", output, "-messageType", "{header.kind}");
		assertTrue(read(output).contains("\"name\": \"Big\", \"fields\""), "the key is found past the first 20 KB");

		// A key with no dot and a path that does not exist each end in a printed message, which is
		// checked by substring.
		assertTrue(run("-input", input, "-output", output, "-messageType", "{kind}")
				.contains("sould be multible nested keys seperated by a (.)"));
		assertTrue(run("-input", input, "-output", output, "-messageType", "{header.nothing}")
				.contains("Unable to find it"));
	}

	@Test
	void convertsEveryJsonFileOfAFolder() throws Exception {
		Files.createDirectory(dir.resolve("in"));
		file("in/a.json", "{\"a\": {\"x\": 1}}");
		file("in/b.json", "{\"b\": {\"y\": \"s\"}}");
		file("in/notes.txt", "none");
		String out = dir.resolve("out").toString();

		// The folder form writes one name.avro into the output folder for each .json file and
		// reports any other file as skipped.
		String printed = run("-input", dir.resolve("in").toString(), "-output", out);

		assertTrue(printed.contains("Skipping: notes.txt"));
		assertTrue(read(out + "/a.json.avro").contains(field("x", "\"long\"")));
		assertTrue(read(out + "/b.json.avro").contains(field("y", "\"string\"")));
		assertFalse(Files.exists(dir.resolve("out/notes.txt.avro")));
	}

	@Test
	void mergesANewSampleIntoAnExistingSchema() throws Exception {
		String avro = file("old.avro", "{\"avroSchema\": ["
				+ "{\"type\": \"record\", \"name\": \"order.header\", \"fields\": [{\"name\": \"id\", \"type\": \"long\"}]},"
				+ "{\"type\": \"record\", \"name\": \"order\", \"fields\": [{\"name\": \"header\", \"type\": \"order.header\"},"
				+ " {\"name\": \"total\", \"type\": \"long\"}, {\"name\": \"paid\", \"type\": \"boolean\"},"
				+ " {\"name\": \"count\", \"type\": \"long\"}]}],"
				+ " \"annotations\": [{\"path\": \"order.header\", \"isTable\": \"true\", \"tableName\": \"hdr\"}]}");
		String input = file("new.json", "{\"order\": {\"header\": {\"id\": 8, \"at\": 1.5}, \"total\": 12.5,"
				+ " \"paid\": 1, \"count\": \"many\", \"extra\": {\"z\": true}}}");

		// With -avro and no -output, the merged schema is written to the avro path with _NEW.avro
		// appended.
		run("-avro", avro, "-input", input);
		String schema = read(avro + "_NEW.avro");

		assertTrue(schema.contains(field("at", "\"double\"")), schema);
		// Taken together, these assertions show the widening rules. A long meeting a double
		// becomes double, any type meeting a string becomes string, and a boolean meeting a number
		// stays boolean.
		assertTrue(schema.contains(field("total", "\"double\"")), "long widens to double");
		assertTrue(schema.contains(field("count", "\"string\"")), "any type widens to string");
		assertTrue(schema.contains(field("paid", "\"boolean\"")), "boolean does not become long");
		int extra = schema.indexOf("\"name\": \"order.extra\", \"fields\"");
		assertTrue(extra > 0 && extra < schema.indexOf("\"name\": \"order\", \"fields\""), "children stay before parents");
		// Existing annotations are carried into the merged schema unchanged.
		assertTrue(schema.contains("{ \"path\": \"order.header\", \"isTable\": \"true\", \"tableName\": \"hdr\"}"));

		String other = dir.resolve("other.avro").toString();
		// The schema has no invoice root, so nothing is merged and no output file is written.
		run("-avro", avro, "-input", file("invoice.json", "{\"invoice\": {\"id\": 1}}"), "-output", other);
		assertFalse(Files.exists(Path.of(other)), "a root that the schema lacks is not merged");
	}

	@Test
	void printsArgumentErrors() throws Exception {
		String usage = "command parameters: -input <File | Dir>";
		assertTrue(run().contains(usage));
		assertTrue(run("-input").contains(usage));
		// When arguments are given but there is no -input, only an error line is printed. No
		// arguments at all, or a bare -input, print the usage text instead.
		assertEquals("ERROR: Missing input file.", run("-output", "x").trim());
		String missing = dir.resolve("missing.json").toString();
		assertEquals("ERROR: Input does not exist: " + missing, run("-input", missing).trim());
		// When -avro is given, a directory is refused as input.
		assertEquals("ERROR: Input file is not a valid json file: " + dir,
				run("-avro", file("old.avro", "{}"), "-input", dir.toString()).trim());
		String noAvro = dir.resolve("none.avro").toString();
		assertEquals("ERROR: Input Avro does not exist or not a valid avro file: " + noAvro,
				run("-avro", noAvro, "-input", file("a.json", "{}")).trim());
	}
}

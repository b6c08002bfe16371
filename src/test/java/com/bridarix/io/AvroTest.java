/*
 * Exercises Avro.parse, which reads JSON records and path annotations, fills a shared
 * name-to-record map and a table-name-to-record-name map, and returns the records. Each test
 * parses one model into the fields modelMap and tables, then checks parent links, table and key
 * flags, map merging and encryption names. Tests that parse twice clear modelMap in between, so
 * each parse starts with no known records.
 */
package com.bridarix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvroTest {
	/**
	 * The %s slot takes the annotation objects. Child records come before the root record that
	 * refers to them by name.
	 */
	private static final String ORDER = "{\"avroSchema\": ["
			+ "{\"type\": \"record\", \"name\": \"order.lines\", \"fields\": [{\"name\": \"sku\", \"type\": \"string\"},"
			+ " {\"name\": \"qty\", \"type\": \"long\"}]},"
			+ "{\"type\": \"record\", \"name\": \"order.customer\", \"fields\": [{\"name\": \"name\", \"type\": \"string\"}]},"
			+ "{\"type\": \"record\", \"name\": \"order\", \"fields\": [{\"name\": \"id\", \"type\": \"long\"},"
			+ " {\"name\": \"lines\", \"type\": {\"type\": \"array\", \"items\": \"order.lines\"}},"
			+ " {\"name\": \"customer\", \"type\": \"order.customer\"}]}"
			+ "], \"annotations\": [%s]}";

	private final Map<String, Avro.Record> modelMap = new HashMap<>();
	private final Map<String, String> tables = new HashMap<>();

	/**
	 * The crypto lookup accepts only the name "aes", so parsing refuses any other encryptionName.
	 */
	private List<Avro.Record> parse(String model, String annotations) throws IOException {
		return Avro.parse(new StringReader(String.format(model, annotations)), modelMap, tables,
				name -> "aes".equals(name));
	}

	/**
	 * Lists a record's key field names in the order getKeys returns them.
	 */
	private static List<String> keys(Avro.Record record) {
		return record.getKeys().stream().map(Avro.Record.Field::getName).toList();
	}

	@Test
	void buildsTablesAndKeysFromAnnotations() throws IOException {
		List<Avro.Record> model = parse(ORDER, "{\"path\": \"order.customer\", \"isTable\": \"true\", \"tableName\": \"customers\"},"
				+ "{\"path\": \"order.lines.qty\", \"isKey\": \"true\"}");

		Avro.Record order = modelMap.get("order");
		Avro.Record customer = modelMap.get("order.customer");
		assertEquals(3, model.size());
		assertEquals(order, customer.getParent());
		// These assertions expect that marking the child order.customer as a table also marks its
		// parent order as a table and as persistent.
		assertTrue(order.isTable() && order.isPersistent());
		assertEquals("order.customer", tables.get("customers"));
		assertTrue(customer.isTable());
		assertEquals("customers", order.getFieldsMap().get("customer").getTableName());
		assertTrue(order.getFieldsMap().get("customer").isTable());
		// With no key annotation, a record's key is its first primitive field: id for order and
		// name for customer.
		assertEquals(List.of("id"), keys(order));
		assertEquals(List.of("name"), keys(customer));
		assertEquals(List.of("qty"), keys(modelMap.get("order.lines")), "a declared key wins over the first primitive");
	}

	@Test
	void mergesTheKeyBranchesOfAMap() throws IOException {
		String prices = "{\"avroSchema\": ["
				+ "{\"type\": \"record\", \"name\": \"order.prices.us\", \"fields\": [{\"name\": \"amount\", \"type\": \"long\"}]},"
				+ "{\"type\": \"record\", \"name\": \"order.prices.eu\", \"fields\": [{\"name\": \"amount\", \"type\": \"long\"},"
				+ " {\"name\": \"vat\", \"type\": \"double\"}, {\"name\": \"tags\", \"type\": {\"type\": \"array\", \"items\": \"string\"}}]},"
				+ "{\"type\": \"record\", \"name\": \"order.prices\", \"fields\": [{\"name\": \"us\", \"type\": \"order.prices.us\"},"
				+ " {\"name\": \"eu\", \"type\": \"order.prices.eu\"}]},"
				+ "{\"type\": \"record\", \"name\": \"order\", \"fields\": [{\"name\": \"id\", \"type\": \"long\"},"
				+ " {\"name\": \"prices\", \"type\": \"order.prices\"}]}"
				+ "], \"annotations\": [%s]}";
		parse(prices, "{\"path\": \"order.prices\", \"isMap\": \"true\"}");

		Avro.Record map = modelMap.get("order.prices");
		assertTrue(map.isMap());
		// The map's two value records merge into one field list. It holds amount, then the added
		// prices_key, then vat and tags, which only eu has. The shared amount appears once.
		assertEquals(List.of("amount", "prices_key", "vat", "tags"),
				map.getFields().stream().map(Avro.Record.Field::getName).toList());
		assertEquals(map.getFields().size(), map.getFieldsMap().size());
		assertEquals(List.of("prices_key"), keys(map));
		// The branch records are folded into the map record, so their own names no longer appear
		// in modelMap.
		assertFalse(modelMap.containsKey("order.prices.us"));
		assertFalse(modelMap.containsKey("string"), "an array of primitives names no record");
	}

	@Test
	void checksEncryptionNamesWithTheCryptoManager() throws IOException {
		parse(ORDER, "{\"path\": \"order.customer.name\", \"isEncrypted\": \"true\", \"encryptionName\": \"aes\"}");
		Avro.Record.Field name = modelMap.get("order.customer").getFieldsMap().get("name");
		assertTrue(name.isEncrypted());
		assertEquals("aes", name.getCryptoName());

		// Clearing resets modelMap, so the second parse starts with no records from the first.
		modelMap.clear();
		IOException refused = assertThrows(IOException.class, () -> parse(ORDER,
				"{\"path\": \"order.customer.name\", \"isEncrypted\": \"true\", \"encryptionName\": \"des\"}"));
		assertTrue(refused.getMessage().contains("des"));
		modelMap.clear();
		assertThrows(IOException.class, () -> parse(ORDER,
				"{\"path\": \"order.customer\", \"isEncrypted\": \"true\", \"encryptionName\": \"aes\"}"),
				"only a field without a record can be encrypted");
	}

	@Test
	void rejectsABadModel() {
		IOException missing = assertThrows(IOException.class,
				() -> parse(ORDER, "{\"path\": \"order.customer.email\", \"isKey\": \"true\"}"));
		assertTrue(missing.getMessage().contains("field not found: email"));
		modelMap.clear();
		// Renaming every type key to kind leaves the schema with no record declarations, and parse
		// rejects that with an IOException.
		assertThrows(IOException.class, () -> parse(ORDER.replace("\"type\": \"record\"", "\"kind\": \"record\""), ""));
	}
}

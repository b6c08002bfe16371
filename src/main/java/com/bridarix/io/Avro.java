/*
 * Builds an in-memory model of records and fields from a JSON mapping document that holds an
 * "avroSchema" array followed by an "annotations" array, then tags that model for table storage.
 * parse reads records through readRecord and readFields into a list and into modelMap (type name
 * to Record), links parents by dotted name, marks the root as a persistent table, applies each
 * annotation's table, map, array-map and field flags, then collapses map entry levels and assigns
 * keys. modelMap and tablesNamesMap (table name to record path) are shared, mutated state passed
 * through every step, so the steps must run in that order. Static helpers also write records as
 * Avro-style JSON and look up a message-type value by key path in a JSON stream.
 */
package com.bridarix.io;

import com.bridarix.io.Avro.Record.Field;
import com.bridarix.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.stream.JsonParser;

public class Avro {
	/**
	 * Path segment that stands for a generated key level in record names.
	 */
	private static final String GENEREC_FIELD_NAME = "<KEY>";
	private static final Logger logger = Logger.getLogger(Avro.class);
	
	/**
	 * Kind of a field. The parsing in this class assigns Primitive for the names listed in
	 * getFieldType, Array for "type": "array", and Record for any other type name; the JSON
	 * adapters and toString also render a Map kind.
	 */
	public static enum Type {
		Primitive,
		Record,
		Array,
		Map;
	}
	
	/**
	 * One named record of the model. Type names are dotted paths, and a nested record is looked up
	 * in modelMap as its parent's name plus "." plus the field name, so "root.orders" holds the
	 * record behind field orders of "root". The flags are filled in by the annotation steps and
	 * read by setUpKeys.
	 */
	public static class Record {
		private Record parent;
		private Field parentField;
		private String typeName;
		private boolean isMap;
		private boolean isArrayMap;
		private boolean isTable;
		private boolean isPersistent;
		private boolean isIgnored;
		private boolean isParent;
		private String tableName;
		private boolean containsArrayMap;
		private boolean isOneToOne;
		private List<Field> fields = new ArrayList<Field>();
		/**
		 * fields keeps declaration order while fieldsMap indexes the same Field objects by name;
		 * addField updates both, but setFields replaces only the list, so a caller of setFields
		 * must refill fieldsMap, as copyFieldsToMap does.
		 */
		private Map<String, Field> fieldsMap = new HashMap<String, Field>();
		/**
		 * Filled by setUpKeys, in field order, after the map entry levels are removed.
		 */
		private List<Field> keys = new ArrayList<Field>();

		public Record getParent() {
			return parent;
		}
		
		public void setParent(Record parent) {
			this.parent = parent;
		}
		
		public Field getParentField() {
			return parentField;
		}
		
		public void setParentField(Field field) {
			this.parentField = field;
		}
		
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		
		public String getTypeName() {
			return typeName;
		}
		
		public boolean isMap() {
			return isMap;
		}
		
		public void setMap(boolean isMap) {
			this.isMap = isMap;
		}
		
		public boolean isArrayMap() {
			return isArrayMap;
		}
		
		public void setArrayMap(boolean isArrayMap) {
			this.isArrayMap = isArrayMap;
		}
		
		public boolean isTable() {
			return isTable;
		}
		
		public void setTable(boolean isTable) {
			this.isTable = isTable;
		}
		
		public boolean isPersistent() {
			return isPersistent;
		}
		
		public void setPersistent(boolean isPersistent) {
			this.isPersistent = isPersistent;
		}
		
		public boolean isIgnored() {
			return isIgnored;
		}
		
		public void setIgnored(boolean isIgnored) {
			this.isIgnored = isIgnored;
		}

		public List<Field> getFields() {
			return fields;
		}

		public void setFields(List<Field> fields) {
			this.fields = fields;
		}
		
		public Map<String, Field> getFieldsMap() {
			return fieldsMap;
		}

		public boolean isParent() {
			return isParent;
		}

		public void setParent(boolean isParent) {
			this.isParent = isParent;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public List<Field> getKeys() {
			return keys;
		}

		public void setKeys(List<Field> keys) {
			this.keys = keys;
		}

		public boolean isContainsArrayMap() {
			return containsArrayMap;
		}

		public void setContainsArrayMap(boolean containsArrayMap) {
			this.containsArrayMap = containsArrayMap;
		}

		public boolean isOneToOne() {
			return isOneToOne;
		}

		public void setOneToOne(boolean isOneToOne) {
			this.isOneToOne = isOneToOne;
		}

		/**
		 * readRecord passes a null parent; setParentsHeirarchy sets the real one once every record
		 * has been read.
		 */
		public Record(Record parent, String typeName) {
			this.parent = parent;
			this.typeName = typeName;
			this.keys  = new ArrayList<Field>();
		}
		
		public void addField(Type type, String name, String typeName) {
			addField(type, name, typeName, null);
		}
		
		/**
		 * Adds a field or reuses the one already stored under the same name, so a name is never
		 * listed twice. A reused field keeps its kind, and its type name changes only when it is
		 * currently "string". With a referenced record given, both sides are linked, so the
		 * record's parentField points back at this field. Example: adding "prices_key" of type
		 * "string" twice leaves a single field.
		 */
		public void addField(Type type, String name, String typeName, Record referencedRecord) {
			Field f = fieldsMap.get(name);
			if (f == null) {
				f = new Field(type, name, typeName);
				fieldsMap.put(name, f);
				fields.add(f);
			} else if ("string".equals(f.typeName))
				f.typeName = typeName;
			if (referencedRecord != null) {
				referencedRecord.setParentField(f);
				f.setReferencedRecord(referencedRecord);
			}
		}
		
		/**
		 * Writes a record as {"type": "record", "name": ..., "fields": [...]}, each field going
		 * through getFieldJSONAdapter.
		 */
		static JSON.Adapter<Record> getJSONAdapter() throws IOException {
			return new JSON.Adapter<Record>() {
				public void write(Record record, int mode, JSON.Writer jsonWriter) throws IOException {
					jsonWriter.write("type", "record");
					jsonWriter.write("name", record.getTypeName());
					jsonWriter.write("fields", record.getFields(), getFieldJSONAdapter());
				}
			};
		}
		
		/**
		 * Array and Map fields get a nested type object, e.g. an Array field with items
		 * "root.lines" writes "type": {"type": "array", "items": "root.lines"}; every other kind
		 * writes its type name as a plain string.
		 */
		static JSON.Adapter<Field> getFieldJSONAdapter() throws IOException {
			return new JSON.Adapter<Field>() {
				public void write(Field field, int mode, JSON.Writer jsonWriter) throws IOException {
					jsonWriter.write("name", field.getName());
					String typeName = field.getTypeName();
					switch (field.getType()) {
					case Array:
						jsonWriter.write("type", new Object(), new JSON.Adapter<Object>() {
							public void write(Object obj, int mode, JSON.Writer jsonWriter) throws IOException {
								jsonWriter.write("type", "array");
								jsonWriter.write("items", typeName);
							}
						});
						break;
						
					case Map:
						jsonWriter.write("type", new Object(), new JSON.Adapter<Object>() {
							public void write(Object obj, int mode, JSON.Writer jsonWriter) throws IOException {
								jsonWriter.write("type", "map");
								jsonWriter.write("values", typeName);
							}
						});
						break;
	
					default:
						jsonWriter.write("type", typeName);
						break;
					}
				}
			};
		}
		
		/**
		 * Builds the same shape as the JSON adapter with toJson; the fields list, one field per
		 * line, is inserted unquoted because it starts with "[".
		 */
		public String toString() {
			return toJson("type", "record", "name", typeName, "fields", toString(fields));
		}

		private String toString(List<Field> fields) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			int i = 0;
			for (Field f : fields) {
				if (i++ > 0)
					sb.append(",");
				sb.append("\n  ").append(f);
			}
			sb.append("\n]");
			return sb.toString();
		}
		
		/**
		 * Inner, non-static class, so each Field is created through a Record instance, as addField
		 * does.
		 */
		public class Field {
			private Type type;
			private String name;
			private String typeName;
			private Record referencedRecord;
			private boolean isMap;
			private boolean isMapArray;
			private boolean isTable;
			private boolean isParent;
			private boolean isKey;
			private boolean isPersistent;
			private boolean isIgnored;
			private String tableName;
			private boolean isGenerated;
			private boolean isOneToOne;
			private boolean isEncrypted;
			private String cryptoName;
			
			public Type getType() {
				return type;
			}

			public void setType(Type type) {
				this.type = type;
			}

			public String getName() {
				return name;
			}
			
			public void setName(String name) {
				this.name = name;
			}
			
			public String getTypeName() {
				return typeName;
			}

			public void setTypeName(String typeName) {
				this.typeName = typeName;
			}
			
			public Record getReferencedRecord() {
				return referencedRecord;
			}
			
			public void setReferencedRecord(Record referencedRecord) {
				this.referencedRecord = referencedRecord;
			}
			
			public boolean isMap() {
				return isMap;
			}
			
			public void setMap(boolean isMap) {
				this.isMap = isMap;
			}
			
			public boolean isTable() {
				return isTable;
			}
			
			public boolean isMapArray() {
				return isMapArray;
			}
			
			public void setMapArray(boolean isMapArray) {
				this.isMapArray = isMapArray;
			}
			
			public void setTable(boolean isTable) {
				this.isTable = isTable;
			}
			
			public boolean isParent() {
				return isParent;
			}
			
			public void setParent(boolean isParent) {
				this.isParent = isParent;
			}
			
			public boolean isKey() {
				return isKey;
			}
			
			public void setKey(boolean isKey) {
				this.isKey = isKey;
			}
			
			public String getTableName() {
				return tableName;
			}
			
			public void setTableName(String tableName) {
				this.tableName = tableName;
			}
			
			public boolean isGenerated() {
				return isGenerated;
			}
			
			public  void setGenerated(boolean isGenerated) {
				this.isGenerated = isGenerated;
			}
			
			public boolean isPersistent() {
				return isPersistent;
			}
			
			public void setPersistent(boolean isPersistent) {
				this.isPersistent = isPersistent;
			}
			
			public boolean isIgnored() {
				return isIgnored;
			}
			
			public void setIgnored(boolean isIgnored) {
				this.isIgnored = isIgnored;
			}
			
			public boolean isOneToOne() {
				return isOneToOne;
			}
			
			public void setOneToOne(boolean isOneToOne) {
				this.isOneToOne = isOneToOne;
			}
			
			public boolean isEncrypted() {
				return isEncrypted;
			}
			
			public void setEncrypted(boolean isEncrypted) {
				this.isEncrypted = isEncrypted;
			}
			
			public String getCryptoName() {
				return cryptoName;
			}
			
			public void setCryptoName(String encryptionName) {
				this.cryptoName = encryptionName;
			}
			
			public Field(Type type, String name, String typeName) {
				this.type = type;
				this.name = name;
				this.typeName = typeName;
			}
			
			/**
			 * Equality is by name only, with type and flags ignored; a field with a null name
			 * equals nothing. merge relies on this through removeAll to drop fields whose name is
			 * already taken.
			 */
			@Override
			public boolean equals(Object obj) {
				if (obj instanceof Field) {
					return name != null && name.equals(((Field)obj).name);
				}
				return false;
			}
			
			/**
			 * Mirrors getFieldJSONAdapter using toJson; the nested type object is passed whole
			 * because it starts with "{".
			 */
			public String toString() {
				switch (type) {
				case Array:
					return toJson("name", name, "type", toJson("type", "array", "items", typeName));
				case Map:
					return toJson("name", name, "type", toJson("type", "map", "values", typeName));
	
				default:
					return toJson("name", name, "type", typeName);
				}
			}
		}
	}

	/**
	 * Runs the converter's parse before writeAvro, then flushes writer so the written text reaches
	 * its destination.
	 */
	public static void jsonToAvro(BufferedInputStream inputStream, String messageType, Writer writer, boolean trimAfterDash) throws IOException {
		JsonToAvro converter = new JsonToAvro(inputStream, messageType, trimAfterDash);
		converter.parse();
		converter.writeAvro(writer);
		writer.flush();
	}
	
	/**
	 * Expects the sections in order, "avroSchema" first and "annotations" second, because each
	 * step reads on from where the previous one left the shared parser. modelMap and
	 * tablesNamesMap are filled as side effects, and the returned list holds the records in schema
	 * order.
	 */
	public static List<Record> parse(Reader reader, Map<String, Record> modelMap, Map<String, String> tablesNamesMap, CryptoManager cryptoManger) throws IOException {
		JsonParser parser = JSON.createParser(reader);
		
		// Skip the start event of the root object
		if (parser.hasNext())
			parser.next();
		
		List<Record> avroModel= parseAvroModel(parser, reader, modelMap);
		setParentsHeirarchy(avroModel, modelMap);
		// Only the first parentless record in schema order is the root; it is made a persistent
		// table before any annotation is applied.
		Record rootRecord = getRoot(avroModel);
		if (rootRecord == null)
			throw new IOException("Inavlid Avro/mapping model format: no root record found");
		rootRecord.setTable(true);
		rootRecord.setPersistent(true);
		parseAnnotations(parser, avroModel, modelMap, tablesNamesMap, cryptoManger);
		postPrecessAnnotations(avroModel, modelMap, tablesNamesMap);
		return avroModel;
	}
	
	/**
	 * Reads the "avroSchema" key and its array, one record per readRecord call. If the first key
	 * is anything else, nothing is read and an empty list is returned with an error logged; parse
	 * then fails for lack of a root.
	 */
	public static List<Record> parseAvroModel(JsonParser parser, Reader reader, Map<String, Record> modelMap) throws IOException {
		List<Record> avroModel = new ArrayList<Record>();
		
		if (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			if (event == JsonParser.Event.KEY_NAME) {
				if("avroSchema".equals(parser.getString()) && parser.hasNext()) {
					event = parser.next();
					if (event == JsonParser.Event.START_ARRAY) {
						while (parser.hasNext()) {
							Object result = readRecord(parser, modelMap); 
							if (result instanceof Record) {
								Record record = (Record) result;
								avroModel.add(record);
								// Registering each record as soon as it is read lets readFields of
								// a later record resolve it as a field's referenced record; a
								// record referenced before it is defined stays unresolved.
								modelMap.put(record.getTypeName(), record);
							} else if (result instanceof JsonParser.Event) {
								if (result == JsonParser.Event.END_ARRAY)
									break;
								throw new IOException("Inavlid Avro/mapping model format: no end array in avro model");
							} else {
								// This should never happen!
								throw new IllegalStateException("parseAvroModel: Invalid return type from readRecord");
							}
						}
					}
				}
			}
		}
		
		if(avroModel.size()==0)
			logger.error("Avro.parseAvroModel", "Inavlid or empty Avro file format");
		
		return avroModel;
	}
	
	/**
	 * Reads one record object and returns it, or returns the END_ARRAY event when the schema array
	 * ends. Only the keys "type" (with value "record"), "name" and "fields" are accepted, and
	 * "name" must come before "fields" because readFields adds to the record created by "name".
	 * Example: {"type": "record", "name": "root.orders", "fields": [...]} yields a Record named
	 * "root.orders" with no parent yet.
	 */
	private static Object readRecord(JsonParser parser, Map<String, Record> modelMap) throws IOException {
		JsonParser.Event event = parser.next();
		Record record = null;
		if (event == JsonParser.Event.START_OBJECT) {
			String keyName = null;
			while (parser.hasNext()) {
				event = parser.next();
				switch (event) {
				case KEY_NAME:
					keyName = parser.getString();
					if("fields".equals(keyName))
						readFields(record, parser, modelMap);
					break;
				case VALUE_STRING:
					String value = parser.getString();
					if ("type".equals(keyName) && "record".equals(value))
						break;
					if ("name".equals(keyName)) {
						record = new Record(null, value);
						break;
					}
					throw new IOException("readRecord: Inavlid Avro/mapping model format: unknown key: " + keyName);
				
				case END_OBJECT:
					return record;
				
				default:
					throw new IOException("readRecord: Inavlid Avro/mapping model format: unknown event: " + event);
				}
			}
			// Reached only when the stream ends inside the record object.
			if (record == null)
				throw new IOException("Inavlid Avro/mapping model format: no record found");
			return record;
		} else if (event == JsonParser.Event.END_ARRAY) {
			return event;
		} else
			throw new IOException("Inavlid Avro/mapping model format: no start object in avro model record");
	}

	/**
	 * Reads the fields array of one record. Nested objects are flattened, since START_OBJECT and
	 * END_OBJECT are skipped, and a field is added as soon as both its name and its type are
	 * known. Example: {"name": "lines", "type": {"type": "array", "items": "root.orders.lines"}}
	 * sets fieldName, then isArray, then fieldType from "items", and adds an Array field.
	 */
	private static void readFields(Record record, JsonParser parser, Map<String, Record> modelMap) throws IOException {
		JsonParser.Event event = parser.next();
		String fieldName = null;
		String fieldType = null;
		boolean isArray = false;
		if (event == JsonParser.Event.START_ARRAY) {
			String keyName = null;
			while (parser.hasNext()) {
				event = parser.next();
				switch (event) {
				case KEY_NAME:
					keyName = parser.getString();
					break;
				case VALUE_STRING:
					String value = parser.getString();
					if ("name".equals(keyName))
						fieldName = value;
					else if ("type".equals(keyName)) {
						if(value.equals("array"))
							isArray = true;
						else
							fieldType = value;
					}	else if ("items".equals(keyName) && isArray) {
							fieldType = value;
					}
					else {
						throw new IOException("readFields: Inavlid Avro/mapping model format: unknown key: " + keyName);
					}
					if (fieldName != null && fieldType != null) {
						// Finds only records already in modelMap, such as those earlier in the
						// schema array; otherwise the field keeps no referenced record.
						Record referencedRecord = modelMap.get(fieldType);
						if (isArray)
							record.addField(Type.Array, fieldName, fieldType, referencedRecord);
						else
							record.addField(getFieldType(fieldType), fieldName, fieldType, referencedRecord);
						// Reset after each add so the next field object starts with nothing known.
						fieldName = null;
						fieldType = null;
						isArray = false;
					}
					break;
				
				case END_OBJECT:
				case START_OBJECT:
					break;
				
				case END_ARRAY:
					return;
				
				default:
					throw new IOException("readRecord: Inavlid Avro/mapping model format: unknown event: " + event);
				}
			}
		} else {
			throw new IOException("Inavlid Avro/mapping model format: no start object in avro model record");
		}
	}
	
	/**
	 * Maps the listed primitive names to Primitive and any other name, taken as a record type
	 * name, to Record; "array" never reaches here because readFields handles it first.
	 */
	private static Type getFieldType(String fieldType) {
		if (fieldType.equals("string"))
			return Type.Primitive;
		if (fieldType.equals("boolean"))
			return Type.Primitive;
		if (fieldType.equals("int"))
			return Type.Primitive;
		if (fieldType.equals("long"))
			return Type.Primitive;
		if (fieldType.equals("double"))
			return Type.Primitive;
		if (fieldType.equals("date"))
			return Type.Primitive;
		if (fieldType.equals("timestamp"))
			return Type.Primitive;
		return Type.Record;
	}
	
	/**
	 * Links each record to the record named by its name minus the last segment, e.g.
	 * "root.orders.lines" to "root.orders". A name with no dot, or whose prefix is not in
	 * modelMap, leaves the parent null, and getRoot then treats it as a root.
	 */
	private static void setParentsHeirarchy(List<Record> avroModel, Map<String, Record> modelMap) {
		for (Record record : avroModel) {
			String typeName = record.getTypeName();
			int index = typeName.lastIndexOf('.');
			if (index != -1) {
				record.setParent(modelMap.get(typeName.substring(0, index)));
			}
		}
	}
	
	/**
	 * Continues on the parser right after the schema array, so the "annotations" key must be the
	 * next one. Each readAnnotation call handles one object and returns false at the array's end,
	 * which ends the empty loop. A missing section only logs an error and leaves the model
	 * unannotated.
	 */
	private static void parseAnnotations(JsonParser parser, List<Record> avroModel, Map<String, Record> modelMap,
			Map<String, String> tablesNamesMap, CryptoManager cryptoManger) throws IOException {
		if (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			if (event == JsonParser.Event.KEY_NAME && parser.getString().equals("annotations")) {
				if (parser.hasNext()){
					event = parser.next();
					if (event != JsonParser.Event.START_ARRAY) {
						logger.error("parseAnnotations", "Annotations section must be an array");
						return;
					}
				}
				while (parser.hasNext() && readAnnotation(parser, avroModel, modelMap, tablesNamesMap, cryptoManger)) { }
			} else {
				logger.error("parseAnnotations", "No annotations section found.  Found section: " + parser.getString());
			}
		} else {
			logger.error("parseAnnotations", "No annotations section found");
		}
	}
	
	/**
	 * Chosen per annotation object: Field is the default once a path is read, and isTable, isMap
	 * or isArrayMap with value "true" override it; isMap becomes ArrayMap when the path holds a
	 * comma.
	 */
	private enum AnnotationType {
		Table,
		Map,
		ArrayMap,
		Field
	};
	
	/**
	 * Collects one annotation object's string values and applies them on END_OBJECT. All values
	 * must be JSON strings: a JSON boolean or number falls into the default branch and raises an
	 * IOException. isKey and isParent need exactly "true", isPersistent is true unless exactly
	 * "false", and isIgnored, isOneToOne and isEncrypted are true for any value other than
	 * "false".
	 */
	private static boolean readAnnotation(JsonParser parser, List<Record> avroModel, Map<String, Record> modelMap, Map<String, String> tablesNamesMap, CryptoManager cryptoManger) throws IOException {
		String keyName = null;
		AnnotationType annotationType = null;
		String recordName = null;
		String fieldName = null;
		String tableName = null;
		boolean isKey = false;
		boolean isParent = false;
		boolean isPersistent = true;
		boolean isIgnored = false;
		boolean isOneToOne = false;
		boolean isEncrypted = false;
		String encryptionName = null;
		
		while (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			switch (event) {
			case KEY_NAME:
				keyName = parser.getString();
				break;

			case VALUE_STRING:
				String value = parser.getString();
				// Splits the path at its last dot. Example: "root.orders.lines" gives recordName
				// "root.orders" and, on END_OBJECT, the field name "lines"; a comma list such as
				// "root.rec.items,code" gives recordName "root.rec" and field name "items,code".
				if ("path".equals(keyName)) {
					int index = value.lastIndexOf('.');
					if (index != -1) {
						recordName = value.substring(0, index);						
					} else {
						logger.error("readAnnotation", "Annotation 'path' is not correct", value);
					}
					fieldName = value;
					// Sets Field only when no kind has been chosen yet, so an isTable placed
					// before path is kept.
					if (annotationType == null)
						annotationType = AnnotationType.Field;
				} else if ("isMap".equals(keyName)) {
					// path must come before isMap because the comma test reads fieldName.
					if ("true".equals(value))
						if(fieldName.indexOf(",")!=-1)
							annotationType = AnnotationType.ArrayMap;
						else	
							annotationType = AnnotationType.Map;
				} else if ("isArrayMap".equals(keyName)) {
					if ("true".equals(value))
						annotationType = AnnotationType.ArrayMap;
				} else if ("isTable".equals(keyName)) {
					if ("true".equals(value))
						annotationType = AnnotationType.Table;
				} else if ("tableName".equals(keyName)) {
					tableName = value;
				} else if ("isKey".equals(keyName)) {
					isKey = "true".equals(value);
				} else if ("isParent".equals(keyName)) {
					isParent = "true".equals(value);
				} else if ("isPersistent".equals(keyName)) {
					isPersistent = !"false".equals(value);
				} else if ("isIgnored".equals(keyName)) {
					isIgnored = !"false".equals(value);
				} else if ("isOneToOne".equals(keyName)) {
					isOneToOne = !"false".equals(value);
				} else if ("isEncrypted".equals(keyName)) {
					isEncrypted = !"false".equals(value);;
				} else if ("encryptionName".equals(keyName)) {
					encryptionName = value;
				} 
				break;
			
			case END_OBJECT:
				// getPhysicalName is called with ignoreCount 1 so a record name ending in <KEY>
				// keeps that segment, which getRecordsNames later expands to every sibling record.
				addAnnotation(avroModel, modelMap, tablesNamesMap, annotationType, getPhysicalName(modelMap, recordName, 1), getFieldName(fieldName), tableName, recordName, isKey, isParent, isPersistent, isIgnored, isOneToOne, isEncrypted, encryptionName, cryptoManger);
				return true;
			
			case START_OBJECT:
				break;
			
			case END_ARRAY:
				return false;
			
			default:
				throw new IOException("Inavlid Avro/mapping model format: unknown JSON event: " + event);
			}
		}
		
		throw new IOException("readAnnotation: Inavlid Avro/mapping model format: reached end of file without finishing the annotation");
	}

	/**
	 * Applies one annotation. The kind-specific step marks the field, and for a name ending in
	 * <KEY> every matching field; the field it returns gets isKey; setOtherFlags then spreads the
	 * persistence, parent, ignore, one-to-one and encryption flags to every expanded record and
	 * comma-separated field. recordName is the physical name, originalRecName the record part of
	 * the path as written, with any <KEY> segments.
	 */
	private static void addAnnotation(List<Record> avroModel,
			Map<String, Record> modelMap, Map<String, String> tablesNamesMap,
			AnnotationType annotationType, String recordName, String fieldName,
			String tableName, String originalRecName, boolean isKey, boolean isParent, boolean isPersistent, boolean isIgnored, 
			boolean isOneToOne, boolean isEncrypted, String encryptionName, CryptoManager cryptoManger) throws IOException {
		if (recordName == null)
			throw new IOException("Inavlid Avro/mapping model format: 'record' not defined in annotation");
		
		if (fieldName == null)
			throw new IOException("Inavlid Avro/mapping model format: 'field' not defined in annotation");
		
			if (tableName == null && annotationType == AnnotationType.ArrayMap)
				throw new IOException("Inavlid Avro/mapping model format: 'table' not defined in arrayMap annotation");
		
		logger.info("Adding Annotation to: "  + fieldName + "  in: " + recordName);
		
		Field field = null;
		switch (annotationType) {
		case Table:
			field = setAsTable(modelMap, tablesNamesMap, recordName, fieldName, originalRecName, tableName);
			// For a persistent parent table, table names are also pushed down to every nested
			// Record-typed field, see setParentTableName.
			if (isPersistent && isParent) {
				setParentTableName(modelMap, tablesNamesMap, null, recordName, fieldName, tableName);
			}
			break;
			
		case Map:
			field = setAsMap(modelMap, tablesNamesMap, recordName, fieldName, originalRecName, tableName);
			break;
		case ArrayMap:
			field = setAsArrayMap(modelMap, tablesNamesMap, recordName, fieldName, tableName);
			break;
			
		case Field:
			fieldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
			field = getField(modelMap, recordName, fieldName);
			if (tableName != null)
				setTableAilas(modelMap, tablesNamesMap, recordName, fieldName, originalRecName, tableName); 
			break;
			
		default:
			throw new IOException("Inavlid Avro/mapping model format: unknown annotation type: " + annotationType);
		}

		// Only the single field returned above gets isKey; for Table, Map and ArrayMap over a name
		// ending in <KEY> that is the field of the first matching record.
		if (field != null) {
			field.setKey(isKey);
		} else {
			throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
		}
		
		setOtherFlags(modelMap, recordName, fieldName, isPersistent, isParent, isIgnored, isOneToOne, isEncrypted, encryptionName, cryptoManger);
	}
	
	/**
	 * Names the table of a field and, recursively, of every Record-typed field beneath it by
	 * appending field names to the parent's table name. Example: tableName "ORD" on field orders
	 * of root sets orders to "ORD" and maps "ORD" to "root.orders"; a Record-typed field lines of
	 * record root.orders then becomes "ORD.lines", mapped to "root.orders.lines". The child record
	 * is looked up as rec + "." + fieldName and must exist in modelMap.
	 */
	private static void setParentTableName(Map<String, Record> modelMap, Map<String, String> tablesNamesMap, String parentTableName, String recordName, String fieldName, String tableName) throws IOException {
		List<String> records = getRecordsNames(recordName, fieldName, modelMap);
		for (String rec : records) {
			Field field = getField(modelMap, rec, fieldName);
			if (field != null) {
				if (tableName != null)
					field.setTableName(tableName);
				else
					field.setTableName(parentTableName == null ? getFieldName(fieldName) : (parentTableName + "." + getFieldName(fieldName)));
				tablesNamesMap.put(field.getTableName(), rec + "." + fieldName);
			}
			Record childRecord = modelMap.get(rec + "." + fieldName);
			for (Field childField : childRecord.getFields()) {
				if (childField.getType() == Type.Record)
					setParentTableName(modelMap, tablesNamesMap, field.getTableName(), rec + "." + fieldName, childField.getName(), null);
			}
		}
	}

	/**
	 * Never returns null: a missing field is logged and raises an IOException, and recordName must
	 * name a record present in modelMap.
	 */
	private static Field getField(Map<String, Record> modelMap,
			String recordName, String fieldName) throws IOException {
		Record rec = modelMap.get(recordName);
		Field field = rec.getFieldsMap().get(fieldName); 
		if (field != null)
			return field;
		logger.error("getField", "field not found: " + fieldName + " in: " + recordName);
		throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
	}

	/**
	 * Applies the flags to each comma-separated field name in each record from getRecordsNames,
	 * and to the record that field references. isIgnored only ever turns on, so a field ignored by
	 * an earlier annotation or by setAsMap or setAsArrayMap stays ignored; the other flags are
	 * overwritten by the latest annotation.
	 */
	private static void setOtherFlags(Map<String, Record> modelMap,
			String recordName, String fieldName, boolean isPersistent, boolean isParent, boolean isIgnored, boolean isOneToOne, boolean isEncrypted, String encryptionName, CryptoManager cryptoManger) throws IOException {
		String[] fields = fieldName.split(",");
		for (String fName : fields) {
			List<String> records = getRecordsNames(recordName, fName, modelMap);
			for (String rec : records) {
				Field field = getField(modelMap, rec, fName);
				// isIgnored can be set only with true (one to many: case of multiple parents)
				field.setIgnored(field.isIgnored() ? true : isIgnored);
				field.setPersistent(isPersistent);
				field.setParent(isParent);
				field.setOneToOne(isOneToOne);
				
				//isEncrypted has to be a childless node, otherwise throw exception
				if(isEncrypted){
					if(field.getReferencedRecord()==null){
						// An unknown name raises an IOException inside the try, which the catch
						// wraps like any other failure, so the caller sees the "Unable to create
						// crypto" message with the first message in brackets.
						try {
							if(cryptoManger.hasCrypto(encryptionName))
								field.isEncrypted = isEncrypted;
							else
								throw new IOException("Inavlid Avro/mapping model, \"encryptionName\": ["+encryptionName+"] for field: [" + fieldName +"] is not a valid encryption name");
						} catch (Exception e) {
							throw new IOException("Unable to create crypto with name, \""+encryptionName+" for field: [" + fieldName +"] due to: [" + e.getMessage()+"]");
						}
						// The crypto name is stored only after hasCrypto has accepted it.
						field.cryptoName = encryptionName;
					}
					else
						throw new IOException("Inavlid Avro/mapping model format, \"isEncrypted\" flag is a filed level flag, It can't be set to: ["+fieldName+"] in: [" + recordName +"]");
				}
				
				Record tableRec = field.getReferencedRecord();
				if (tableRec != null) {
					tableRec.setPersistent(isPersistent);
					tableRec.setParent(isParent);
					// isIgnored can be set only with true (one to many: case of multiple parents)
					tableRec.setIgnored(tableRec.isIgnored() ? true : isIgnored);
					tableRec.setOneToOne(isOneToOne);
				}
			}
		}
	}

	/**
	 * Registers tableName for the physical record path plus field only when the name is unused, so
	 * the first annotation to claim a table name keeps its mapping; then sets the name on the
	 * field in each expanded record and on the record it references.
	 */
	private static void setTableAilas(Map<String, Record> modelMap,
			Map<String, String> tablesNamesMap, String recordName,
			String fieldName, String originalRecName, String tableName) throws IOException {
		if (tablesNamesMap.get(tableName) == null)
			tablesNamesMap.put(tableName, getPhysicalName(modelMap, recordName, 0) + "." + fieldName ); 
		List<String> records = getRecordsNames(recordName, fieldName, modelMap);
		for (String rec : records) {
			Field field = getField(modelMap, rec, fieldName);
			field.setTableName(tableName);
			if (field.getReferencedRecord() != null) field.getReferencedRecord().setTableName(tableName);
		}
	}

	/**
	 * Marks the field in every expanded record, and its child record rec + "." + fieldName, as a
	 * table. The table name is the alias when given; otherwise updateTablesNamesMap derives one
	 * only for paths containing <KEY>, and plain paths get no table name here. Returns the first
	 * record's field; an empty expansion raises an IOException.
	 */
	private static Field setAsTable(Map<String, Record> modelMap, Map<String, String> tablesNamesMap, 
			String recordName, String fieldName, String originalRecName, String aliasTableName) throws IOException {
		Field tableField = null;
		List<String> records = getRecordsNames(recordName, fieldName, modelMap);
		String tableName = null;
		if (aliasTableName != null) {
			tableName = aliasTableName;
			if (tablesNamesMap.get(tableName) == null)
				tablesNamesMap.put(tableName, getPhysicalName(modelMap, recordName, 0) + "." + fieldName); 
		} else
			tableName = updateTablesNamesMap(tablesNamesMap, records, originalRecName, fieldName);

		for (String rec : records) {
			Field field = getField(modelMap, rec, fieldName);
			field.setTable(true);
			if (tableName != null) field.setTableName(tableName);
			if (tableField == null) {
				tableField = field;
			}
			Record tableRec = modelMap.get(rec + "." + fieldName);
			if (tableRec != null) {
				tableRec.setTable(true);
			}
		}
		
		if (tableField == null) {
			logger.error("setAsTable", "field not found: " + fieldName + " in: " + recordName);
			throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
		}

		return tableField;
	}

	/**
	 * Handles a comma list such as "items,code" in record root.rec: the first name is the array
	 * field that carries the table and gets a generated string key named after the last segment of
	 * tableName, e.g. "ITEMS_key" for "db.ITEMS"; the remaining names are marked ignored together
	 * with their child records. Each named field's child record rec + "." + name must exist.
	 * tableName is non-null here because addAnnotation rejects an ArrayMap without one.
	 */
	private static Field setAsArrayMap(Map<String, Record> modelMap, Map<String, String> tablesNamesMap, String recordName, String fieldName, String tableName) throws IOException {
		Field mapField = null;
		List<String> records = getRecordsNames(recordName, fieldName, modelMap);
		String[] fields = fieldName.split(",");
		if (tableName != null && tablesNamesMap.get(tableName) == null)
			tablesNamesMap.put(tableName, getPhysicalName(modelMap, recordName, 0) + "." + fields[0]); 
		
		for (String rec : records) {
			Record  record = modelMap.get(rec);
			record.setContainsArrayMap(true);
			
			for (int i = 0; i < fields.length; i++) {
				String fn = fields[i];
				Field f = record.getFieldsMap().get(fn);
				
				if (f==null) break; //this happens in case of ",recordId" which points to the full record and not a certain field"
				
				f.setTableName(tableName);
				
				Record childRec = modelMap.get(rec + "." + fields[i]);
				childRec.setTableName(tableName);

				if(i==0){//first field is the array field, need to add _key as primary key.
					f.setMapArray(true);
					
					if (mapField == null) {
						mapField = f;
					}
					childRec.setArrayMap(true);
					// addField reuses an existing field of that name, so applying the annotation
					// twice adds no second key field.
					childRec.addField(Type.Primitive, getFieldName(tableName)+"_key", "string");
					Field keyField = childRec.getFieldsMap().get(getFieldName(tableName)+"_key");
					keyField.isKey  = true;
				}
				else{//otherwise simply ignore the child and it's child
					f.setMapArray(true);
					childRec.setArrayMap(true);
					f.setIgnored(true);
					childRec.setIgnored(true);
				}
			 }			
		}
		if (mapField == null) {
			logger.error("setAsArrayMap", "field not found: " + fieldName + " in: " + recordName);
			throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
		}
		return mapField;
	}

	/**
	 * Treats the field's child record as a map whose fields are its entries. Example: field prices
	 * of root whose record root.prices has fields us and eu typed root.prices.us and
	 * root.prices.eu: each entry record gets a string key field "prices_key"; root.prices.us is
	 * marked as the map, and root.prices.eu with its field is ignored, ready for
	 * removeFictitiousLevel to merge them. Records lacking the field are skipped, but at least one
	 * must have it.
	 */
	private static Field setAsMap(Map<String, Record> modelMap, Map<String, String> tablesNamesMap, 
			String recordName, String fieldName, String originalRecName, String aliasTableName) throws IOException {
		Field mapField = null;
		List<String> records = getRecordsNames(recordName, fieldName, modelMap);
		String tableName = null;
		if (aliasTableName != null) {
			tableName = aliasTableName;
			if (tablesNamesMap.get(tableName) == null)
				tablesNamesMap.put(tableName, getPhysicalName(modelMap, recordName, 0) + "." + fieldName); 
		} else
			tableName = updateTablesNamesMap(tablesNamesMap, records, originalRecName, fieldName);
		
		for (String string : records) {
			Record rec = modelMap.get(string);
			Field field = rec.getFieldsMap().get(fieldName);
			if (field != null) {
				field.setMap(true);
				field.setTableName(tableName);
				
				if (mapField == null) {
					mapField = field;
				}
				
				Record mapRec = modelMap.get(string + "." + fieldName);
				mapRec.setMap(true);
				
				for (int i = 0; i < mapRec.getFields().size(); i++) {
					Field mapF = mapRec.getFields().get(i);
					
					Record mapR = modelMap.get(mapF.getTypeName());
					mapR.addField(Type.Primitive, field.getName()+"_key", "string");
					Field keyField = mapR.getFieldsMap().get(field.getName()+"_key");
					keyField.isKey  = true;
					
					if (i == 0) {
						mapR.setMap(true);
					} else {
						mapR.setIgnored(true);
						mapF.setIgnored(true);
					}
				}
			}
		}
		if (mapField == null) {
			logger.error("setAsMap", "field not found: " + fieldName + " in: " + recordName);
			throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
		}
		return mapField;
	}
	
	/**
	 * Derives a table name only when the path as written contains <KEY>: each ".<KEY>" is dropped
	 * and the field name appended, e.g. "root.prices.<KEY>" with field amount gives
	 * "root.prices.amount", mapped to the first expanded record's path plus the field, such as
	 * "root.prices.us.amount". Otherwise returns null and registers nothing.
	 */
	private static String updateTablesNamesMap(
			Map<String, String> tablesNamesMap, List<String> records,
			String originalRecName, String fieldName) {
		String tableName = null;
		if (originalRecName.contains(GENEREC_FIELD_NAME)) {
			tableName = originalRecName.replace("." + GENEREC_FIELD_NAME, "") + "." + fieldName;
			tableName = tableName.replace("..", ".");
			tablesNamesMap.put(tableName, records.get(0) + "." + fieldName);
		}
		return tableName;
	}

	/**
	 * Builds a one-line JSON object from key/value pairs. A value starting with "{" or "[" is
	 * inserted as it is and anything else is quoted; nothing is escaped. Example: toJson("name",
	 * "a", "type", "int") gives {"name": "a", "type": "int"}. An odd number of arguments raises
	 * IllegalArgumentException.
	 */
	private static String toJson(String ... fields) {
		int len = fields.length;
		if (len % 2 != 0) throw new IllegalArgumentException("must be even.");
		StringBuilder value = new StringBuilder();
		value.append("{");
		for (int i = 0; i < len; i += 2) {
			if (i != 0)
				value.append(", ");
			value.append("\"");
			value.append(fields[i]);
			value.append("\": ");
			String val = fields[i + 1];
			if (!val.startsWith("{") && !val.startsWith("[")) {
				value.append("\"");
				value.append(val);
				value.append("\"");
			} else {
				value.append(val);
			}
		}
		value.append("}");
		return value.toString();
	}

	/**
	 * Replaces each <KEY> segment, except within the last ignoreCount segments, with the last
	 * segment of the type of the first field of the record built so far. With root's first field
	 * typed "root.us", "root.<KEY>.orders" becomes "root.us.orders". With ignoreCount 1,
	 * "root.<KEY>" stays as it is. Every prefix reached must be in modelMap. A null name gives
	 * null.
	 */
	private static String getPhysicalName(Map<String, Record> modelMap,
			String recordName, int ignoreCount) {
		if (recordName == null)
			return null;
		String[] fields = recordName.split("\\.");
		String physicalFieldName = "";
		for (int i = 0; i < fields.length ; i++) {
			String string = fields[i];
			// The last ignoreCount segments keep <KEY> as written; readAnnotation passes 1 so
			// getRecordsNames can still expand it, while the table registrations pass 0 to get a
			// fully resolved path.
			if (string.equals(GENEREC_FIELD_NAME) && i < fields.length - ignoreCount) {
				String firstFieldName = getFieldName(modelMap.get(physicalFieldName).fields.get(0).getTypeName());
				physicalFieldName += (physicalFieldName.length() == 0 ? firstFieldName : ("." + firstFieldName));
			} else
				physicalFieldName += (physicalFieldName.length() == 0 ? string : ("." + string));
		}
		return physicalFieldName;
	}

	/**
	 * Expands a record name ending in <KEY> to the type names of all fields of its parent record,
	 * e.g. "root.prices.<KEY>" to "root.prices.us" and "root.prices.eu"; any other name is
	 * returned alone. A missing parent raises an IOException, and a parent with no fields yields
	 * an empty list.
	 */
	private static List<String> getRecordsNames(String recordName, String fieldName, Map<String, Record> modelMap) throws IOException {
		List<String> recordsNames = new ArrayList<String>();
		if (getFieldName(recordName).equals(GENEREC_FIELD_NAME)) {
			Record parentRec = modelMap.get(getParentRecordName(recordName));
			if (parentRec == null)
				throw new IOException("Inavlid Avro/mapping model format, field not found: " + fieldName + " in: " + recordName);
			for (Field field : parentRec.getFields()) {
				recordsNames.add(field.getTypeName());
			}
		} else
			recordsNames.add(recordName);
		return recordsNames;
	}

	/**
	 * Returns the first record, in list order, with no parent, or null when there is none.
	 */
	static Record getRoot(List<Record> avroModel) {
		for (Record record : avroModel) {
			if (record.getParent() == null)
				return record;
		}
		return null;
	}

	/**
	 * Requires a dot in the name; "root.prices.<KEY>" gives "root.prices".
	 */
	private static String getParentRecordName(String recordName) {
		return recordName.substring(0, recordName.lastIndexOf("."));
	}

	/**
	 * Runs after all annotations, because merging relies on the map and ignore flags they set and
	 * key selection must see the merged field lists.
	 */
	private static void postPrecessAnnotations(List<Record> avroModel, Map<String, Record> modelMap,
			Map<String, String> tablesNamesMap) throws IOException {
		Record rootRecord = getRoot(avroModel);
		
		// Remove the fictitious level
		removeFictitiousLevel(null, rootRecord, modelMap, tablesNamesMap);
		
		// set-up the keys after the fetitious level is removed
 		setUpKeys(avroModel);
	}

	/**
	 * Walks the model from the root through every non-ignored Record-typed field. For a map field
	 * it merges the entry records into one field list, gives that list to the map record itself,
	 * reparents the children and renames nested types, so the entry level disappears; for an
	 * array-map field it merges the Record-typed fields of the current record into the first one.
	 * A Record-typed field with no resolved record raises an IOException naming it.
	 */
	private static void removeFictitiousLevel(Field parentField, Record rec, Map<String, Record> modelMap, Map<String, String> tablesNamesMap) throws IOException {
		if (rec == null || rec.getFields() == null)
			throw new IOException("Inavlid Avro/mapping model format, missing record for field: [" + parentField.getName() + "]");
		
		for (Field field : rec.getFields()) {
			if (field.getType() == Type.Record && !field.isIgnored) {
				if (field.isMap) {
					// Example: entries us [amount, currency, prices_key] and eu [amount, vat,
					// prices_key] merge to [amount, currency, prices_key, vat]; eu's own list is
					// left as [vat] because merge removes the duplicates from it.
					Record firstRec = merge(field.getReferencedRecord().getFields()).getReferencedRecord();
					field.getReferencedRecord().setFields(firstRec.getFields());
					copyFieldsToMap(field, firstRec);
					field.getReferencedRecord().setContainsArrayMap(firstRec.containsArrayMap);
					
					for (Field f : field.getReferencedRecord().getFields()) {
						// An array of primitive items references no record and is left as it is.
						if (f.getReferencedRecord() != null) {
							Record r = f.getReferencedRecord();
							r.setParent(field.getReferencedRecord());
						}
					}
					
					// The first entry record's fields now belong to the map record, so its name is
					// dropped from modelMap.
					modelMap.remove(firstRec.getTypeName());
					// Nested type names are rewritten relative to the map record's own name.
					cleanUpMapName(field.getReferencedRecord(), modelMap, tablesNamesMap, field.getReferencedRecord().getTypeName());
				} else if (field.isMapArray) {
					// Merges across rec's own fields, not the field's record, so every
					// Record-typed sibling's fields join the first one's; copyFieldsToMap then
					// rebuilds that record's name index.
					Field refField = merge(rec.getFields());
					copyFieldsToMap(refField, refField.getReferencedRecord());
				}
				// For a map field this now descends into the merged map record.
				removeFictitiousLevel(field, field.getReferencedRecord(), modelMap, tablesNamesMap);
			}
		}
	}

	/**
	 * Drops the entry segment from nested type names and rekeys modelMap and tablesNamesMap to
	 * match. The pattern is cleanMapRecName followed by any text up to the last dot, used as a
	 * regular expression and matched greedily. Example: under root.prices, "root.prices.us.tiers"
	 * becomes "root.prices.tiers"; recursing with that new name, "root.prices.us.tiers.levels"
	 * becomes "root.prices.tiers.levels".
	 */
	private static void cleanUpMapName(Record record,
			Map<String, Record> modelMap, Map<String, String> tablesNamesMap, String cleanMapRecName) {
		for (Field field : record.getFields()) {
			if (field.getReferencedRecord() != null) {
				String oldName = field.getTypeName();
				String cleanName = oldName.replaceFirst(cleanMapRecName + "\\..*\\.", record.getTypeName() + ".");
				// The name is changed before recursing so the child's own children are rewritten
				// relative to the new name.
				field.setTypeName(cleanName);
				Record childRec = field.getReferencedRecord();
				if (childRec != null) {
					childRec.setTypeName(cleanName);
					cleanUpMapName(childRec, modelMap, tablesNamesMap, cleanMapRecName);
				}
				modelMap.remove(oldName);
				modelMap.put(cleanName, childRec);
				
				// getTableName returns the key whose value is the old path, or the old path itself
				// when none is; only an existing entry is moved to the new path.
				String tableName = getTableName(tablesNamesMap, oldName);
				if (tablesNamesMap.remove(tableName) != null)
					tablesNamesMap.put(tableName, cleanName);
			}
		}
	}

	/**
	 * Rebuilds the name index of targetField's record from refRecord's list; with duplicate names
	 * the later field wins.
	 */
	private static void copyFieldsToMap(Field targetField, Record refRecord) {
		targetField.getReferencedRecord().getFieldsMap().clear();
		for (Field f : refRecord.getFields()) {
			targetField.getReferencedRecord().getFieldsMap().put(f.name, f);
		}
	}

	/**
	 * Gives keys to array item records, map and array-map records and persistent tables, unless
	 * one-to-one. Fields flagged isKey come first; failing those, the first Primitive field;
	 * failing that, the first Primitive field of the first Record-typed child, which still goes
	 * into this record's key list. Example: a table record with fields [lines (Record), id
	 * (Primitive)] and no isKey gets key id.
	 */
	private static void setUpKeys(List<Record> avroModel) {
		for (Record rec : avroModel) {
			boolean isArray = false;
			// Tells whether the record is the item type of an Array field, known from the back
			// link that addField set.
			if (rec.getParentField() != null)
				isArray = rec.getParentField().getType() == Type.Array;
			
			//all records that are persistent Or one to many relation should have keys defined
			if(!rec.isOneToOne && (isArray || rec.isMap || rec.isArrayMap || (rec.isTable && rec.isPersistent))){
				for (Field field : rec.getFields()) {
					if(field.isKey)
						rec.getKeys().add(field);
				}
				if(rec.getKeys().size() == 0)//no key was set for this record, so get the very first primitive child
					setFirstFieldAsKey(rec, rec);
				if(rec.getKeys().size() == 0)//no primitive found, so use the first record field
					for (Field field : rec.getFields()) {
						if (field.getType() == Type.Record) {
							setFirstFieldAsKey(field.getReferencedRecord(), rec);
							break;
						}
					}
			}
		}
	}

	/**
	 * Marks the first Primitive field of rec as a key and adds it to rootRec's keys, which may be
	 * a different record; does nothing when rec has no Primitive field.
	 */
	private static void setFirstFieldAsKey(Record rec, Record rootRec) {
		for (Field f : rec.getFields()) {
			if (f.getType() == Type.Primitive){
				f.setKey(true);
				rootRec.keys.add(f);
				return;
			}
		}
	}

	/**
	 * Unions the field lists of the records behind every Record-typed field, in order, dropping
	 * fields whose name is already taken. The union replaces the first such record's fields, and
	 * that first field is returned. Each later record's own list is edited in place by removeAll.
	 * At least one Record-typed field is needed.
	 */
	private static Field merge(List<Field> fields) {
		List<Field> completeList = new ArrayList<Field>();
		Field refField = null;
		for (Field field : fields) {
			if (field.getType() == Type.Record) {
				if (refField == null){
					refField = field;
				}
				Record rec = field.getReferencedRecord();
				List<Field> partialList = rec.getFields();
				
				//remove duplicates fields
				partialList.removeAll(completeList);
				completeList.addAll(partialList);
			}
		}

		refField.getReferencedRecord().setFields(completeList);
		return refField;
	}
	
	/**
	 * Returns the text after the last dot, or the whole string when there is none: "root.orders"
	 * gives "orders", "ITEMS" gives "ITEMS".
	 */
	private static String getFieldName(String recordName) {
		return recordName.substring(recordName.lastIndexOf(".") + 1);
	}
	
	/**
	 * Reverse lookup by value, linear in the map size; falls back to the argument itself when no
	 * key maps to it.
	 */
	private static String getTableName(Map<String, String> tablesNamesMap, String tableName) {
        for ( String key : tablesNamesMap.keySet() ) {
            String value = tablesNamesMap.get(key);
        	if (value.equals(tableName))
        		return key;
        }
        return tableName;
	}
	
	/**
	 * Example: "{order.type}" is hierarchical, "order" is not.
	 */
	public static boolean isHierarchicalMessageType(String messageType)
	{
		return messageType.startsWith("{") && messageType.endsWith("}");
	}
	
	/**
	 * Reads events until the value at the key path messageTypeHirarcy[index..] is found and
	 * returns it as a string. A matching key holding an object descends one level by recursion,
	 * and a match holding a scalar is returned only at the last level. Keys are matched whatever
	 * their depth, and a nested call keeps reading after its object ends. Returns null with an
	 * error logged when the path ends on an object, reaches a scalar too early, or the index is
	 * already past the array; null without a log when the stream ends unmatched.
	 */
	public static String getSchemaRootName(JsonParser parser, String messageType, String[] messageTypeHirarcy, int currrentMessageTypeHirarcyKeyIndex, Logger logger, String logMessagePrifex)
	{
		  JsonParser.Event event = null;
		  String keyName = null;
		  
		  String value = null;
		  
		  if (currrentMessageTypeHirarcyKeyIndex == messageTypeHirarcy.length)
		  {
			  logErr(logger, logMessagePrifex, "The key specified as a message type is not valid [" + messageType + "], Unable to find it");
			  return value;
		  }
		  
		  String currentKey = messageTypeHirarcy[currrentMessageTypeHirarcyKeyIndex];
		  while (parser.hasNext()) {
			  event = parser.next();
			  switch (event) {
			    case KEY_NAME:
					keyName = parser.getString();
					break;
					
			    case VALUE_STRING:
				case VALUE_NUMBER:
				case VALUE_TRUE:
				case VALUE_FALSE:
					if (currentKey.equals(keyName))
					{
						// getString is valid only on string and number events, so a boolean is spelt out.
						if (currrentMessageTypeHirarcyKeyIndex == messageTypeHirarcy.length -1)
							return event == JsonParser.Event.VALUE_STRING || event == JsonParser.Event.VALUE_NUMBER ? parser.getString() : String.valueOf(event == JsonParser.Event.VALUE_TRUE);
						else
						{ 
							logErr(logger, logMessagePrifex, "The key specified as a message type is not valid [" + messageType + "]");
							return value;
						}
					}
						
					break;
					  
				case START_OBJECT:   
					if (currentKey.equals(keyName))
					{
						if (currrentMessageTypeHirarcyKeyIndex == messageTypeHirarcy.length -1)
						{
							logErr(logger, logMessagePrifex, "The key specified as a message type is not valid [" + messageType + "], it contains an object !!");
							return value;
						}
							
						value = getSchemaRootName(parser, messageType, messageTypeHirarcy, currrentMessageTypeHirarcyKeyIndex + 1, logger, logMessagePrifex);
						if (value != null)
							return value;
					}
					  
					break;
					  
			    default:
			  }
		  }
		  
		  return value;
	}
	
	/**
	 * Strips the first and last characters, e.g. "{order.type}" to "order.type"; needs at least
	 * two characters.
	 */
	public static String cleanMessageTypeKey(String messageType)
	{
		return messageType.substring(1, messageType.length() - 1); 
	}
	
	/**
	 * Falls back to standard error when no logger is given.
	 */
	private static void logErr(Logger logger, String logMessagePrifex, String message)
	{
		if (logger == null)
			System.err.println(logMessagePrifex + " | " + message);
		else
			logger.error(logMessagePrifex + " | " + message);
	}
	
	/**
	 * Checked by setOtherFlags before a field is marked encrypted; any exception it throws is
	 * wrapped into an IOException there.
	 */
	public static interface CryptoManager {
		public boolean hasCrypto(String encryptionName) throws IOException, Crypto.CryptoException;
	}
}

/*
 * Infers an Avro record schema from a JSON document by walking streaming parser events, and can
 * merge the result into an existing schema file. parse() skips the opening brace, then a recursive
 * pass turns each nested object into a record named by its dotted key path, adds arrays and
 * primitive values as fields, and collects records with children before parents. With a message
 * type key, the value found under that key names the root record; a dotted key is first resolved
 * by a look-ahead pass, after which the marked stream is rewound and read again. writeAvro
 * serializes the records and any annotations as JSON. main either hands a file or directory to
 * Avro.jsonToAvro, or merges one JSON file's schema into a prior Avro file and carries over its
 * annotations.
 */
package com.bridarix.io;

import com.bridarix.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.stream.JsonParser;

class JsonToAvro {
	// mark limit for the first 20MB of the json input, so the parser can be reset
	private static final int BUFFER_LOMIT_20_MB = 20 * 1024 * 1024; 
	private static final Logger logger = Logger.getLogger(JsonToAvro.class);
	/**
	 * Replaced by resetParser after the look-ahead for a dotted message type, so every later read
	 * goes to the new instance.
	 */
	private JsonParser parser;
	/**
	 * Key whose value names the root record; parse() overwrites it with its cleaned form when the
	 * key is hierarchical.
	 */
	private String messageType;
	private final boolean trimAfterDash;

	/**
	 * Maps a dotted path such as "Order.items" to its record, so objects met again at the same
	 * path, like each element of an array, add their fields to one shared record.
	 */
	private final Map<String, Avro.Record> typesMap;
	/**
	 * Records in completion order: a nested record is added after its END_OBJECT, so children come
	 * before parents and the root comes last; merge walks this list from the end.
	 */
	private List<Avro.Record> processed;

	/**
	 * Set only by the stream constructor; resetParser rewinds it to the mark.
	 */
	private InputStream inputStream;

	/**
	 * Holds one annotation object as alternating entries, key then value, e.g. [k1, v1, k2, v2].
	 */
	public static class Annotation {
		List<String> values;
	}

	private static class AnnotationAdapter implements JSON.Adapter<Annotation> {

		@Override
		public void write(Annotation annotation, int mode, JSON.Writer jsonWriter) throws IOException {
			// Steps by two so each key is written together with the value that follows it.
			for (int i = 0; i < annotation.values.size(); i += 2)
				jsonWriter.write(annotation.values.get(i), annotation.values.get(i + 1));

		}
	};

	public JsonToAvro(BufferedInputStream stream, String messageType, boolean trimAfterDash) {
		inputStream = stream;
		// The mark is set before the parser reads anything, so resetParser() can rewind to the
		// first byte. BufferedInputStream keeps it only while no more than 20 * 1024 * 1024 bytes
		// (20 MB) are read past it; after that, reset() throws IOException.
		inputStream.mark(BUFFER_LOMIT_20_MB);
		// The parser reads the same buffered stream, so every byte it consumes counts against the
		// mark limit.
		parser = JSON.createParser(stream);

		this.messageType = messageType;
		this.trimAfterDash = trimAfterDash;

		processed = new ArrayList<Avro.Record>();
		typesMap = new HashMap<String, Avro.Record>();
	}

	public JsonToAvro(Reader reader, String messageType, boolean trimAfterDash) {
		parser = JSON.createParser(reader);

		this.messageType = messageType;
		this.trimAfterDash = trimAfterDash;

		processed = new ArrayList<Avro.Record>();
		typesMap = new HashMap<String, Avro.Record>();
	}

	/**
	 * Returns this, or null when the message type key is not valid; the inferred records are left
	 * in processed.
	 */
	public JsonToAvro parse() throws IOException {
		// Consumes the root START_OBJECT, so the recursive pass starts inside the top-level
		// object.
		skipFirstBrace();
		if (messageType != null) {
			String messageTypeValue = null;

			Avro.Record rootRecord = new Avro.Record(null, null);
			if (Avro.isHierarchicalMessageType(messageType)) {
				messageType = Avro.cleanMessageTypeKey(messageType);
				// A cleaned key without a dot is rejected, since the look-ahead is given its
				// dot-separated segments.
				if (!messageType.contains(".")) {
					System.err.println(
							"Export failed | The key you are targeting for the message type is not valid, it sould be multible nested keys seperated by a (.)");
					return null;
				}
				messageTypeValue = Avro.getSchemaRootName(parser, messageType, messageType.split("\\."), 0, null,
						"Avro schema export failed");
				if (messageTypeValue == null) {
					System.err.println(
							"Export failed | The key you are targeting for the message type is not valid, Unable to find it");
					return null;
				}
				// Rewinds to the mark set in the constructor, because the look-ahead has consumed
				// parser events; this fails once more than 20 MB were read.
				resetParser();
			}

			// rootStarted is false here, so the first nested START_OBJECT opens no new record and
			// its keys are added to the root record as well.
			parse(rootRecord, rootRecord, null, messageTypeValue, false, trimAfterDash);
			if (!processed.contains(rootRecord))
				processed.add(rootRecord);
		} else {
			// Without a message type there is no root record: current is null, so top-level
			// primitives and arrays add no fields and each nested object becomes a record named by
			// its own key.
			parse(null, null, null, null, true, false);
		}
		return this;
	}

	private void skipFirstBrace() {
		if (parser.hasNext())
			parser.next();
	}

	/**
	 * Re-skips the root brace so the new parser is in the same state parse() started from.
	 */
	private void resetParser() throws IOException {
		inputStream.reset();
		parser = JSON.createParser(inputStream);
		skipFirstBrace();
	}

	public void writeAvro(Writer writer, final Annotation[] annotations) throws IOException {
		JSON.write(this, new JSON.Adapter<JsonToAvro>() {
			@Override
			public void write(JsonToAvro avro, int mode, JSON.Writer jsonWriter) throws IOException {
				// Records are written in processed order, children first.
				jsonWriter.write("avroSchema", processed, Avro.Record.getJSONAdapter());
				jsonWriter.write("annotations", annotations, new AnnotationAdapter());
			}
		}, 0, writer, JSON.Format.ObjectArrayOnly);
	}

	public void writeAvro(Writer writer) throws IOException {
		writeAvro(writer, null);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		int i = 0;
		for (Avro.Record r : processed) {
			if (i++ > 0)
				sb.append(",\n");
			sb.append(r);
		}
		sb.append("\n]");
		return sb.toString();
	}

	/**
	 * Walks events until the matching END_OBJECT or END_ARRAY and returns a type name: the
	 * record's name for an object, the last element's type for an array, or null if nothing was
	 * seen. scope is the record nested names build on, current the record receiving fields (null
	 * inside arrays and without a root), and keyName carries the latest key to the value that
	 * follows it.
	 */
	private String parse(Avro.Record scope, Avro.Record current, String keyName, String messageTypeValue,
			boolean rootStarted, boolean trimAfterDash) {
		JsonParser.Event event = null;
		String type = null;
		Avro.Record record;
		String key;
		while (parser.hasNext()) {
			event = parser.next();
			switch (event) {
			case KEY_NAME:
				keyName = parser.getString();
				key = null;
				// Matches when a look-ahead value is given, or when the key equals the message
				// type and current is still unnamed, so only the first such key names it.
				if (messageTypeValue != null
						|| (messageType != null && messageType.equals(keyName) && current.getTypeName() == null)) {
					if (messageTypeValue != null) {
						key = messageTypeValue;
					} else {
						// Advances onto the key's value and uses it as the name; the value is
						// consumed here, so it is not also added as a field.
						parser.next();
						key = parser.getString();
					}
					// Cuts at the first dash, e.g. "order-v2" becomes "order".
					if (trimAfterDash && key != null && key.indexOf('-') != -1) {
						key = key.substring(0, key.indexOf('-'));
					}
					current.setTypeName(key);
					// Naming scope too makes it the prefix for records nested below.
					scope.setTypeName(key);
				}
				continue;
			case START_OBJECT:
				if (!rootStarted) {
					rootStarted = true;
					continue;
				}
				// Named by scope's name, a dot and keyName, e.g. "Order.items".
				record = getRecord(scope, keyName);
				type = parse(record, record, keyName, null, true, trimAfterDash);
				// Added only after its own fields are parsed, so nested records precede it; the
				// check keeps a record shared by several objects from appearing twice.
				if (!processed.contains(record))
					processed.add(record);
				if (current != null) {
					current.addField(Avro.Type.Record, keyName, type);
				}
				continue;
			case END_OBJECT:
				return current != null ? current.getTypeName() : type;
			case START_ARRAY:
				// Elements get current null, so their values add no fields, while objects inside
				// still become records under scope named by the array's key.
				type = parse(scope, null, keyName, null, true, trimAfterDash);
				if (current != null)
					current.addField(Avro.Type.Array, keyName, type);
				continue;
			case END_ARRAY:
				// Gives the last element's type, e.g. [1, "a"] yields "string"; an empty array
				// yields null.
				return type;
			case VALUE_NUMBER:
				// Integral numbers such as 42 map to long, others such as 4.2 to double.
				type = parser.isIntegralNumber() ? "long" : "double";
				if (current != null)
					current.addField(Avro.Type.Primitive, keyName, type);
				continue;
			case VALUE_TRUE:
			case VALUE_FALSE:
				type = "boolean";
				if (current != null)
					current.addField(Avro.Type.Primitive, keyName, type);
				continue;
			case VALUE_STRING:
			// A JSON null is typed as string.
			case VALUE_NULL:
				type = "string";
				if (current != null)
					current.addField(Avro.Type.Primitive, keyName, type);
				continue;
			default:
				continue;
			}
		}
		return type;
	}

	private Avro.Record getRecord(Avro.Record parent, String name) {
		// E.g. parent "Order" and name "items" give "Order.items"; without a parent the name alone
		// is used.
		String typeName = (parent != null ? parent.getTypeName() + "." : "") + name;
		Avro.Record r = typesMap.get(typeName);
		if (r == null) {
			r = new Avro.Record(parent, typeName);
			typesMap.put(typeName, r);
		}
		return r;
	}

	// Iteratively enhance avro model from json files
	private static List<Avro.Record> merge(List<Avro.Record> originalRecords,
			Map<String, Avro.Record> originalRecordsMap, List<Avro.Record> newRecords) {
		// Both originalRecords and originalRecordsMap are changed in place, including steps taken
		// before a null return.
		Avro.Record newRecord;
		Avro.Record originalRecord;
		Avro.Record newParent;
		Avro.Record originalparent;
		int index;

		// Walks from the end so parents are handled before their children. A new record is
		// inserted at its parent's index, just ahead of it, which keeps children before parents.
		// Returns null if a new record has no parent, or its parent is not in the original schema.
		for (int i = newRecords.size() - 1; i >= 0; i--) {
			newRecord = newRecords.get(i);

			originalRecord = originalRecordsMap.get(newRecord.getTypeName());
			if (originalRecord == null) {
				newParent = newRecord.getParent();
				originalparent = newParent != null ? originalRecordsMap.get(newParent.getTypeName()) : null;
				if (originalparent == null) {
					logger.error("Can't merege inconsistane avro and json");
					return null;
				}
				index = originalRecords.indexOf(originalparent);
				// Registering the inserted record lets its own children find it as a parent on a
				// later step.
				originalRecords.add(index, newRecord);
				originalRecordsMap.put(newRecord.getTypeName(), newRecord);
			} else
				mergeRecords(originalRecord, newRecord);
		}
		return originalRecords;
	}

	private static void mergeRecords(Avro.Record originalRecord, Avro.Record newRecord) {
		Avro.Record.Field originalField;
		// Fields absent from the original are appended in the new record's order; fields present
		// in both are reconciled by kind.
		for (Avro.Record.Field newField : newRecord.getFields()) {
			originalField = originalRecord.getFieldsMap().get(newField.getName());

			if (originalField == null) {
				originalRecord.getFields().add(newField);
				originalRecord.getFieldsMap().put(newField.getName(), newField);
			} else {
				// Only primitive fields change; record fields keep their original entry, and array
				// fields match no case.
				switch (originalField.getType()) {
				case Primitive:
					upgradeDataTypes(originalField, newField);
					break;
				case Record:

					break;
				}
			}

		}
	}

	private static void upgradeDataTypes(Avro.Record.Field originalField, Avro.Record.Field newField) {
		// Widens and never narrows: string wins over all, double over long. E.g. long with new
		// double becomes double; double with new long stays double; boolean with new double stays
		// boolean.
		if (newField.getTypeName().equals("string"))
			originalField.setTypeName("string");
		else if (newField.getTypeName().equals("double")
				&& ("double".equals(originalField.getTypeName()) || "long".equals(originalField.getTypeName())))
			originalField.setTypeName("double");
	}

	/**
	 * Reads the section after the schema in the prior Avro file: the key "annotations", then an
	 * array of objects. Each object's key names and string values become one Annotation; numbers,
	 * booleans and nulls are not collected. Returns null when the key is missing or different, or
	 * its value is not an array.
	 */
	private static Annotation[] parseAnnotation(JsonParser parser) {
		List<Annotation> annotations = new ArrayList<Annotation>();
		if (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			if (event == JsonParser.Event.KEY_NAME && parser.getString().equals("annotations")) {
			} else {
				logger.warn("parseAnnotations", "No annotations section found.  Found section: " + parser.getString(),
						new Object[0]);
				return null;
			}
		} else {
			logger.warn("parseAnnotations", "No annotations section found", new Object[0]);
			return null;
		}

		if (parser.hasNext()) {
			JsonParser.Event event = parser.next();
			if (event != JsonParser.Event.START_ARRAY) {
				logger.warn("parseAnnotations", "Annotations section must be an array", new Object[0]);
				return null;
			}
		}

		List<String> values = new ArrayList<String>();
		boolean end = false;
		while (parser.hasNext() && !end) {
			JsonParser.Event innerEvent = parser.next();
			switch (innerEvent) {
			case END_ARRAY:
				end = true;
				break;
			case START_ARRAY:
				break;
			case KEY_NAME:
			case VALUE_STRING:
				values.add(parser.getString());
				break;
			case END_OBJECT:
				// Copies the values so that clearing the buffer for the next object leaves this
				// annotation intact.
				Annotation ann = new Annotation();
				ann.values = new ArrayList<String>();
				ann.values.addAll(values);
				annotations.add(ann);
				values.clear();
				break;
			case START_OBJECT:
			default:
				break;
			}
		}

		return annotations.toArray(new Annotation[annotations.size()]);
	}

	/*
	 * Command Line interface
	 */
	public static void main(String[] args) throws Exception {
		// Arguments come as flag/value pairs, so none or an odd count prints usage.
		if (args.length == 0 || args.length % 2 != 0) {
			System.out.println("ERROR: Incorrect number of parameters");
			System.out.println(
					"command parameters: -input <File | Dir> [-output < file>] [-messageType <keyName>] [-trimAfterDash <true/false>]");
			return;
		}

		String inputFileName = null;
		String outputFileName = null;
		String messageType = null;
		String inputAvro = null;

		boolean trimAfterDash = false;

		String value;

		// Unknown flags are ignored; a repeated flag keeps its last value.
		for (int i = 0; i < args.length; i += 2) {
			value = args[i + 1];
			if ("-avro".equals(args[i])) {
				inputAvro = value;
			} else if ("-input".equals(args[i])) {
				inputFileName = value;
			} else if ("-output".equals(args[i])) {
				outputFileName = value;
			} else if ("-messageType".equals(args[i])) {
				messageType = value;
			} else if ("-trimAfterDash".equals(args[i]) && value != null & value.length() > 0) {
				// parseBoolean gives true only for "true" in any case; other text gives false.
				trimAfterDash = Boolean.parseBoolean(value);
			}
		}

		if (inputFileName == null) {
			System.out.println("ERROR: Missing input file.");
			return;
		}

		File inputFile = new File(inputFileName);

		if (!inputFile.exists()) {
			System.out.println("ERROR: Input does not exist: " + inputFileName);
			return;
		}

		// Giving -avro switches to merging into an existing schema file.
		if (inputAvro == null) {
			generateAvro(inputFile, inputFileName, outputFileName, messageType, trimAfterDash);
		} else {
			generateItterativeAvro(inputAvro, inputFile, outputFileName, messageType, trimAfterDash);
		}
	}

	private static void generateItterativeAvro(String inputAvro, File inputFile, String outputFileName,
			String messageType, boolean trimAfterDash) throws IOException {
		if (!inputFile.isFile()) {
			System.out.println("ERROR: Input file is not a valid json file: " + inputFile);
			return;
		}
		if (inputAvro == null) {
			System.out.println("ERROR: Missing input Avro file.");
			return;
		}

		File inputAvroFile = new File(inputAvro);

		if (!inputAvroFile.exists() || !inputAvroFile.isFile()) {
			System.out.println("ERROR: Input Avro does not exist or not a valid avro file: " + inputAvro);
			return;
		}
		Reader reader = new InputStreamReader(new FileInputStream(inputAvroFile), StandardCharsets.UTF_8);
		JsonParser parser = JSON.createParser(reader);
		Map<String, Avro.Record> originalRecordsMap = new HashMap<String, Avro.Record>();
		// Skips the opening brace of the Avro file before its schema is read.
		if (parser.hasNext())
			parser.next();
		List<Avro.Record> originalRecords = Avro.parseAvroModel(parser, reader, originalRecordsMap);

		JsonToAvro avro = new JsonToAvro(new BufferedInputStream(new FileInputStream(inputFile)), messageType,
				trimAfterDash);
		// A null result means the message type key was not valid or the schemas could not be
		// merged, and nothing is written.
		avro.processed = avro.parse() == null ? null
				: JsonToAvro.merge(originalRecords, originalRecordsMap, avro.processed);
		if (avro.processed != null) {
			// Reads from the same parser, which continues after the schema just read.
			Annotation[] annotations = JsonToAvro.parseAnnotation(parser);
			if (outputFileName == null)
				outputFileName = inputAvro + "_NEW.avro";

			System.out.println("Extracting itterative schema for: " + inputAvro + "\n output to: " + outputFileName
					+ "\n messageType key is: " + messageType);
			Writer writer = new PrintWriter(outputFileName);
			avro.writeAvro(writer, annotations);
			writer.close();
		}
		parser.close();
		avro.inputStream.close();
	}

	private static void generateAvro(File inputFile, String inputFileName, String outputFileName, String messageType,
			boolean trimAfterDash) throws IOException {
		if (inputFile.isFile()) {
			// E.g. input data.json without -output writes data.json.avro.
			if (outputFileName == null)
				outputFileName = inputFileName + ".avro";

			System.out.println("Extracting the schema for: " + inputFileName + "\n output to: " + outputFileName
					+ "\n messageType key is: " + messageType + "\n trimAfterDash: " + trimAfterDash);

			Avro.jsonToAvro(new BufferedInputStream(new FileInputStream(inputFileName)), messageType,
					new PrintWriter(outputFileName), trimAfterDash);
		} else {
			if (inputFile.isDirectory()) {
				String outFileName;
				if (outputFileName != null) {
					File outFile = new File(outputFileName);
					if (!outFile.exists())
						outFile.mkdirs();
					// Ensures a trailing slash so file names can be appended, e.g. out becomes
					// out/.
					outputFileName += (outputFileName.endsWith("/") ? "" : "/");
				}
				File[] files = inputFile.listFiles();
				// Only direct entries are listed; names ending in .json are converted, others are
				// reported as skipped and not descended into.
				for (File inFile : files) {
					if (inFile.getName().endsWith(".json")) {
						if (outputFileName != null)
							outFileName = outputFileName + inFile.getName() + ".avro";
						else
							outFileName = inFile.getAbsolutePath() + ".avro";

						System.out.println(
								"Extracting the schema for: " + inFile.getAbsolutePath() + ", output to: " + outFileName);
						Avro.jsonToAvro(new BufferedInputStream(new FileInputStream(inFile)), messageType,
								new PrintWriter(outFileName), trimAfterDash);
					} else {
						System.out.println("Skipping: " + inFile.getName());
					}
				}
			} else {
				System.out.println("Invalid input type: " + inputFileName);
			}
		}
	}
}

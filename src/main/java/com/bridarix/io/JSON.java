/*
 * Turns Java objects into JSON text by handing each value's Adapter a JsonWriter, which the
 * adapter calls back with named fields. The writer prints names, commas, brackets and whitespace
 * straight to a java.io.Writer as it goes, with no tree built in memory. JsonWriter keeps the
 * nesting depth in level and, for each depth, the count of names written in index, so every
 * startObject or startArray must be matched by endObject or endArray in order. The static write
 * methods wrap the adapter's output in one top-level object, and createParser returns a JSONParser
 * for reading.
 */
package com.bridarix.io;

import com.bridarix.i18n.ResourceMessages;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.json.stream.JsonParser;

public class JSON {

    /**
     * Controls whitespace. None prints none and writes names as "name": with no space.
     * ObjectArrayOnly separates fields with single spaces and puts each element of an adapter
     * array on its own line. Full puts every field, element and closing bracket on its own
     * indented line.
     */
    enum Format {
        None, ObjectArrayOnly, Full
    }

    /**
     * Base for adapters whose output depends on a locale. Until a non-null locale is set,
     * getLocale yields ResourceMessages.DEFAULT_LOCALE.
     */
    public abstract static class LocalizedAdapter<T> implements Adapter<T> {
        protected Locale locale = null;

        protected Locale getLocale() {
            return locale != null ? locale : ResourceMessages.DEFAULT_LOCALE;
        }

        /**
         * Changes this instance and returns it for chaining, so an adapter shared between callers
         * sees whichever locale was set last.
         */
        public LocalizedAdapter<T> withLocale(Locale locale) {
            this.locale = locale;
            return this;
        }
    }

    /**
     * The write method must emit the value's fields through the given Writer using named write
     * calls. The int argument arrives unchanged from the caller of JSON.write, and is 0 in the
     * overloads without it.
     */
    public interface Adapter<T> {
        void write(T value, int m, Writer writer) throws IOException;
    }

    /**
     * A null name means an unnamed value, such as an array element. A non-null name makes the
     * value a field of the object currently open.
     */
    public interface Writer extends Closeable {
        public void write(String name, boolean v) throws IOException;

        public void write(String name, boolean[] v) throws IOException;

        public void write(String name, short v) throws IOException;

        public void write(String name, short[] v) throws IOException;

        public void write(String name, int v) throws IOException;

        public void write(String name, int[] v) throws IOException;

        public void write(String name, long v) throws IOException;

        public void write(String name, long[] v) throws IOException;

        public void write(String name, double v) throws IOException;

        public void write(String name, double[] v) throws IOException;

        public void write(String name, String v) throws IOException;

        public void write(String name, String[] v) throws IOException;

        public void write(String name, String[][] v) throws IOException;

        public <T> void write(String name, T value, Adapter<T> a) throws IOException;

        public <T> void write(String name, T value, Adapter<T> a, int m) throws IOException;

        public <T> void write(String name, T[] values, Adapter<T> a) throws IOException;

        public <T> void write(String name, T[] values, Adapter<T> a, int m) throws IOException;

        public <T> void write(String name, Collection<T> values, Adapter<T> a) throws IOException;

        public <T> void write(String name, Collection<T> values, Adapter<T> a, int m)
                throws IOException;

        public <T> void write(String name, Collection<Map<String, Object>> v) throws IOException;

        public void flush() throws IOException;
    }

    /**
     * Streams output: anything already printed cannot be taken back, so an exception partway
     * through leaves partial JSON in the target.
     */
    static final class JsonWriter implements Writer {
        /**
         * Starting depth capacity of index, and the slack added when startObject nests past it;
         * e.g. opening depth 20 grows the array to 40 slots.
         */
        private static final int SIZE = 20;
        private java.io.Writer writer;
        private Format format;
        private String indent;
        private boolean serializeNull;
        /**
         * For each depth, the number of names written so far in the open object. writeName reads
         * and bumps index[level] to decide whether a comma is needed, and startObject zeroes the
         * slot for a new depth.
         */
        private int[] index;
        /**
         * Current nesting depth. Objects and arrays both raise it, and it is the number of indent
         * strings printed after each newline.
         */
        private int level;

        JsonWriter(java.io.Writer writer, Format format, boolean serializeNull, int indentSize) {
            this.writer = writer;
            this.format = format;
            this.serializeNull = serializeNull;
            // Builds a string of indentSize spaces, so 2 gives two spaces; a negative size throws
            // NegativeArraySizeException.
            this.indent = new String(new char[indentSize]).replace('\0', ' ');
            this.level = 0;
            this.index = new int[SIZE];
        }

        public void flush() throws IOException {
            if (writer != null)
                writer.flush();
        }

        public void close() throws IOException {
            if (writer != null) {
                // Closing also closes the wrapped writer, so after close the JsonWriter can no
                // longer write to it.
                writer.flush();
                writer.close();
            }
        }

        public final void write(String name, boolean v) throws IOException {
            if (name != null)
                writeName(name);
            write(v);
        }

        public final void write(String name, boolean[] v) throws IOException {
            // A null array prints [], or nothing at all when serializeNull is off. An empty array
            // prints the brackets with only whitespace between them.
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (boolean lv : v) {
                    // Each element after the first gets a comma and a break: a newline plus
                    // indentation in Full, a space in ObjectArrayOnly, and nothing in None.
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, short v) throws IOException {
            if (name != null)
                writeName(name);
            write(v);
        }

        public final void write(String name, short[] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (short lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, int v) throws IOException {
            if (name != null)
                writeName(name);
            write(v);
        }

        public final void write(String name, int[] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (int lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public <T> void write(String name, Collection<Map<String, Object>> v) throws IOException {
            // A null collection prints null rather than the [] used by the array overloads. Each
            // map becomes an object through the private write(Map).
            if (v == null) {
                writeNull(name, "null");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (Map<String, Object> lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, long v) throws IOException {
            if (name != null)
                writeName(name);
            write(v);
        }

        public final void write(String name, long[] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (long lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, double v) throws IOException {
            if (name != null)
                writeName(name);
            write(v);
        }

        public final void write(String name, double[] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (double lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, String v) throws IOException {
            if (v == null) {
                writeNull(name, "null");
            } else {
                if (name != null)
                    writeName(name);
                write(v);
            }
        }

        public final void write(String name, String[] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (String lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    write(lv);
                }
                endArray();
            }
        }

        public final void write(String name, String[][] v) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (String[] lv : v) {
                    if (i++ > 0) {
                        print(",");
                        indent();
                    }
                    // Each row goes out as a nested unnamed array, giving [[...],[...]]. A null
                    // row prints [] when serializeNull is on.
                    write(null, lv);
                }
                endArray();
            }
        }

        public final <T> void write(String name, T v, Adapter<T> a) throws IOException {
            write(name, v, a, 0);
        }

        /**
         * A null value prints {}. With a name, the adapter's fields form a nested object. With a
         * null name no braces are printed, so the fields merge into whatever object is already
         * open.
         */
        public final <T> void write(String name, T v, Adapter<T> a, int m) throws IOException {
            if (v == null) {
                writeNull(name, "{}");
            } else {

                // write object value
                if (name != null) {
                    writeName(name);
                    startObject();
                }
                writeObject(v, a, m);
                if (name != null)
                    endObject();
            }
        }

        public final <T> void write(String name, T[] v, Adapter<T> a) throws IOException {
            write(name, v, a, 0);
        }

        public final <T> void write(String name, T[] v, Adapter<T> a, int m) throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                for (T lv : v) {
                    // Break placement depends on the format. Full breaks the line only after a
                    // comma, because startArray already broke it before the first element. The
                    // other formats call indent before every element, which in ObjectArrayOnly
                    // starts each object on a new line and in None prints nothing.
                    if (i++ > 0) {
                        print(",");
                        if (format == Format.Full)
                            indent(IndentEvent.StartArray);
                    }
                    if (format != Format.Full)
                        indent(IndentEvent.StartArray);
                    // Elements are not null-checked: a null element is passed straight to the
                    // adapter, wrapped in braces.
                    startObject();
                    writeObject(lv, a, m);
                    endObject();
                }
                endArray();
            }
        }

        public final <T> void write(String name, Collection<T> v, Adapter<T> a) throws IOException {
            write(name, v, a, 0);
        }

        public final <T> void write(String name, Collection<T> v, Adapter<T> a, int m)
                throws IOException {
            if (v == null) {
                writeNull(name, "[]");
            } else {
                if (name != null)
                    writeName(name);
                int i = 0;
                startArray();
                // Elements are written in the collection's own iteration order.
                for (T lv : v) {
                    if (i++ > 0) {
                        print(",");
                        if (format == Format.Full)
                            indent(IndentEvent.StartArray);
                    }
                    if (format != Format.Full)
                        indent(IndentEvent.StartArray);
                    startObject();
                    writeObject(lv, a, m);
                    endObject();
                }
                endArray();
            }
        }

        private void writeNull(String name, String delimeters) throws IOException {
            // With serializeNull off, the name is skipped too, so index is not bumped and no stray
            // comma comes before the next field. The static JSON.write path always turns
            // serializeNull on.
            if (!serializeNull)
                return;

            if (name != null)
                writeName(name);
            print(delimeters);
        }

        private void write(boolean v) throws IOException {
            print(Boolean.toString(v));
        }

        private void write(short v) throws IOException {
            print(Short.toString(v));
        }

        private void write(int v) throws IOException {
            print(Integer.toString(v));
        }

        private void write(long v) throws IOException {
            print(Long.toString(v));
        }

        private void write(double v) throws IOException {
            // Double.toString may use exponent form, e.g. 1e10 prints as 1.0E10. JSON has no NaN
            // or infinity, so those print as null.
            print(Double.isFinite(v) ? Double.toString(v) : "null");
        }

        private <T> void write(Map<String, Object> v) throws IOException {
            if (v == null) {
                print("null");
                return;
            }
            startObject();
            for (Map.Entry<String, Object> entry : v.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Values are dispatched by runtime type. Float has no overload of its own and
                // widens to double, so 0.1f prints 0.10000000149011612. Every other type,
                // including Short, nested maps and null, is written as the quoted text of
                // String.valueOf, so a null value becomes "null" in quotes.
                if (value instanceof Boolean) {
                    write(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Double) {
                    write(key, ((Double) value).doubleValue());
                } else if (value instanceof Float) {
                    write(key, ((Float) value).floatValue());
                } else if (value instanceof Long) {
                    write(key, ((Long) value).longValue());
                } else if (value instanceof Integer) {
                    write(key, ((Integer) value).intValue());
                } else {
                    write(key, String.valueOf(value));
                }
            }
            endObject();
        }

        private void write(String v) throws IOException {
            // Prints a bare null without quotes; this is reached by null elements of String[],
            // since the named String overload handles its own null first.
            if (v == null) {
                writer.write("null");
                return;
            }
            char[] text = v.toCharArray();
            // At worst every character escapes to two, plus the two quotes, so a 3-character input
            // needs at most 8 slots and the buffer cannot overrun.
            char[] buf = new char[2 + 2 * text.length];
            int i = 0;
            buf[i++] = '"';
            for (char c : text) {
                switch (c) {
                case '"':
                case '\\':
                    buf[i++] = '\\';
                    buf[i++] = c;
                    break;
                case '\n':
                    buf[i++] = '\\';
                    buf[i++] = 'n';
                    break;
                case '\r':
                    buf[i++] = '\\';
                    buf[i++] = 'r';
                    break;
                default:
                    // Other control characters below 32, such as tab, are dropped rather than
                    // escaped, so a\tb prints as ab. Characters 32 and above, non-ASCII included,
                    // pass through unchanged.
                    if (c >= 32)
                        buf[i++] = c;
                }
            }
            buf[i++] = '"';
            writer.write(buf, 0, i);
        }

        @SuppressWarnings("unchecked")
        private <T> void writeObject(T v, Adapter<T> a, int m) throws IOException {
            // The adapter gets this writer, so its named write calls land inside whatever object
            // or array is currently open.
            a.write(v, m, this);
        }

        private void writeName(String name) throws IOException {
            // The post-increment counts this name at the current depth, and only the first name at
            // a depth skips the comma. For example, fields a and b print as "a": 1, "b": 2 in
            // ObjectArrayOnly.
            if (index[level]++ > 0)
                print(",");
            indent();
            print("\"");
            print(name);
            print(format != Format.None ? "\": " : "\":");
        }

        private void startObject() throws IOException {
            print("{");
            level++;
            // Zeroing the slot matters because an earlier sibling object at the same depth may
            // have left a nonzero count there.
            resetIndex(level);
        }

        private void resetIndex(int level) {
            if (level >= index.length)
                index = Arrays.copyOf(index, level + SIZE);
            index[level] = 0;
        }

        private void endObject() throws IOException {
            // Depth drops before the indent so the closing brace lines up with the line that
            // opened the object. Only Full breaks the line before it.
            level--;

            if (format == Format.Full)
                indent();
            print("}");
        }

        private void startArray() throws IOException {
            print("[");
            level++;
            // After the bracket, Full breaks the line and ObjectArrayOnly adds a space, both
            // before the first element.
            indent();
        }

        private void endArray() throws IOException {
            level--;
            // In ObjectArrayOnly the EndArray event takes one more level off the indent. For an
            // array inside the top-level object, level drops to 1: Full prints a newline and one
            // indent, and ObjectArrayOnly prints a newline with none.
            indent(IndentEvent.EndArray);
            print("]");
        }

        enum IndentEvent {
            StartArray, EndArray, All
        }

        private void indent() throws IOException {
            indent(IndentEvent.All);
        }

        private void indent(IndentEvent iEvent) throws IOException {
            // A local copy lets the EndArray case shrink the indent depth without changing the
            // real nesting level.
            int level = this.level;

            switch (format) {
            case None:
                return;
            case ObjectArrayOnly:
                // write as a set of objects
                if (iEvent == IndentEvent.All) {
                    print(" ");
                    break;
                }
                if (iEvent == IndentEvent.EndArray) {
                    level--; // adjust level as we are closing this array
                }
            // ObjectArrayOnly falls through to here for StartArray and EndArray, so those events
            // still get a newline plus indentation.
            case Full:
                // write full object notation
                print("\n");
                for (int i = 0; i < level; i++) {
                    print(indent);
                }
            }
        }

        private void print(String str) throws IOException {
            writer.write(str);
        }
    }

    public static <T> String write(T value, Adapter<T> a, int m) {
        // The format defaults to Full.
        return write(value, a, m, Format.Full);
    }

    public static <T> String write(T value, Adapter<T> a, int m, Format f) {
        // Any IOException, including one thrown by the adapter, comes back unchecked as
        // IllegalStateException.
        try (StringWriter writer = new StringWriter()) {
            write(value, a, m, writer, f);
            return writer.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> void write(T value, Adapter<T> a, int m, java.io.Writer writer)
            throws IOException {
        write(value, a, m, writer, Format.Full);
    }

    public static <T> void write(T value, Adapter<T> a, int m, java.io.Writer writer, Format f)
            throws IOException {
        // Always prints nulls and indents by two spaces. The adapter's fields are wrapped in one
        // top-level object, so an adapter writing field a = 1 yields {, a newline, two spaces,
        // "a": 1, a newline, then } in Full. The writer is flushed but not closed, so it stays
        // with the caller.
        JsonWriter w = new JsonWriter(writer, f, true, 2);
        w.startObject();
        w.writeObject(value, a, m);
        w.endObject();
        w.flush();
    }

    public static JsonParser createParser(Reader reader) {
        return new JSONParser(reader);
    }

    public static JsonParser createParser(InputStream stream) {
        // Bytes are decoded as UTF-8 whatever the platform's default charset.
        return createParser(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }
}

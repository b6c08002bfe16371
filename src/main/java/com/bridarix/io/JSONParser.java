/*
 * Streams JSON text from a Reader as javax.json parser events, using two layers: nextToken turns
 * characters into tokens, and nextEvent runs a state machine over those tokens. The lexer reads
 * one character at a time. When a number or bare word ends, it keeps the character that ended it
 * in currentChar for the next call. The state machine holds the current EventState plus a stack of
 * states to resume when each object or array closes, and it consumes commas and colons without
 * emitting events. The text of the latest key, string, number or literal is kept in currentValue,
 * which the getters read and convert. hasNext reads one event ahead and caches it for next, so
 * value getters must be called before the following hasNext, which overwrites currentValue.
 */
package com.bridarix.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Stack;

import javax.json.JsonException;
import javax.json.stream.JsonLocation;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParsingException;

class JSONParser implements JsonParser {

    /**
     * Wrapped in a BufferedReader so the single-character reads in nextToken are served from a
     * buffer; close sets it to null.
     */
    private BufferedReader reader;

    /**
     * A token already read ahead; getToken hands it out and clears it before reading new
     * characters.
     */
    private Token nextToken;

    private EventState currentState;
    
    /**
     * One entry per open object or array, holding the state to resume once it closes. The root
     * pushes EOS, and a nested container pushes ARRAY_VALUE or OBJECT_MEMBER, so after it closes a
     * comma or a closing bracket is expected.
     */
    private Stack<EventState> states = new Stack<>();
    
    /**
     * Event computed by hasNext and not yet returned by next; null when nothing is cached.
     */
    private Event nextEvent;
    
    /**
     * Becomes false once the input ends or nextEvent meets a token that stops parsing; hasNext
     * reports it.
     */
    private boolean hasMoreEvents = true;
    
    /**
     * One-character pushback for the lexer. NO_CURRENT_CHAR (-2) means empty; -1 cannot be used
     * because read() returns -1 at end of input, and that value may itself need to be pushed back.
     */
    private int currentChar = NO_CURRENT_CHAR;
    
    /**
     * Text of the latest key, string, number or literal. nextEvent clears it at the start of each
     * event, so it is null after START and END events.
     */
    private String currentValue = null;

    /**
     * Reused by every nextToken call after setLength(0).
     */
    private StringBuilder tokenBuffer = new StringBuilder(100);
    
    private static final int NO_CURRENT_CHAR = -2;

    public JSONParser(Reader reader) {
        // Parsing starts in START, where only an opening brace or bracket is accepted.
        currentState = EventState.START;
        this.reader = new BufferedReader(reader);
    }
    
    @Override
    public void close() {
        // Errors while closing are dropped, and the reader is cleared so a second call does
        // nothing.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
            reader = null;
        }
        
    }

    @Override
    public JsonLocation getLocation() {
        // Position is not tracked, so line, column and offset are always 0.
        return EMPTY_LOCATION;
    }

    /**
     * Returns the latest key, string, number or literal text, with string escapes already
     * resolved, or null after structural events.
     */
    @Override
    public String getString() {
        return currentValue;
    }

    @Override
    public BigDecimal getBigDecimal() {
        try {
            // The text is read as it is, so "0.1" gives 0.1 and long or huge numbers keep every
            // digit.
            return new BigDecimal(currentValue);
        } catch (NumberFormatException e) {
            // Text the lexer accepted as a number can still be malformed, such as "1-2" or "1e",
            // and ends up here.
            throw new IllegalStateException("JSONParser.getBigDecimal: value is not a number");
        }
    }

    @Override
    public int getInt() {
        try {
            // A fraction is truncated, so "2.9" gives 2. Text outside int range fails, for example
            // "3000000000", and is reported as IllegalStateException.
            return new BigDecimal(currentValue).toBigInteger().intValueExact();
        } catch (NumberFormatException | ArithmeticException | NullPointerException e) {
            // A null currentValue, from calling after a structural event, is reported the same
            // way.
            throw new IllegalStateException("JSONParser.getInt: value is not a integer number");
        }
    }

    @Override
    public long getLong() {
        try {
            // Same conversion as getInt with long range. "-2.9" truncates toward zero to -2, and
            // "9223372036854775808", one above Long.MAX_VALUE, fails.
            return new BigDecimal(currentValue).toBigInteger().longValueExact();
        } catch (NumberFormatException | ArithmeticException | NullPointerException e) {
            throw new IllegalStateException("JSONParser.getInt: value is not a long number");
        }
    }

    /**
     * Integral means the text parses as a long. "42" gives true, while "1.0", "1e3" and
     * "12345678901234567890" (beyond long range) give false because only Double.parseDouble
     * accepts them. Text that neither parser accepts raises IllegalStateException.
     */
    @Override
    public boolean isIntegralNumber() {
        // Try with long first
        try {
            Long.parseLong(currentValue);
            return true;
        } catch (NumberFormatException e) {
            try {
                Double.parseDouble(currentValue);
                return false;
            } catch (NumberFormatException e2) {
                throw new IllegalStateException("JSONParser.isIntegralNumber: value is not a number");
            }
        }
    }
    
    /**
     * The parser's position in the grammar, named after the last thing consumed; each value fixes
     * which tokens nextEvent accepts next.
     */
    private enum EventState {
        /**
         * Before the root; only { or [ is accepted.
         */
        START,
        
        ARRAY_START,
        /**
         * After an array element; a comma or ] must follow.
         */
        ARRAY_VALUE,
        /**
         * After a comma inside an array; a value must follow.
         */
        ARRAY_COMMA,
        
        OBJECT_START,
        /**
         * After a member's value; a comma or } must follow.
         */
        OBJECT_MEMBER,
        OBJECT_COMMA,
        
        /**
         * After a key; only a colon is accepted.
         */
        MEMBER_KEY,
        /**
         * After the colon; the member's value must follow.
         */
        MEMBER_COLON,
        
        /**
         * The root has closed; any further token ends the event stream.
         */
        EOS,
    }

    /**
     * Reads ahead by computing the next event into nextEvent, which replaces currentValue. At the
     * end of input nextEvent() returns null and nothing is cached, so each later call reads again
     * and keeps returning false.
     */
    @Override
    public boolean hasNext() {
        if (nextEvent == null) {
            nextEvent = nextEvent();
        }
        return hasMoreEvents;
    }

    /**
     * Returns the event cached by hasNext, or parses one on the spot; at the end of input the
     * result is null.
     */
    @Override
    public Event next() {
        if (nextEvent == null) {
            return nextEvent();
        }
        Event ev = nextEvent;
        nextEvent = null;
        return ev;
    }

    /**
     * Pulls tokens until one yields an event. End of input stops the stream at any depth, so
     * unclosed containers raise no error.
     */
    private Event nextEvent() {
        currentValue = null;
        boolean more = true;
        while (more) {
            Token token = getToken();
            TokenType type = token.type;
            if (type == TokenType.EOS) {
                hasMoreEvents = false;
                return null;
            }
            switch (currentState) {
                
                case START:
                    switch (type) {
                        case START_OBJECT:
                            // EOS goes under the root so that the matching close returns the
                            // parser to EOS.
                            states.push(EventState.EOS);
                            currentState = EventState.OBJECT_START;
                            return Event.START_OBJECT;
                        case START_ARRAY:
                            states.push(EventState.EOS);
                            currentState = EventState.ARRAY_START;
                            return Event.START_ARRAY;
                        default:
                            // A document whose root is a string, number or literal is rejected
                            // here.
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                    }
                case OBJECT_START:
                    switch (type) {
                        case END_OBJECT:
                            // Pops the state saved when this object opened, for example
                            // ARRAY_VALUE for an object inside an array.
                            currentState = states.pop();
                            currentValue = null;
                            return Event.END_OBJECT;
                        case STRING:
                            currentValue = token.getValue();
                            currentState = EventState.MEMBER_KEY;
                            return Event.KEY_NAME;
                        default:
                            // Any other token, such as a number where a key belongs, ends the
                            // event stream without an exception.
                            hasMoreEvents = false;
                            return null;
                    }
                    
                case MEMBER_KEY:
                    if (type == TokenType.COLON) {
                        currentState = EventState.MEMBER_COLON;
                        // continue restarts the while loop, not the switch, so the colon is
                        // consumed and the value token is read at once.
                        continue;
                        
                    }
                    throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                case MEMBER_COLON:
                    switch (type) {
                        case START_OBJECT:
                            // Once the nested object closes, the parser again expects a comma or }
                            // for the enclosing object.
                            states.push(EventState.OBJECT_MEMBER);
                            currentState = EventState.OBJECT_START;
                            return Event.START_OBJECT;
                        case START_ARRAY:
                            states.push(EventState.OBJECT_MEMBER);
                            currentState = EventState.ARRAY_START;
                            return Event.START_ARRAY;
                        case STRING:
                            currentValue = token.getValue();
                            currentState = EventState.OBJECT_MEMBER;
                            return Event.VALUE_STRING;
                        case NUMBER:
                            currentValue = token.getValue();
                            currentState = EventState.OBJECT_MEMBER;
                            return Event.VALUE_NUMBER;
                        case VALUE:
                            currentValue = token.getValue();
                            currentState = EventState.OBJECT_MEMBER;
                            // Bare words come from the lexer unchecked and are matched here, so
                            // "nul" or "True" reaches the exception below.
                            if (currentValue.equals("true")) {
                                return Event.VALUE_TRUE;
                            }
                            if (currentValue.equals("false")) {
                                return Event.VALUE_FALSE;
                            }
                            if (currentValue.equals("null")) {
                                return Event.VALUE_NULL;
                            }
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                        default:
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                    }
                case OBJECT_MEMBER:
                    switch (type) {
                        case END_OBJECT:
                            currentState = states.pop();
                            currentValue = null;
                            return Event.END_OBJECT;
                        case COMMA:
                            currentState = EventState.OBJECT_COMMA;
                            // The comma yields no event; the loop goes on to read the next key.
                            continue;
                        default:
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                    }

                case OBJECT_COMMA:
                    switch (type) {
                        // Only a key may follow a comma, so a trailing comma as in {"a":1,} is
                        // rejected.
                        case STRING:
                            currentValue = token.getValue();
                            currentState = EventState.MEMBER_KEY;
                            return Event.KEY_NAME;
                        default:
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                    }
                case ARRAY_START:
                    switch (type) {
                        case START_OBJECT:
                            // A container inside an array resumes in ARRAY_VALUE, so a comma or ]
                            // is expected after it.
                            states.push(EventState.ARRAY_VALUE);
                            currentState = EventState.OBJECT_START;
                            return Event.START_OBJECT;
                        case START_ARRAY:
                            states.push(EventState.ARRAY_VALUE);
                            currentState = EventState.ARRAY_START;
                            return Event.START_ARRAY;
                        case STRING:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            return Event.VALUE_STRING;
                        case NUMBER:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            return Event.VALUE_NUMBER;
                        case VALUE:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            if (currentValue.equals("true")) {
                                return Event.VALUE_TRUE;
                            }
                            if (currentValue.equals("false")) {
                                return Event.VALUE_FALSE;
                            }
                            if (currentValue.equals("null")) {
                                return Event.VALUE_NULL;
                            }
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                        case END_ARRAY:
                            // An empty array [] gives START_ARRAY and then END_ARRAY here.
                            currentState = states.pop();
                            return Event.END_ARRAY;
                        default:
                            // Tokens that cannot start a value, such as } or a colon, end the
                            // event stream without an exception.
                            hasMoreEvents = false;
                            return null;
                    }
                    
                case ARRAY_VALUE:
                    switch (type) {
                        case COMMA:
                            currentState = EventState.ARRAY_COMMA;
                            continue;
                        case END_ARRAY:
                            currentState = states.pop();
                            return Event.END_ARRAY;                            
                        default:
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                    }
                case ARRAY_COMMA:
                    switch (type) {
                        case START_OBJECT:
                            states.push(EventState.ARRAY_VALUE);
                            currentState = EventState.OBJECT_START;
                            return Event.START_OBJECT;
                        case START_ARRAY:
                            states.push(EventState.ARRAY_VALUE);
                            currentState = EventState.ARRAY_START;
                            return Event.START_ARRAY;
                        case STRING:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            return Event.VALUE_STRING;
                        case NUMBER:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            return Event.VALUE_NUMBER;
                        case VALUE:
                            currentValue = token.getValue();
                            currentState = EventState.ARRAY_VALUE;
                            if (currentValue.equals("true")) {
                                return Event.VALUE_TRUE;
                            }
                            if (currentValue.equals("false")) {
                                return Event.VALUE_FALSE;
                            }
                            if (currentValue.equals("null")) {
                                return Event.VALUE_NULL;
                            }
                            throw new JsonParsingException("Incorrect JSON  at " + currentState + ": " + token, EMPTY_LOCATION);
                        default:
                            // A ] right after a comma, as in [1,], also lands here and ends the
                            // stream.
                            hasMoreEvents = false;
                            return null;
                    }
                 
                case EOS:
                    // After the root has closed, any further token ends the stream instead of
                    // starting a second document.
                    hasMoreEvents = false;
                    return null;
            }            
        
        }
        hasMoreEvents = false;
        return null;
    }

    /** 
     * A lexical item in a JSON stream
     */
    public static class Token {
        private TokenType type;
        private String value;
        
        /**
         * The builder is copied into a String because nextToken reuses tokenBuffer; structural
         * tokens pass null.
         */
        Token(TokenType type, StringBuilder value) {
            this.type = type;
            this.value = (value == null ? null : value.toString());
        }
        
        public TokenType getType() {
            return type;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Used in parse exception messages, for example "[null: COMMA]" for a comma.
         */
        public String toString() {
            return "[" + value + ": " + type + "]";
        }
    }
    
    /**
     * The lexer starts with NULL and sets a real type before any token is returned. VALUE covers
     * bare words starting with t, f or n.
     */
    public static enum TokenType {
        NULL,
        START_ARRAY,
        END_ARRAY,
        START_OBJECT,
        END_OBJECT,
        STRING,
        VALUE,
        NUMBER,
        COMMA,
        COLON,
        EOS,
    }
    
    /**
     * START skips whitespace and picks the token kind from the first character. VALUE, NUMBER and
     * STRING collect characters, BACKSLASH and UNICODE decode escapes inside strings, and DONE
     * ends the loop.
     */
    private enum TokenState {
        DONE,
        START,
        VALUE,
        STRING,
        BACKSLASH,
        UNICODE,
        NUMBER,
    }
    
    /**
     * An IOException from the reader is rethrown as the unchecked JsonException, so next and
     * hasNext declare no checked exceptions.
     */
    private Token getToken() {
        Token token = null;

        // See if we have already read ahead a token
        if (nextToken != null) {
            token = nextToken;
            nextToken = null;

        } else {
            try {
                token = nextToken();

            } catch (IOException e) {
                throw new JsonException("IO Exception in JsonParser", e);
            }
        }
        return token;
    }
    
    /**
     * Reads characters until one token is complete. Numbers and bare words end only when a
     * character outside them is seen, and that character goes to currentChar to start the
     * following call: in "12," the comma read while finishing 12 comes back as COMMA next time.
     */
    private Token nextToken() throws IOException
    {
        StringBuilder value = null;
        tokenBuffer.setLength(0);
        TokenType type = TokenType.NULL;
        int unicodeDigits = 0;
        char[] unicodeValue = null;
        int c = 0;
        char ch = 0;
        
        TokenState state = TokenState.START;
        
        while (state != TokenState.DONE) {
            // Read the next character
            if (currentChar == NO_CURRENT_CHAR) {
                c = reader.read();
            } else {
                c = currentChar;
                currentChar = NO_CURRENT_CHAR;
            }
            ch = (char) c;
            switch (state) {
                case START:
                    if (ch == '"') {
                        type = TokenType.STRING;
                        value = tokenBuffer;
                        state = TokenState.STRING;

                    } else if (ch == '{') {
                        type = TokenType.START_OBJECT;
                        state = TokenState.DONE;

                    } else if (ch == '}') {
                        type = TokenType.END_OBJECT;
                        state = TokenState.DONE;

                    } else if (c == ',') {
                        type = TokenType.COMMA;
                        state = TokenState.DONE;

                    } else if (ch == ':') {
                        type = TokenType.COLON;
                        state = TokenState.DONE;

                    } else if (ch == '[') {
                        type = TokenType.START_ARRAY;
                        state = TokenState.DONE;

                    } else if (ch == ']') {
                        type = TokenType.END_ARRAY;
                        state = TokenState.DONE;

                    } else if (Character.isWhitespace(ch)) {
                        // ignore whitespace outside of strings

                    } else if (ch == '-' || ch == '.'
                            || Character.isDigit(ch)) {
                        type = TokenType.NUMBER;
                        value = tokenBuffer;
                        value.append(ch);
                        state = TokenState.NUMBER;

                    } else if (ch == 't' || ch == 'f' || ch == 'n') {
                        type = TokenType.VALUE;
                        value = tokenBuffer;
                        value.append(ch);
                        state = TokenState.VALUE;

                    } else if (c == -1) {
                        type = TokenType.EOS;
                        state = TokenState.DONE;
                    }
                    break;

                case VALUE:
                     // The run of letters ends at the first non-letter, so "true," gives "true"
                     // and pushes back the comma.
                     if (Character.isLetter(ch)) {
                        value.append(ch);
                    } else {
                        currentChar = c;
                        state = TokenState.DONE;
                    }
                    break;

                case STRING:
                    if (ch == '"') {
                        state = TokenState.DONE;

                    } else if (c == -1) {
                        state = TokenState.DONE;

                    } else if (ch == '\\') {
                        state = TokenState.BACKSLASH;

                    } else {
                        value.append(ch);
                    }
                    break;

                case BACKSLASH:
                    if (c == -1) {
                        // End of input right after a backslash is pushed back so the following
                        // call returns EOS.
                        currentChar = c;
                        state = TokenState.DONE;

                    } else if (ch == 'n') {
                        value.append('\n');
                        state = TokenState.STRING;

                    } else if (ch == 'r') {
                        value.append('\r');
                        state = TokenState.STRING;

                    } else if (ch == 't') {
                        value.append('\t');
                        state = TokenState.STRING;

                    } else if (ch == 'f') {
                        value.append('\f');
                        state = TokenState.STRING;

                    } else if (ch == 'b') {
                        value.append('\b');
                        state = TokenState.STRING;

                    } else if (ch == 'u') {
                        unicodeDigits = 0;
                        state = TokenState.UNICODE;

                    } else {
                        // Any other escaped character is kept as is, so an escaped quote gives a
                        // quote and an escaped slash gives a slash. Characters below 32 are
                        // dropped.
                        if (c >= 32) {
                            value.append(ch);
                        }
                        state = TokenState.STRING;
                    }
                    break;

                case UNICODE:
                    // Handle Unicode hex 4-digit value
                    if (unicodeDigits == 0) {
                        unicodeValue = new char[4];
                    }
                    if (unicodeDigits < 4) {
                        unicodeValue[unicodeDigits++] = ch;
                    }
                    // After the fourth character the digits are read as hex, so "00e9" gives 233,
                    // which is appended as one char. Non-hex characters make Integer.parseInt
                    // throw NumberFormatException, which leaves next or hasNext unwrapped.
                    if (unicodeDigits == 4) {
                        state = TokenState.STRING;

                        // Convert unicode to character
                        String codeString = new String(unicodeValue);
                        int code = Integer.parseInt(codeString, 16);
                        value.append((char) code);
                    }
                    break;

                case NUMBER:
                    // Signs and exponent letters are accepted anywhere after the first character,
                    // so "1e-5" and also "1-2" form one token.
                    if (ch == '.' || Character.isDigit(ch) ||
                            ch == 'e' || ch == 'E' || ch == '-' || ch == '+') {
                        value.append(ch);

                    } else {
                        currentChar = c;
                        state = TokenState.DONE;
                    }
                    break;
                default:
                    state = TokenState.DONE;
            }
        } // while

        // value is null for structural tokens and EOS, since only strings, numbers and bare words
        // point it at tokenBuffer.
        return new Token(type, value);
    }
    
    /**
     * Shared by getLocation and every parse exception, so reported positions are all 0.
     */
    private static final JsonLocation EMPTY_LOCATION = new JsonLocation() {
        @Override
        public long getLineNumber() {
            return 0;
        }
        @Override
        public long getColumnNumber() {
            return 0;
        }
        @Override
        public long getStreamOffset() {
            return 0;
        }
    };
}

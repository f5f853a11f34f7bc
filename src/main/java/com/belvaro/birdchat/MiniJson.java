/*
 * The small JSON reader and writer that BirdApiClient uses: parse gives LinkedHashMap, ArrayList,
 * String, Long (BigInteger past its range, so long ids stay exact), Double, Boolean or null, and
 * throws on malformed input; stringify writes maps, lists, strings, numbers, booleans and null.
 */
package com.belvaro.birdchat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recursive-descent reader: one instance walks text with pos. Each private reader starts with
 * pos on its first character and leaves pos just past what it consumed.
 */
final class MiniJson {
    private final String text;
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        // Null is read as empty text, which then fails in value() with "fin inesperado", so
        // parse(null) throws rather than returning null.
        final MiniJson parser = new MiniJson(text == null ? "" : text);
        final Object value = parser.value();
        parser.skipSpace();
        // Only whitespace may follow the value; for "1 2", parsing stops at position 2 and throws
        // here.
        if (parser.pos < parser.text.length()) throw parser.error("texto sobrante");
        return value;
    }

    static String stringify(Object value) {
        final StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        // Anything that is not a Map, including null, gives a new empty map, so callers can chain
        // get calls without null checks.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asArray(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    static String asString(Object value, String defaultValue) {
        // Numbers and booleans are converted with String.valueOf, so id 1234567890123456789 comes
        // back as that digit string; null, maps and lists give the default.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return defaultValue;
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) throw error("fin inesperado");
        final char c = text.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // Keywords are matched only by prefix, so "tru" falls through to number(), which rejects
        // it.
        if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (text.startsWith("null", pos)) { pos += 4; return null; }
        return number();
    }

    private Map<String, Object> object() {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        pos++;
        // next() skips whitespace and throws at the end of the text, so "{" alone fails here.
        if (next() == '}') { pos++; return map; }
        while (true) {
            if (next() != '"') throw error("se esperaba una clave");
            final String key = string();
            if (next() != ':') throw error("se esperaba ':'");
            pos++;
            // For a duplicate key, the later value replaces the earlier one, and the key keeps its
            // first position in the LinkedHashMap.
            map.put(key, value());
            final char c = next();
            // The separator is consumed before it is checked. In {"a":1,} the trailing comma loops
            // back, and the key check fails on '}'.
            pos++;
            if (c == '}') return map;
            if (c != ',') throw error("se esperaba ',' o '}'");
        }
    }

    private List<Object> array() {
        final List<Object> list = new ArrayList<Object>();
        pos++;
        if (next() == ']') { pos++; return list; }
        while (true) {
            // In "[1,]" value() sees ']', goes to number(), reads an empty run and fails the
            // pattern.
            list.add(value());
            final char c = next();
            pos++;
            if (c == ']') return list;
            if (c != ',') throw error("se esperaba ',' o ']'");
        }
    }

    private String string() {
        final StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) throw error("texto sin cerrar");
            final char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            if (pos >= text.length()) throw error("escape incompleto");
            final char e = text.charAt(pos++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("escape \\u incompleto");
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException exception) {
                        throw error("escape \\u inválido");
                    }
                    pos += 4;
                    break;
                default: throw error("escape inválido");
            }
        }
    }

    private Number number() {
        final int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        final String raw = text.substring(start, pos);
        // The pattern rejects leading zeros, a leading '+', a bare '.' and an empty run.
        if (!raw.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("valor inválido");
        if (raw.matches("-?[0-9]+")) {
            final BigInteger exact = new BigInteger(raw);
            // A bitLength below 64 means the value fits a signed long: 1234567890123456789 becomes
            // a Long, while 123456789012345678901 (67 bits) stays a BigInteger.
            return exact.bitLength() < 64 ? (Number) exact.longValue() : exact;
        }
        // Any fraction or exponent gives a Double, so -1.5e2 becomes -150.0.
        return Double.parseDouble(raw);
    }

    private char next() {
        skipSpace();
        if (pos >= text.length()) throw error("fin inesperado");
        return text.charAt(pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error(String what) {
        // pos is the zero-based character offset where reading stopped.
        return new IllegalArgumentException("JSON inválido (" + what + ") en la posición " + pos);
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text and
                // parses back as a String.
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}

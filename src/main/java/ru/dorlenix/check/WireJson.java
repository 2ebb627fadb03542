/*
 * Parses and builds the JSON used on the wire, and turns any malformed input into a Fault with
 * code PROTOCOL_ERROR. parse runs a hand-written recursive Reader over the text and accepts only a
 * single object followed by nothing but whitespace. The Reader rejects duplicate keys, raw control
 * characters in strings, nesting deeper than 32 levels and numbers outside the strict JSON
 * grammar. obj and id are small helpers for building messages and checking identifiers.
 */
package ru.dorlenix.check;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WireJson {
    static Fault fault(String code) { return new Fault(code); }
    /**
     * Arguments alternate name then value, so obj("type", "x", "n", null) gives
     * {"type":"x","n":null}. A Java null is stored as JSONObject.NULL, so the key is kept instead
     * of dropped.
     */
    static JSONObject obj(Object... values) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1] == null ? JSONObject.NULL : values[i + 1]);
            return out;
        } catch (JSONException ex) { throw fault("PROTOCOL_ERROR"); }
    }
    static JSONObject parse(String text) {
        Reader reader = new Reader(text);
        Object root = reader.value(0);
        reader.space();
        // This rejects a non-object root such as [1] and also trailing text such as {} x, because
        // after space() the position must sit exactly at the end.
        if (!(root instanceof JSONObject) || reader.pos != text.length()) throw fault("PROTOCOL_ERROR");
        return (JSONObject) root;
    }
    static String id(JSONObject value, String name) {
        String out = value.optString(name, "");
        // A missing name yields the empty default, which fails the pattern, so the field must be
        // exactly 32 lowercase hexadecimal characters; uppercase digits are rejected.
        if (!out.matches("[a-f0-9]{32}")) throw fault("PROTOCOL_ERROR");
        return out;
    }
    static final class Fault extends RuntimeException { final String code; Fault(String value) { super(value); code = value; } }
    static final class Reader {
        final String text;
        /**
         * Index of the next unread character; every reader method advances it, and parse compares
         * it with the text length at the end.
         */
        int pos;
        Reader(String value) { text = value; }
        void space() { while (pos < text.length() && " \r\n\t".indexOf(text.charAt(pos)) >= 0) pos++; }
        char take() { if (pos >= text.length()) throw fault("PROTOCOL_ERROR"); return text.charAt(pos++); }
        /**
         * Skips whitespace, then consumes the character only if it matches; otherwise pos stays on
         * it so the caller can test another token.
         */
        boolean accept(char value) { space(); if (pos < text.length() && text.charAt(pos) == value) { pos++; return true; } return false; }
        Object value(int depth) {
            // The root is depth 0 and each container adds one, so a value inside more than 32
            // nested containers fails instead of deepening the call stack.
            if (depth > 32) throw fault("PROTOCOL_ERROR");
            space();
            if (pos >= text.length()) throw fault("PROTOCOL_ERROR");
            char c = text.charAt(pos);
            if (c == '"') return string();
            if (c == '{') {
                pos++;
                JSONObject object = new JSONObject();
                Set<String> names = new HashSet<>();
                if (accept('}')) return object;
                do {
                    space();
                    String key = string();
                    // A repeated key such as {"a":1,"a":2} fails here instead of overwriting the
                    // first value. A trailing comma such as {"a":1,} fails in string() because it
                    // finds } instead of a quote.
                    if (!names.add(key) || !accept(':')) throw fault("PROTOCOL_ERROR");
                    try { object.put(key, value(depth + 1)); }
                    catch (JSONException ex) { throw fault("PROTOCOL_ERROR"); }
                    if (accept('}')) return object;
                    if (!accept(',')) throw fault("PROTOCOL_ERROR");
                } while (true);
            }
            if (c == '[') {
                pos++;
                JSONArray out = new JSONArray();
                if (accept(']')) return out;
                do {
                    out.put(value(depth + 1));
                    if (accept(']')) return out;
                    if (!accept(',')) throw fault("PROTOCOL_ERROR");
                } while (true);
            }
            // Literals are matched by prefix only; text such as truex is caught afterwards, when
            // the enclosing container finds neither a comma nor a closing bracket, or when parse
            // finds trailing text.
            for (String literal : new String[]{"true", "false", "null"}) if (text.startsWith(literal, pos)) {
                pos += literal.length();
                return literal.equals("null") ? JSONObject.NULL : Boolean.valueOf(literal.equals("true"));
            }
            // Every character that can appear in a number is gathered and the regex decides. So
            // 01, 1. and +1 all fail, and so does the empty run left by an unquoted word.
            int start = pos;
            while (pos < text.length() && "-+0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?") || number.length() > 128) throw fault("PROTOCOL_ERROR");
            try {
                if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                    BigInteger integer = new BigInteger(number);
                    // Integers that fit in 62 bits become Long; for example 4611686018427387903
                    // has bitLength 62. Larger integers stay BigInteger, so no digits are lost.
                    return integer.bitLength() < 63 ? Long.valueOf(integer.longValue()) : integer;
                }
                // The double serves only as a range check: 1e400 overflows to infinity and is
                // rejected. Accepted values come back as a BigDecimal built from the original
                // text, which keeps the exact digits.
                double floating = Double.parseDouble(number);
                if (Double.isInfinite(floating) || Double.isNaN(floating)) throw fault("PROTOCOL_ERROR");
                return new BigDecimal(number);
            } catch (NumberFormatException ex) { throw fault("PROTOCOL_ERROR"); }
        }
        String string() {
            if (take() != '"') throw fault("PROTOCOL_ERROR");
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = take();
                if (c == '"') return out.toString();
                if (c < 0x20) throw fault("PROTOCOL_ERROR");
                if (c == '\\') {
                    c = take();
                    int escaped = "\"\\/bfnrt".indexOf(c);
                    // Each simple escape letter maps to the character at the same index in the
                    // second string; for example n, at index 5, becomes a line feed.
                    if (escaped >= 0) c = "\"\\/\b\f\n\r\t".charAt(escaped);
                    else if (c == 'u') {
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(take(), 16);
                            if (digit < 0) throw fault("PROTOCOL_ERROR");
                            code = code * 16 + digit;
                        }
                        c = (char) code;
                    } else throw fault("PROTOCOL_ERROR");
                }
                out.append(c);
            }
        }
    }
}

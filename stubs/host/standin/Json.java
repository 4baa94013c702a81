/*
 * Stand-in servers for tests and the start command: the small JSON writer and reader they use for
 * requests and replies (org.json lives only inside the Robolectric sandbox).
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    /** An ordered object from alternating keys and values. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, entry.getKey().toString());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append(separator.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String separator = "[";
            for (Object item : (Collection<?>) value) { out.append(separator); write(out, item); separator = ","; }
            out.append(separator.equals("[") ? "[]" : "]");
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            // A Double is written through its toString, so 3.0 goes out as 3.0, and NaN or
            // infinity as bare words, where org.json writes 3 and refuses non-finite numbers.
            out.append(value);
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

    /** Objects become maps, arrays lists, numbers doubles; anything malformed throws. */
    static Object read(String text) {
        Json reader = new Json(text);
        Object value = reader.value();
        if (reader.skip() != -1) throw new IllegalArgumentException("JSON: texto sobrando");
        return value;
    }

    private int skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at < text.length() ? text.charAt(at) : -1;
    }

    private void expect(char c) {
        if (skip() != c) throw new IllegalArgumentException("JSON: esperado " + c + " em " + at);
        at++;
    }

    private Object value() {
        int c = skip();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at++;
            if (skip() == '}') { at++; return map; }
            do { String key = string(); expect(':'); map.put(key, value()); } while (more('}'));
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at++;
            if (skip() == ']') { at++; return list; }
            do list.add(value()); while (more(']'));
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
        }
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        // Every number, whole ones too, comes back as a Double, so 3 reads as 3.0, where
        // org.json's reader gives an Integer or Long.
        return Double.valueOf(text.substring(start, at));
    }

    private boolean more(char end) {
        int c = skip();
        at++;
        if (c == ',') return true;
        if (c == end) return false;
        throw new IllegalArgumentException("JSON: separador inválido em " + (at - 1));
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') { out.append(c); continue; }
            char e = text.charAt(at++);
            if (e == 'u') { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
            else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
    }
}

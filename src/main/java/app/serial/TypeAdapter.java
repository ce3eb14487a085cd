/*
 * Abstract base for converting a T to and from JSON through Gson's streaming reader and writer.
 * Subclasses supply read and write. toJsonTree runs write against an in-memory tree writer to
 * build a JsonElement. nullSafe wraps an adapter so that JSON null and Java null pass through
 * without reaching it.
 */
package app.serial;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 类型适配器
 *
 * @param <T>
 */
public abstract class TypeAdapter<T> {

    /**
     * 读取类型 T
     *
     * @param in in
     * @return T
     * @throws IOException IOException
     */
    public abstract T read(JsonReader in) throws IOException;

    /**
     * 写类型 T
     *
     * @param out out
     * @param value T
     * @throws IOException IOException
     */
    public abstract void write(JsonWriter out, T value) throws IOException;

    /**
     * 写类型 T
     *
     * @param value T
     * @return JsonElement
     */
    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (IOException e) {
            // The tree writer works in memory, and any IOException is rethrown as Gson's unchecked
            // JsonIOException so that callers need no throws clause.
            throw new JsonIOException(e);
        }
    }

    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    // The null token is consumed so the reader moves past it; the wrapped adapter
                    // never sees it.
                    in.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(in);
            }

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    // A null value is written as JSON null without calling the wrapped write.
                    out.nullValue();
                } else {
                    TypeAdapter.this.write(out, value);
                }
            }
        };
    }
}

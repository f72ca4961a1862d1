/*
 * Gson adapter that writes an Instant as one JSON string and reads it back, mapping JSON null to
 * null in both directions.
 */
package io.mitenix.consul.box.schemas;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * Instants travel as ISO-8601 text: plain Gson cannot reach Instant's fields on Java 17.
 */
public class InstantAdapter extends TypeAdapter<Instant> {
	@Override
	public void write(JsonWriter out, Instant value) throws IOException {
		if (value == null) out.nullValue();
		else out.value(value.toString());
	}

	@Override
	public Instant read(JsonReader in) throws IOException {
		if (in.peek() != JsonToken.NULL) return Instant.parse(in.nextString());
		// The null token must still be consumed, or the reader stays on it.
		in.nextNull();
		return null;
	}
}

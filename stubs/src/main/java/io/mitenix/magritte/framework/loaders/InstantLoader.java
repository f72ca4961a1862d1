// Stand-in for the graph framework's loader (not available): stored values (Instant, ISO text, epoch millis) to Instants.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.time.Instant;
import java.util.List;

public class InstantLoader {

	public static List<Instant> load(List<?> values, Layer layer) {
		return Values.load(values, layer, v -> v instanceof Instant ? (Instant) v : v instanceof Number ? Instant.ofEpochMilli(((Number) v).longValue()) : Instant.parse(v.toString()));
	}
}

// Stand-in for the graph framework's stash writer (not available): the same Kryo 5 codec as StashDeserializer.
package io.mitenix.magritte.io;

import com.esotericsoftware.kryo.io.Output;
import io.mitenix.magritte.io.model.Stash;

public class StashSerializer {

	public static byte[] serialize(Stash stash) {
		Output output = new Output(4096, -1);
		StashDeserializer.kryo().writeObject(output, stash);
		return output.toBytes();
	}
}

// Stand-in for the graph framework's stash reader (not available): reads Kryo 5 stashes, class names mapped onto io.mitenix.
package io.mitenix.magritte.io;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import io.mitenix.magritte.io.model.Stash;

public class StashDeserializer {

	public static Stash stashFrom(byte[] bytes) {
		return kryo().readObject(new Input(bytes), Stash.class);
	}

	/** Replaces the first two package segments with io.mitenix; java.* stays. */
	public static String className(String name) {
		if (name.startsWith("java.")) return name;
		int second = name.indexOf('.', name.indexOf('.') + 1);
		return second < 0 ? name : "io.mitenix" + name.substring(second);
	}

	static Kryo kryo() {
		Kryo kryo = new Kryo(new DefaultClassResolver() {
			@Override
			protected Class<?> getTypeByName(String name) {
				if (name.startsWith("java.")) return super.getTypeByName(name);
				try {
					return Class.forName(className(name));
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		}, null);
		kryo.setRegistrationRequired(false);
		return kryo;
	}
}

package io.mitenix.consul.merakiactivity;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ModelClassifier
 * <p>
 * Classifies a given name into the registered category whose tokens best match the name's tokens.
 * The order of the tokens doesn't matter: "Camera-4k" matches "4k-camera".
 */
public class ModelClassifier {
	private final Map<String, Category> categories = new HashMap<>();

	/**
	 * Adding a name that is already registered replaces its category. A name that repeats a token,
	 * such as "camera-camera", makes Set.of throw IllegalArgumentException.
	 */
	public ModelClassifier add(String category) {
		categories.put(category, new Category(category));
		return this;
	}

	public String classify(String text) {
		// Null or empty text gives "". Text that matches no category gives null.
		return isEmpty(text) ? "" : classify(toSet(text));
	}

	private String classify(Set<String> tokens) {
		return categories.values().stream()
				.map(c -> c.classify(tokens))
				.filter(c -> c.match > 0)
				.max(Comparator.comparingInt(c -> c.match))
				.map(c -> c.name)
				.orElse(null);
	}

	private boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static class Category {
		public final String name;
		private final Set<String> definition;

		public Category(String definition) {
			this.name = definition;
			this.definition = Set.of(tokenize(definition));
		}

		public Classification classify(Set<String> tokens) {
			return new Classification(this.name, match(tokens));
		}

		// Score grows with the shared tokens and shrinks with the size of the definition
		private int match(Set<String> tokens) {
			// With n definition tokens and k shared tokens, the score is 2k+1-n. "camera" against
			// "Camera-4k" scores 2+1-1 = 2. "a-b-c" sharing one token scores 0 and is dropped.
			int tokensInDefinition = count(tokens, definition) + 1;
			int definitionInTokens = count(definition, tokens);
			return tokensInDefinition + definitionInTokens - definition.size();
		}

		private int count(Set<String> source, Set<String> target) {
			return (int) source.stream().filter(target::contains).count();
		}
	}

	private static Set<String> toSet(String text) {
		return toSet(tokenize(text));
	}

	private static Set<String> toSet(String[] tokens) {
		return Arrays.stream(tokens).collect(Collectors.toSet());
	}

	/**
	 * Explodes a given text in meaningful tokens
	 * eg:
	 * "camera1" -> ["camera", "1"]
	 * "3-wifi-bridge" -> ["3", "wifi", "bridge"]
	 */
	public static String[] tokenize(String text) {
		CharType last = CharType.Other;
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			CharType current = CharType.of(c);
			// A separator is added only after a letter or digit run ends. Leading, repeated and
			// trailing symbols therefore never yield empty tokens inside the array, because split
			// drops trailing empties.
			if (current != last && last != CharType.Other) sb.append('\n'); // Appending token separator on each change of CharType
			last = current;
			if (current == CharType.Other) continue;
			sb.append(Character.toLowerCase(c));
		}
		// Text made only of symbols, or empty text, yields a single empty token.
		return sb.toString().split("\n");
	}

	private enum CharType {
		Digit, Letter, Other;

		public static CharType of(char c) {
			return Character.isDigit(c) ? Digit : Character.isLetter(c) ? Letter : Other;
		}
	}

	private record Classification(String name, int match) {}
}

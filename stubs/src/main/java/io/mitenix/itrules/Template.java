// Stand-in for the itrules template engine (not available). A rule writes its outputs in order: a literal as it is,
// a mark as each value of its slot (a frame value rendered by the same rules, others by toString(), run
// together), and an expression only when every mark inside it has a value.
package io.mitenix.itrules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class Template {
	private RuleSet ruleSet;

	public abstract RuleSet ruleSet();

	public String render(Frame frame) {
		if (ruleSet == null) ruleSet = ruleSet();
		return ruleSet.render(frame);
	}

	public Rule rule() {
		return new Rule();
	}

	public Condition type(String type) {
		return frame -> frame.is(type);
	}

	public Output literal(String text) {
		return (frame, rules, out) -> {
			out.append(text);
			return true;
		};
	}

	public Mark mark(String slot) {
		return new Mark(slot);
	}

	public Output expression(Output... outputs) {
		return (frame, rules, out) -> {
			StringBuilder text = new StringBuilder();
			for (Output output : outputs) if (!output.write(frame, rules, text)) return true;
			out.append(text);
			return true;
		};
	}

	public interface Condition extends Predicate<Frame> {
	}

	public interface Output {
		boolean write(Frame frame, RuleSet rules, StringBuilder out);
	}

	public static class Mark implements Output {
		private final String slot;

		Mark(String slot) {
			this.slot = slot;
		}

		@Override
		public boolean write(Frame frame, RuleSet rules, StringBuilder out) {
			List<String> values = new ArrayList<>();
			for (Object value : frame.slot(slot)) values.add(value instanceof Frame ? rules.render((Frame) value) : value.toString());
			out.append(String.join("", values));
			return !values.isEmpty();
		}
	}

	public static class Rule {
		private final List<Condition> conditions = new ArrayList<>();
		private final List<Output> outputs = new ArrayList<>();

		public Rule condition(Condition condition) {
			conditions.add(condition);
			return this;
		}

		public Rule output(Output output) {
			outputs.add(output);
			return this;
		}

		boolean matches(Frame frame) {
			return conditions.stream().allMatch(c -> c.test(frame));
		}

		String render(Frame frame, RuleSet rules) {
			StringBuilder out = new StringBuilder();
			for (Output output : outputs) output.write(frame, rules, out);
			return out.toString();
		}
	}
}

// Stand-in for the itrules template engine (not available): the first rule whose conditions all hold renders a frame.
package io.mitenix.itrules;

import java.util.ArrayList;
import java.util.List;

public class RuleSet {
	private final List<Template.Rule> rules = new ArrayList<>();

	public RuleSet add(Template.Rule rule) {
		rules.add(rule);
		return this;
	}

	String render(Frame frame) {
		for (Template.Rule rule : rules)
			if (rule.matches(frame)) return rule.render(frame, this);
		return "";
	}
}

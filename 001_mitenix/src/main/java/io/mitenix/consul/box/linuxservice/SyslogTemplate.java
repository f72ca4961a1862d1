/*
 * Renders the rsyslog configuration for a "syslog" frame. Messages whose program name equals
 * user-artifact are written raw, one per line, to logsDirectory/artifact.log, with the user as
 * owner and group and file mode 0664.
 */
package io.mitenix.consul.box.linuxservice;

import io.mitenix.itrules.RuleSet;
import io.mitenix.itrules.Template;

public class SyslogTemplate extends Template {
	@Override
	public RuleSet ruleSet() {
		return new RuleSet()
				.add(rule().condition(type("syslog"))
						.output(literal("template(\n\tname=\"mitenix\"\n\ttype=\"string\"\n\tstring=\"%rawmsg%\\n\"\n)\nif $programname == '"))
						.output(mark("user")).output(literal("-")).output(mark("artifact"))
						.output(literal("' then {\n  action(\n\ttype=\"omfile\"\n\ttemplate=\"mitenix\"\n\tFileCreateMode=\"0664\"\n\tFileGroup=\""))
						.output(mark("user"))
						.output(literal("\"\n\tFileOwner=\""))
						.output(mark("user"))
						.output(literal("\"\n\tFile=\""))
						.output(mark("logsDirectory"))
						.output(literal("/"))
						.output(mark("artifact"))
						.output(literal(".log\"\n  )\n}"))
				);
	}
}

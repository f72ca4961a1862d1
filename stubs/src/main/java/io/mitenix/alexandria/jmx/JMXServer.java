// Stand-in for the alexandria framework's JMX server (not available): registers each bean on the platform
// MBean server as "<package>:type=<SimpleName>" (the map keys only label the beans), with the operation
// descriptions and parameter names of @Description and @Parameters.
package io.mitenix.alexandria.jmx;

import io.mitenix.alexandria.logger.Logger;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public class JMXServer {
	private final Map<String, Object> beans;

	public JMXServer(Map<String, Object> beans) {
		this.beans = beans;
	}

	public JMXServer init() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		for (Object bean : beans.values()) {
			try {
				ObjectName name = new ObjectName(bean.getClass().getPackageName() + ":type=" + bean.getClass().getSimpleName());
				if (server.isRegistered(name)) server.unregisterMBean(name);
				server.registerMBean(standardMBean(bean, mBeanInterface(bean.getClass())), name);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
		return this;
	}

	private static Class<?> mBeanInterface(Class<?> type) {
		return Arrays.stream(type.getInterfaces()).filter(i -> i.getSimpleName().equals(type.getSimpleName() + "MBean")).findFirst().orElse(type.getInterfaces()[0]);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static StandardMBean standardMBean(Object bean, Class type) {
		return new StandardMBean(bean, type, false) {
			@Override
			protected String getDescription(MBeanOperationInfo op) {
				Description description = method(type, op) == null ? null : method(type, op).getAnnotation(Description.class);
				return description == null ? super.getDescription(op) : description.value();
			}

			@Override
			protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
				Parameters parameters = method(type, op) == null ? null : method(type, op).getAnnotation(Parameters.class);
				return parameters == null || sequence >= parameters.value().length ? super.getParameterName(op, param, sequence) : parameters.value()[sequence];
			}
		};
	}

	private static Method method(Class<?> type, MBeanOperationInfo op) {
		return Arrays.stream(type.getMethods())
				.filter(m -> m.getName().equals(op.getName()) && m.getParameterCount() == op.getSignature().length)
				.findFirst().orElse(null);
	}
}

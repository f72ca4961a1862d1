/*
 * Finds the local JVM whose id matches the given process id, reads its local JMX connector address
 * through the attach API, and opens one JMX connection that the other methods share. connect must
 * succeed before status, operations, invoke or close are used. status returns null while there is
 * no connection, but the other methods use the connection directly. status samples heap use, CPU
 * load and thread count from the remote platform MXBeans. operations and invoke run operations of
 * the MBean found under the name "Konos".
 */
package io.mitenix.consul.service;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import io.mitenix.consul.box.schemas.Operation;
import io.mitenix.consul.box.schemas.OperationResult;
import io.mitenix.consul.box.schemas.SystemStatus;
import io.mitenix.alexandria.jmx.JMXClient;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class SystemConnector {
	private static final Logger logger = Logger.getRootLogger();

	/**
	 * Agent property that holds the connector URL when the target JVM runs a local JMX agent.
	 */
	private static final String CONNECTOR = "com.sun.management.jmxremote.localConnectorAddress";
	/**
	 * Stays null until connect succeeds.
	 */
	private JMXClient.JMXConnection connection = null;
	private int pid;

	public SystemConnector(int pid) {
		this.pid = pid;
	}

	public void connect() throws IOException {
		// Each visible JVM is attached and then detached in turn. A URL is kept only when the
		// descriptor id equals pid as a decimal string, so pid 4211 matches id "4211". Attach
		// failures are logged and the loop moves on to the next JVM.
		List<VirtualMachineDescriptor> vms = VirtualMachine.list();
		String url = null;
		for (VirtualMachineDescriptor desc : vms) {
			try {
				VirtualMachine vm = VirtualMachine.attach(desc);
				Properties props;
				try {
					props = vm.getAgentProperties();
				} finally {
					// Detaching in finally releases the attachment even when reading the
					// properties throws.
					vm.detach();
				}
				url = props.getProperty(CONNECTOR);
				if (url != null && vm.id().equals(pid + "")) break;
				// the address belongs to another process
				url = null;
			} catch (AttachNotSupportedException | IOException | UnsatisfiedLinkError e) {
				logger.error(e.getMessage(), e);
			}
		}
		// Reached when no JVM matched pid, or when the matching JVM exposes no local connector
		// address.
		if (url == null) {
			logger.error("Application hasn't active jmx server");
			throw new IOException("Application hasn't active jmx server. null url");
		}
		connection = new JMXClient(url).connect();
	}

	public void close() {
		connection.close();
	}

	public SystemStatus status() {
		SystemStatus status = new SystemStatus().ts(Instant.now());
		if (connection == null) return null;
		MemoryMXBean memoryMXBean = connection.mBean(MemoryMXBean.class, ManagementFactory.getMemoryMXBean().getObjectName());
		OperatingSystemMXBean osMXBean = connection.mBean(OperatingSystemMXBean.class, ManagementFactory.getOperatingSystemMXBean().getObjectName());
		ThreadMXBean threadMBean = connection.mBean(ThreadMXBean.class, ManagementFactory.getThreadMXBean().getObjectName());
		// Heap bytes are divided by 1048576 in long arithmetic, so the value is whole MiB. The CPU
		// load fraction times 100 gives a percent, so 0.12345 becomes 12.34 after truncation.
		return status.memory(truncate(memoryMXBean.getHeapMemoryUsage().getUsed() / 1048576)).cpu(truncate(osMXBean.getProcessCpuLoad() * 100)).threads(threadMBean.getThreadCount());
	}

	private static double truncate(double number) {
		// Keeps two decimals by flooring, so 3.14159 becomes 314.159, then 314, then 3.14.
		return Math.floor(number * 100) / 100;
	}

	/**
	 * Returns the list produced by the Konos MBean's "help" operation, or an empty list when no
	 * MBean is found under that name.
	 */
	public List<String> operations() {
		final Map<MBeanOperationInfo, String> info = connection.operationInfos(connection.findObjectName("Konos"));
		final MBeanOperationInfo op = info.keySet().stream().filter(i -> i.getName().equals("help")).findFirst().orElse(null);
		final ObjectName konos = connection.findObjectName("Konos");
		if (konos == null) return Collections.emptyList();
		return (List<String>) connection.invokeOperation(konos, op);
	}

	public OperationResult invoke(Operation operation) {
		Map<MBeanOperationInfo, String> info = connection.operationInfos(connection.findObjectName("Konos"));
		MBeanOperationInfo op = info.keySet().stream().filter(i -> i.getName().equals(operation.name())).findFirst().orElse(null);
		// An unknown operation name gives a failed result instead of an exception.
		if (op == null) return new OperationResult().success(false).remarks("Unknown operation " + operation.name());
		// If the first declared parameter type names a List, the whole parameter list is passed as
		// one argument. Otherwise each element becomes its own argument, so ["a","b"] is one
		// argument for a (List) signature and two for (String,String).
		Object[] parameters = op.getSignature().length > 0 && op.getSignature()[0].getType().contains("List") ? new Object[] {operation.parameters()} : operation.parameters().toArray();
		Object result = connection.invokeOperation(connection.findObjectName("Konos"), op, parameters);
		// List results are joined one element per line; any other result uses its toString(), and none (void) gives "".
		return new OperationResult().success(true).remarks(result instanceof List ? ((List<?>) result).stream().map(Object::toString).reduce((t, u) -> t + "\n" + u).orElse("") : Objects.toString(result, ""));
	}
}

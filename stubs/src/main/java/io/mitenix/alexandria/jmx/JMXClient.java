// Stand-in for the alexandria framework's JMX client (not available): hands on to javax.management and the
// attach API. mBean(Class) finds a bean by the simple name JMXServer registers it under ("XMBean" -> type=X).
package io.mitenix.alexandria.jmx;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import javax.management.JMX;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class JMXClient {
	private static final String CONNECTOR = "com.sun.management.jmxremote.localConnectorAddress";
	private final String url;

	public JMXClient(String host, int port) {
		this("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
	}

	public JMXClient(String url) {
		this.url = url;
	}

	public JMXConnection connect() throws IOException {
		return new JMXConnection(JMXConnectorFactory.connect(new JMXServiceURL(url)));
	}

	public static Map<String, String> allJMXLocalURLs() {
		Map<String, String> urls = new HashMap<>();
		for (VirtualMachineDescriptor vm : VirtualMachine.list()) {
			String address = localURL(vm);
			if (address != null) urls.put(vm.id(), address);
		}
		return urls;
	}

	public static Map<String, String> asyncAllJMXLocalURLs(int timeoutSeconds) {
		Map<String, String> urls = new ConcurrentHashMap<>();
		CompletableFuture<?>[] futures = VirtualMachine.list().stream().map(vm -> CompletableFuture.runAsync(() -> {
			String address = localURL(vm);
			if (address != null) urls.put(vm.id(), address);
		})).toArray(CompletableFuture[]::new);
		try {
			CompletableFuture.allOf(futures).get(timeoutSeconds, TimeUnit.SECONDS);
		} catch (Exception ignored) {
		}
		return new HashMap<>(urls);
	}

	private static String localURL(VirtualMachineDescriptor descriptor) {
		try {
			VirtualMachine vm = VirtualMachine.attach(descriptor);
			try {
				String address = vm.getAgentProperties().getProperty(CONNECTOR);
				return address != null ? address : vm.startLocalManagementAgent();
			} finally {
				vm.detach();
			}
		} catch (Throwable e) {
			return null;
		}
	}

	public static class JMXConnection implements AutoCloseable {
		private final JMXConnector connector;
		private final MBeanServerConnection connection;

		JMXConnection(JMXConnector connector) throws IOException {
			this.connector = connector;
			this.connection = connector.getMBeanServerConnection();
		}

		public <T> T mBean(Class<T> type, ObjectName name) {
			return JMX.isMXBeanInterface(type) ? JMX.newMXBeanProxy(connection, name, type) : JMX.newMBeanProxy(connection, name, type);
		}

		public <T> T mBean(Class<T> type) {
			try {
				String simpleName = type.getSimpleName().replaceAll("MX?Bean$", "");
				ObjectName name = connection.queryNames(new ObjectName("*:type=" + simpleName), null).stream().findFirst().orElse(null);
				return name == null ? null : mBean(type, name);
			} catch (Exception e) {
				return null;
			}
		}

		public ObjectName findObjectName(String text) {
			try {
				return connection.queryNames(null, null).stream().filter(n -> n.toString().contains(text)).findFirst().orElse(null);
			} catch (IOException e) {
				return null;
			}
		}

		public Map<MBeanOperationInfo, String> operationInfos(ObjectName name) {
			Map<MBeanOperationInfo, String> infos = new LinkedHashMap<>();
			try {
				for (MBeanOperationInfo op : connection.getMBeanInfo(name).getOperations()) infos.put(op, op.getDescription());
			} catch (Exception ignored) {
			}
			return infos;
		}

		public Object invokeOperation(ObjectName name, MBeanOperationInfo op, Object... params) {
			try {
				String[] signature = Arrays.stream(op.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
				return connection.invoke(name, op.getName(), params, signature);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void close() {
			try {
				connector.close();
			} catch (IOException ignored) {
			}
		}
	}
}

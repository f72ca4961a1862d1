/*
 * Connects to a JMX endpoint at construction, binds a JmxMBean proxy over that connection, and
 * forwards process-state changes to it until closeJMXConnection releases the connection.
 */
package io.mitenix.consul.box.box;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.consul.box.box.jmx.JmxMBean;

import java.io.IOException;

public class JmxJMXAccessor {
    private final JMXClient.JMXConnection connection;
    private JmxMBean bean;

    public JmxJMXAccessor(String host, int port) throws IOException {
        this.connection = new JMXClient(host, port).connect();
        this.bean = connection.mBean(JmxMBean.class);
    }

    public void closeJMXConnection() {
        connection.close();
    }

    public Boolean changeProcessState(String process, String status, Boolean debugging) {
        // Yields null, not false, when no bean is bound.
        return bean != null ? bean.changeProcessState(process, status, debugging) : null;
    }

}

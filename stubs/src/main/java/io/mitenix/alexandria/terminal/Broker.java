// Stand-in for the alexandria framework's broker probe (not available): tries a socket to the URL's host and port.
package io.mitenix.alexandria.terminal;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Broker {

	private static final Pattern Address = Pattern.compile("://([^:/?,()]+):(\\d+)");

	/**
	 * A URL with no host and port (e.g. vm://) cannot be probed and counts as running.
	 */
	public static boolean isRunning(String brokerUrl) {
		Matcher matcher = Address.matcher(brokerUrl);
		if (!matcher.find()) return true;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(matcher.group(1), Integer.parseInt(matcher.group(2))), 2000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

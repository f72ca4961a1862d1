/*
 * Contract for a handler that turns one request body into reply text.
 */
package io.mitenix.consul.box.service;

public interface RequestAttendant {
	String responseTo(String request);
}

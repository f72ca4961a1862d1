// Stand-in for the datahub's chronos State (not available): whether a signal is on or off.
package io.mitenix.sumus.chronos;

public enum State {
	On, Off
}

// Stand-in for the alexandria framework's REST client notifier (not available): callers only construct it.
package io.mitenix.alexandria.restaccessor.core;

public class RestAccessorNotifier {
}

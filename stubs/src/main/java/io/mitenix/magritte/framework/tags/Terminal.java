// Stand-in for the graph framework's Terminal tag (not available): a marker.
package io.mitenix.magritte.framework.tags;

public interface Terminal {
}

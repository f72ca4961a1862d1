// Stand-in for the graph framework's Component tag (not available): a marker.
package io.mitenix.magritte.framework.tags;

public interface Component {
}

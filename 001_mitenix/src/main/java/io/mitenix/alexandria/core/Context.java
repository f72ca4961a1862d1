/*
 * A string-to-string HashMap with no members of its own.
 */
package io.mitenix.alexandria.core;

import java.util.HashMap;

public class Context extends HashMap<String, String> {

}

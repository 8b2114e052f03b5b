/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.util;

public class Util {

	/**
	 * Makes a variable name from a label: its words in camel case, e.g. "Time Point" gives
	 * "timePoint". Letters, digits and underscores are kept, so "Time Point_metadata" gives
	 * "timePoint_metadata".
	 */
	public static String descriptionToName(String description) {
		StringBuilder name = new StringBuilder();
		for (String word : description.split("[^A-Za-z0-9_]+")) {
			if (!word.isEmpty()) {
				char first = name.length() == 0 ? Character.toLowerCase(word.charAt(0)) : Character.toUpperCase(word.charAt(0));
				name.append(first).append(word.substring(1));
			}
		}
		return name.toString();
	}
}

/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common;

import java.util.ResourceBundle;

/**
 * The server's strings, read from cres.properties beside this class.
 */
public class Cres {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Cres.class.getPackageName() + ".cres");

	public static ResourceBundle get() {
		return BUNDLE;
	}
}

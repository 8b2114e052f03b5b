/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.security;

public class ServerPermissionChecker {

	public static String getManagerPermissions() {
		return "manager";
	}
}

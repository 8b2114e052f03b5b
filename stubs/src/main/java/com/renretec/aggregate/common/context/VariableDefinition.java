/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

public class VariableDefinition {

	private final String name;
	private final TableFormat format;
	private final String description;
	private Class<?> valueClass;
	private String writePermissions;

	/**
	 * Readable, writable and group are not used by this stand-in.
	 */
	public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group) {
		this.name = name;
		this.format = format;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public TableFormat getFormat() {
		return format;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * This stand-in shows no icons.
	 */
	public void setIconId(String iconId) {
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	public void setValueClass(Class<?> valueClass) {
		this.valueClass = valueClass;
	}

	public String getWritePermissions() {
		return writePermissions;
	}

	public void setWritePermissions(String writePermissions) {
		this.writePermissions = writePermissions;
	}
}

/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTable {

	private final TableFormat format;
	private final List<DataRecord> records = new ArrayList<>();

	public DataTable(TableFormat format) {
		this.format = format;
	}

	/**
	 * Adds a record holding the values in field order; fields past them keep their defaults.
	 */
	public DataTable addRecord(Object... values) {
		DataRecord record = new DataRecord(format);
		for (int i = 0; i < values.length; i++) {
			record.setValue(format.getFields().get(i).getName(), values[i]);
		}
		records.add(record);
		return this;
	}

	public DataRecord rec() {
		return records.get(0);
	}
}

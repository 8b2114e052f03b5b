/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Values by field name, starting at the fields' defaults. Setting a value applies the field's
 * validators.
 */
public class DataRecord {

	private final TableFormat format;
	private final Map<String, Object> values = new HashMap<>();

	public DataRecord(TableFormat format) {
		this.format = format;
		for (FieldFormat<?> ff : format.getFields()) {
			values.put(ff.getName(), ff.getDefaultValue());
		}
	}

	public void setValue(String name, Object value) {
		format.getField(name).validate(value);
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public TableFormat getFormat() {
		return format;
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", ");
		for (FieldFormat<?> ff : format.getFields()) {
			sj.add(ff.getName() + "=" + values.get(ff.getName()));
		}
		return sj.toString();
	}
}

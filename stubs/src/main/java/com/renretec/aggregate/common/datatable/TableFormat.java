/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a table and its bindings (reference to expression, e.g. "port#hidden" to
 * "{type} == 1"). This stand-in does not check the record counts.
 */
public class TableFormat {

	private final List<FieldFormat<?>> fields = new ArrayList<>();
	private final Map<String, String> bindings = new LinkedHashMap<>();

	public TableFormat(int minRecords, int maxRecords) {
	}

	public void addField(FieldFormat<?> field) {
		fields.add(field);
	}

	public void addBinding(String reference, String expression) {
		bindings.put(reference, expression);
	}

	public List<FieldFormat<?>> getFields() {
		return fields;
	}

	public FieldFormat<?> getField(String name) {
		return fields.stream().filter(ff -> ff.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No field " + name));
	}

	public Map<String, String> getBindings() {
		return bindings;
	}
}

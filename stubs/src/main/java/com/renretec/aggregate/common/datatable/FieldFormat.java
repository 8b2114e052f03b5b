/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of a table: name, type (I integer, S string, B boolean), default, description,
 * selection values (value to label) and validators.
 */
public class FieldFormat<T> {

	private final String name;
	private final char type;
	private String description;
	private boolean nullable;
	private Object defaultValue;
	private final Map<Object, String> selectionValues = new LinkedHashMap<>();
	private final List<LimitsValidator> validators = new ArrayList<>();

	private FieldFormat(String name, char type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Parses {@code <name><I|S|B><A=default><D=description><S=<label=value>...><F=flags>}.
	 */
	public static <T> FieldFormat<T> create(String format) {
		List<String> parts = groups(format);
		FieldFormat<T> ff = new FieldFormat<>(parts.get(0), parts.get(1).charAt(0));
		for (String part : parts.subList(2, parts.size())) {
			String value = part.substring(2);
			switch (part.charAt(0)) {
				case 'A' -> ff.defaultValue = ff.valueFromString(value);
				case 'D' -> ff.description = value;
				case 'F' -> {
					// Flags, such as E for extendable selection values: nothing in this stand-in checks them.
				}
				case 'S' -> {
					for (String option : groups(value)) {
						int eq = option.lastIndexOf('=');
						ff.selectionValues.put(ff.valueFromString(option.substring(eq + 1)), option.substring(0, eq));
					}
				}
				default -> throw new IllegalArgumentException("Unknown part of field format: " + part);
			}
		}
		return ff;
	}

	/**
	 * Splits "<a><b<c>>" into "a" and "b<c>".
	 */
	private static List<String> groups(String text) {
		List<String> groups = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '<' && depth++ == 0) {
				start = i + 1;
			} else if (text.charAt(i) == '>' && --depth == 0) {
				groups.add(text.substring(start, i));
			}
		}
		return groups;
	}

	/**
	 * Converts text to a value of this field's type; empty text is null for a nullable field.
	 */
	public Object valueFromString(String text) {
		if (nullable && text.isEmpty()) {
			return null;
		}
		return switch (type) {
			case 'I' -> Integer.valueOf(text.trim());
			case 'B' -> Boolean.valueOf(text.trim());
			default -> text;
		};
	}

	public void validate(Object value) {
		for (LimitsValidator validator : validators) {
			validator.validate(value);
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The default set, or else null for a nullable field and 0, false or "" for the others.
	 */
	public Object getDefaultValue() {
		if (defaultValue != null || nullable) {
			return defaultValue;
		}
		return type == 'I' ? (Object) 0 : type == 'B' ? (Object) false : "";
	}

	public Map<Object, String> getSelectionValues() {
		return selectionValues;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setDefault(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setSelectionValues(Map<Object, String> selectionValues) {
		this.selectionValues.clear();
		this.selectionValues.putAll(selectionValues);
	}

	public void addSelectionValue(Object value, String label) {
		selectionValues.put(value, label);
	}

	public void addValidator(LimitsValidator validator) {
		validators.add(validator);
	}
}

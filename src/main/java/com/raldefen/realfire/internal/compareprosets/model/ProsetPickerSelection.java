/*
 * Groups the proset entries picked together and gives them a single key for matching repeated
 * picks.
 */
package com.raldefen.realfire.internal.compareprosets.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The prosets picked together once.
 */
@Getter
@Setter
public class ProsetPickerSelection {
	private List<ProsetPickerEntry> entries = new ArrayList<>();

	String key() {
		StringBuilder key = new StringBuilder();
		// Each entry key is followed by ';', so order counts: the same prosets in a different
		// order give a different key.
		entries.forEach(entry -> key.append(entry.key()).append(';'));
		return key.toString();
	}
}

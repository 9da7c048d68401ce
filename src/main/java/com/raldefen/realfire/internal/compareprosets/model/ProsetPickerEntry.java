package com.raldefen.realfire.internal.compareprosets.model;

import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One picked proset, kept by connection id, type and name so it can be found again later.
 */
@Getter
@Setter
@NoArgsConstructor
public class ProsetPickerEntry {
	private String connectionId;
	private ProsetType type;
	private String prosetName;

	public ProsetPickerEntry(String connectionId, ProsetType type, String prosetName) {
		this.connectionId = connectionId;
		this.type = type;
		this.prosetName = prosetName;
	}

	String key() {
		return connectionId + "|" + type + "|" + prosetName;
	}
}

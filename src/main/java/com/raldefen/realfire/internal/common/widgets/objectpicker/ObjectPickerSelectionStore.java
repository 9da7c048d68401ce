/*
 * Keeps a singleton history of object picks, loaded from and saved to a JSON file in the
 * workspace. On construction it reads the stored entries and indexes every object name
 * case-insensitively. addSelections appends one entry holding the names of a pick and saves
 * immediately. clear empties both the entries and the name index and saves the empty state.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerEntry;
import com.raldefen.realfire.internal.common.widgets.objectpicker.model.ObjectPickerSelections;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.Component;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class ObjectPickerSelectionStore {

	public static final ObjectPickerSelectionStore instance = new ObjectPickerSelectionStore();

	private ObjectPickerSelections selections = new ObjectPickerSelections();

	private WorkspaceManager workspace = WorkspaceManager.instance;

	/**
	 * Case-insensitive, so names differing only in case share a key.
	 */
	private Map<String, Boolean> selectedNames = Dtils.newMapIgnoreCase();

	private ObjectPickerSelectionStore() {

		selections = workspace.readJsonOrNew(workspace.getObjectsPickerHistoryPath(), ObjectPickerSelections.class);

		for (ObjectPickerEntry e : selections.getSelections())
			e.getSobjects().forEach((o) -> selectedNames.put(o, true));
	}

	public void addSelections(List<SobjectSummary> selections2) {

		// Blank input adds no entry and does not touch the file.
		if (Dtils.isBlank(selections2))
			return;

		// Only object names are stored, as a single entry for the whole pick.
		this.selections.add(Dtils.mapValues(selections2, Component::getName));
		selections2.forEach((o) -> selectedNames.put(o.getName(), true));
		save();
	}

	public List<ObjectPickerEntry> getSelections() {
		return selections.getSelections();
	}

	private void save() {
		workspace.writeJson(workspace.getObjectsPickerHistoryPath(), selections);
	}

	public void clear() {
		selections.clear();
		selectedNames.clear();
		save();
	}
}

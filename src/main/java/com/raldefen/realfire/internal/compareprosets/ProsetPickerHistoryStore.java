/*
 * Holds the persisted history of profile/permset picker selections as a process-wide singleton.
 * The history is read from a JSON file in the workspace when the class is first used. Every
 * change, whether adding a selection or clearing, writes the whole history back to that same path.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerHistory;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetPickerHistoryStore {
	
	public static final ProsetPickerHistoryStore INSTANCE = new ProsetPickerHistoryStore();
	
	private ProsetPickerHistory history = new ProsetPickerHistory();
	private WorkspaceManager workspace = WorkspaceManager.instance;
	
	private Map<String, Boolean> entryFlags = Dtils.newMapIgnoreCase();
	
	private ProsetPickerHistoryStore() {
		// When the file is missing or unreadable, readJsonOrNew falls back to an empty history.
		this.history = workspace.readJsonOrNew(workspace.getProsetsPickerHistoryPath(), ProsetPickerHistory.class);
		
		// Drop entries whose connection no longer exists
		for (ProsetPickerSelection selection : history.getSelections()) {
			// Only entries are pruned here, so a selection whose entries all pointed to removed
			// connections stays as an empty selection.
			selection.setEntries(selection.getEntries().stream().filter(item -> ConnectionService.INSTANCE.findById(item.getConnectionId()) != null).collect(Collectors.toList()));
		}
		for (ProsetPickerSelection selection : history.getSelections()) {
		}
	}

	public void addEntries(List<ProsetPickerEntry> entries) {
		// Lists that Dtils.isBlank treats as blank are ignored, so they neither add a selection
		// nor trigger a write.
		if (Dtils.isBlank(entries)) {
			return;
		}
		history.add(entries);
		
		save();
	}

	public List<ProsetPickerSelection> getSelections() {
		return history.getSelections();
	}

	private void save() {
		workspace.writeJson(workspace.getProsetsPickerHistoryPath(), history);
	}
	
	public void clear() {
		// The in-memory history is emptied before saving, so the written file also ends up empty.
		history.clear();
		entryFlags.clear();
		save();
	}
	
}

/*
 * Holds the in-memory list of executed scripts, loaded from WorkspaceManager when the static
 * instance is created and sorted newest first. Each new execution goes to the front, and entries
 * sharing a dedupe key collapse into the first one, which collects the older timestamps as prior
 * executions. The list is then cut to the license item limit, saved and announced with an
 * ExecutionHistory_Updated event. Removing items and renaming a connection also save and publish,
 * while save and flush only save.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecutionHistoryStore {
	/**
	 * Created eagerly, so loading, sorting and trimming run when the class is first used.
	 */
	public static final ExecutionHistoryStore instance = new ExecutionHistoryStore();
	
	private WorkspaceManager store;
	private EventService eventBus;
	private List<ExecutionHistoryItem> history;
	
	public ExecutionHistoryStore() {
		this.store = WorkspaceManager.instance;
		this.eventBus = EventService.INSTANCE;

		this.history = store.getExecutionHistory();
		sortByDateDesc();
		trimHistory();
	}


	/**
	 * With no license loaded, the list is left as it is. A nonzero limit keeps the first maxItems
	 * entries, while a limit of 0 clears the list. For example, 120 entries with a limit of 100
	 * keep the 100 newest.
	 */
	private void trimHistory() {
		if(LicenseService.INSTANCE.loadLicense() == null) {
			return;
		}
		
		int maxItems = LicenseFeatures.INSTANCE.getItemLimit();
		if(maxItems != 0 && !history.isEmpty()) {
			// Guava's partition splits the list into consecutive sublists, and the first one holds
			// the first min(size, maxItems) entries.
			List<List<ExecutionHistoryItem>> trimmed = Lists.partition(history, maxItems);
			history = trimmed.get(0);
		} else {
			history.clear();
		}
	}

	public List<ExecutionHistoryItem> getHistory() {
		return history;
	}

	public List<ExecutionHistoryItem> getHistoryOfType(ScriptType type) {
		return history.stream().filter(item -> item.getType() == type).collect(Collectors.toList());
	}

	/**
	 * Sorts by execution datetime, reversed so the newest comes first; afterwards prepending keeps
	 * that order.
	 */
	private void sortByDateDesc() {
		Comparator<ExecutionHistoryItem> c = (i1, i2) -> {
			return i1.getExecutionDatetime().compareTo(i2.getExecutionDatetime());
		};
		
		history.sort(c.reversed());
	}
	
	public ExecutionHistoryStore addExecution(String conn, String text, String processedScript) {
		return insertItem(new ExecutionHistoryItem(conn, text).setProcessedScript(processedScript));
	}


	private ExecutionHistoryStore insertItem(ExecutionHistoryItem item) {
		// A processed script identical to the text is stored as null, so only a differing
		// processed script is kept.
		if(item.getText().equals(item.getProcessedScript())) {
			item.setProcessedScript(null);
		}
		
		// Prepending before deduplication makes the new item the surviving entry for its key, and
		// trimming after deduplication keeps merged duplicates from counting toward the limit.
		prependItem(item);
		removeDuplicates();
		trimHistory();
		saveAndNotify();
		
		return this;
	}

	
	private void prependItem(ExecutionHistoryItem item) {
		// retries until the insert is not interrupted by a concurrent modification
		while(true) {
			try {
				history.add(0, item);
				break;
			} catch (ConcurrentModificationException e) {
				continue;
			}
		}
	}


	/**
	 * The first entry for a key is kept, and each later one adds its own datetime and prior
	 * executions to it, then drops out. The same list object is cleared and refilled.
	 */
	private void removeDuplicates() {
		Map<String, ExecutionHistoryItem> kv = Dtils.newMapIgnoreCase();
		List<ExecutionHistoryItem> deDuped = new ArrayList<>();
		
		for(ExecutionHistoryItem item : Dtils.listOf(history)) {
			String key = item.getDedupeKey();
			
			if(!kv.containsKey(key)) {
				kv.put(key, item);
				deDuped.add(item);
				continue;
			}
			
			ExecutionHistoryItem exitingItem = kv.get(key);
			exitingItem.getPriorExecutions().add(item.getExecutionDatetime());
			exitingItem.getPriorExecutions().addAll(item.getPriorExecutions());
		}
		
		history.clear();
		history.addAll(deDuped);
	}


	private void saveAndNotify() {
		store.saveExecutionHistory(this.history);
		eventBus.publish(EventType.ExecutionHistory_Updated);
	}


	public void save() {
		store.saveExecutionHistory(this.history);
	}


	public void flush() {
		save();
	}


	/**
	 * Each item's first equal entry is removed, and items not found are skipped; saving and the
	 * event happen even when nothing was removed.
	 */
	public void removeItems(List<ExecutionHistoryItem> items) {
		for(ExecutionHistoryItem item : items) {
			int idx = history.indexOf(item);
			
			if(idx < 0) {
				continue;
			}
			
			history.remove(idx);
		}
		
		saveAndNotify();
	}


	/**
	 * Connection names are matched ignoring case; the list is saved and the event published even
	 * when no item matched.
	 */
	public void renameConnection(String oldName, String newName) {
		for(ExecutionHistoryItem item : history) {
			if(oldName.equalsIgnoreCase(item.getConnection())) {
				item.setConnection(newName);
			}
		}
		
		saveAndNotify();
	}
}

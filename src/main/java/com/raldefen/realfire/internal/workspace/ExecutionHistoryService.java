/*
 * Keeps the list of executed scripts, loaded from WorkspaceManager at construction, sorted newest
 * first and capped at the licensed item limit. addItem puts the new entry at the front, folds
 * older entries with the same dedupe key into it and trims to the limit again. It then saves
 * through WorkspaceManager and publishes ExecutionHistory_Updated. removeItems and
 * renameConnection also save and publish, while save and persist only write. The newest-first
 * order is what lets deduplication keep the latest run.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecutionHistoryService {

	public static final ExecutionHistoryService instance = new ExecutionHistoryService();
	
	private WorkspaceManager store = WorkspaceManager.instance;
	private EventService eventPublisher = EventService.INSTANCE;
	
	private List<ExecutionHistoryItem> items = store.getExecutionHistory();

	public ExecutionHistoryService() {
		sortByDatetimeDesc();
		limitToPageSize();
	}
	
	/**
	 * When a license is loaded, keeps only the first getItemLimit() entries. With a limit of 50
	 * and 120 items, partition gives pages of 50, 50 and 20, and the first page is kept. A limit
	 * of 0 empties the list, and the empty check also avoids calling get(0) on an empty partition.
	 */
	private void limitToPageSize() {
		if(LicenseService.INSTANCE.loadLicense() == null)
			return;
		
		int pageSize = LicenseFeatures.INSTANCE.getItemLimit();
		if(pageSize == 0 || items.isEmpty()) {
			items.clear();
			return;
		}
		List<List<ExecutionHistoryItem>> pagedItems = Lists.partition(items, pageSize);
		
		// Keep only the first page
		items = pagedItems.get(0);
	}
	
	/**
	 * @return the items
	 */
	public List<ExecutionHistoryItem> getItems() {
		return items;
	}
	
	public List<ExecutionHistoryItem> getItemsByType(ScriptType type){
		return items.stream().filter(item -> item.getType() == type).collect(Collectors.toList());
	}
	
	private void sortByDatetimeDesc() {

		// Orders by execution time. It is reversed below so the newest item comes first, which
		// removeDuplicates relies on.
		Comparator<ExecutionHistoryItem> comparator = (item1, item2) -> {
			return item1.getExecutionDatetime().compareTo(item2.getExecutionDatetime());
		};
		
		items.sort(comparator.reversed());
	}
	
	public ExecutionHistoryService addItem(String connection, String text, String processedScript) {
		return insertItem(new ExecutionHistoryItem(connection, text).setProcessedScript(processedScript));
	}
	
	private ExecutionHistoryService insertItem(ExecutionHistoryItem item) {
		// A processed script identical to the raw text is set to null so only one copy is stored.
		if(item.getText().equals(item.getProcessedScript()))
			item.setProcessedScript(null);
		
		// Added at index 0 so the new entry is the one deduplication keeps. Deduplicating before
		// trimming stops repeated runs from using up slots.
		items.add(0, item);
		removeDuplicates();
		limitToPageSize();
		saveAndNotify();
		return this;
	}
	
	/**
	 * Remove duplicates based on the dedupe key by retaining the latest Execution
	 * and merging the execution times of the removed ones into it.
	 */
	private void removeDuplicates() {
		Map<String, ExecutionHistoryItem> itemsMap = Dtils.newMapIgnoreCase();
		
		List<ExecutionHistoryItem> dedupedItems = new ArrayList<>();
		// Items are visited newest first, so the first item seen for each key survives. Each later
		// duplicate adds its own time and its prior times to the survivor's prior executions. For
		// A(10:05), B(10:03), A(10:01) the result is A(10:05) with prior 10:01, then B.
		for(ExecutionHistoryItem item : items) {
			String dedupeKey = item.getDedupeKey();
				 
			if(!itemsMap.containsKey(dedupeKey)) {
				itemsMap.put(dedupeKey, item);
				dedupedItems.add(item);
			}else {
				ExecutionHistoryItem existingItem = itemsMap.get(dedupeKey);
				existingItem.getPriorExecutions().add(item.getExecutionDatetime());
				existingItem.getPriorExecutions().addAll(item.getPriorExecutions());
			}
		}
		
		// Refilled in place rather than replacing the list reference.
		items.clear();
		items.addAll(dedupedItems);
	}

	private void saveAndNotify() {
		store.saveExecutionHistory(items);
		
		// Trigger the change
		eventPublisher.publish(EventType.ExecutionHistory_Updated);
	}

	/**
	 * Writes without publishing the change event.
	 */
	public void save() {
		store.saveExecutionHistory(items);
	}
	
	public void persist() {
		save();
	}

	public void removeItems(List<ExecutionHistoryItem> selectedItems) {
		for(ExecutionHistoryItem item : selectedItems) {
			// Matches by equals and removes only the first occurrence. Selected items not in the
			// list are skipped.
			int index = items.indexOf(item);
			if(index >= 0)
				items.remove(index);
		}
		
		saveAndNotify();
	}

	public void renameConnection(String oldName, String newName) {
		for(ExecutionHistoryItem item : items) {
			// The old name is matched ignoring case.
			if(oldName.equalsIgnoreCase(item.getConnection()))
				item.setConnection(newName);
		}
		saveAndNotify();
	}
}

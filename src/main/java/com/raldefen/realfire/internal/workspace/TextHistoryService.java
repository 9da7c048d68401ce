/*
 * Keeps keyed lists of text history entries. They are read from the JSON file at
 * getTextHistoryPath when the singleton is built, and the whole file is rewritten after every
 * change.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.realfire.internal.workspace.model.TextHistoryContent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextHistoryService {

	public static TextHistoryService instance = new TextHistoryService();
	
	private WorkspaceManager store = WorkspaceManager.instance;
	
	private TextHistoryContent content = store.readJsonOrNew(store.getTextHistoryPath(), TextHistoryContent.class);
	
	private TextHistoryService() {
		
	}
	
	public List<String> getHistory(String key){
		return content.getHistory(key);
	}
	
	public void clearHistory(String key) {
		content.clearHistory(key);
		save();
	}
	
	public void addEntry(String key, String value) {
		// Blank or null values are ignored and nothing is saved.
		if(StringUtils.isBlank(value))
			return;
		
		content.addToHistory(key, value);
		save();
	}

	public void save() {
		store.writeJson(store.getTextHistoryPath(), content);
	}
	
	
}

package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Fetches and caches the previews of records of one connection, by id. reset clears the cache.
 */
public class RecordPreviewManager {

	private SalesforceConnection connection;
	private Map<String, RecordPreview> cache = new ConcurrentHashMap<>();

	public RecordPreviewManager(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * The previews of the ids whose object is known, in the order of the ids. With refresh the
	 * cached previews are fetched again.
	 */
	public List<RecordPreview> fetchPreviews(List<String> ids, boolean refresh, IProgressMonitor monitor) {
		List<String> valid = ids.stream().filter(Utils::isValidId).distinct().collect(Collectors.toList());
		List<String> missing = refresh ? valid
				: valid.stream().filter(id -> !cache.containsKey(key(id))).collect(Collectors.toList());

		MultiMap<String, String> byObject = connection.groupByKeyPrefix(missing, false);
		for (String sobject : byObject.keySet()) {
			if (monitor.isCanceled())
				break;
			List<String> fields = PreviewFields.fieldsForPreview(connection, sobject,
					Preferences.getRecordPreviewFieldsType());
			String soql = "select " + String.join(", ", fields) + " from " + sobject + " where Id in "
					+ Utils.joinSqlList(byObject.get(sobject));
			for (SfdcRecord record : connection.queryAllRows(soql, monitor).getRecords()) {
				Map<String, Object> values = new LinkedHashMap<>();
				fields.forEach(f -> values.put(f, record.getValue(f)));
				cache.put(key(record.getId()), new RecordPreview(sobject, values));
			}
		}

		List<RecordPreview> previews = new ArrayList<>();
		for (String id : valid) {
			RecordPreview preview = cache.get(key(id));
			if (preview != null)
				previews.add(preview);
		}
		return previews;
	}

	// 15 and 18 character forms of an id share their first 15 characters.
	private static String key(String id) {
		return id.substring(0, 15);
	}

	public void reset() {
		cache.clear();
	}
}

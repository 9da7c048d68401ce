/*
 * Builds a tab folder with one SOQL result view per object, each querying its Ids through an id-in
 * clause. Object details are fetched inside the connection's progress task, while each tab is
 * created and its query started on the UI thread.
 */
package com.raldefen.realfire.internal.recordsviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.queryeditor.PreviewFields;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SobjectRecordsTabs extends SubscribedPanel {

	private SalesforceConnection connection;
	/**
	 * Captured once at construction; a different mode needs a new instance.
	 */
	private RecordPreviewFieldsType previewFieldsType;
	
	public SobjectRecordsTabs(Composite parent, SalesforceConnection connection, MultiMap<String, String> byObjectMap, RecordPreviewFieldsType previewFieldsType, boolean includeDeleted) {
		super(parent);
		this.connection = connection;
		this.previewFieldsType = previewFieldsType;
		
		TabFolderPanel tabs = new TabFolderPanel(this);
		
		connection.runWithProgress("Fetch Records", monitor -> {
			List<String> sobjects = Dtils.listOf(byObjectMap.keySet());
			// Sorting gives a stable alphabetical tab order.
			Collections.sort(sobjects);

			for (String sobject : sobjects) {
				SobjectDetails objectDetails = connection.getObjectDetailsCached(sobject, monitor);
				
				Utils.runInUiThread(() -> {
					SoqlResultView resultsView = new SoqlResultView(tabs, null, true);
					tabs.addTab(objectDetails.getUILabel(), ImageProvider.getSobjectIconPath(objectDetails), resultsView);
					// Reselecting index 0 after each add keeps the first tab shown while later
					// tabs arrive.
					tabs.setSelection(0);
					
					String query = buildQuery(sobject, byObjectMap.get(sobject));
					// Runs with the default batch size; the include-deleted flag travels in the
					// execution options rather than in the query text.
					resultsView.executeQuery(null, connection, query, query, SoqlQueryState.default_batchsize, new ScriptExecutionOptions().setIncludeDeletedRecords(includeDeleted));
				});

			}
		});
	}
	
	/**
	 * Selects the fields for the current mode and appends an id filter, so fields [Id, Name],
	 * object Account and two Ids give "select Id, Name from Account where id in " followed by
	 * joinAsInClause's rendering of both Ids.
	 */
	private String buildQuery(String sobject, List<String> recordIds) {
		StringBuilder sb = new StringBuilder("select ");
		
		List<String> fields = PreviewFields.fieldsForPreview(connection, sobject, previewFieldsType);
		
		sb.append(Dtils.join(fields, ", "));
		
		sb.append(" from ").append(sobject)
			.append(" where id in ").append(Dtils.joinAsInClause(recordIds));
		
		return sb.toString();
	}


}

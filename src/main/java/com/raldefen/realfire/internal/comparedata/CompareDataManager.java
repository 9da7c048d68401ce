/*
 * Keeps the compare-data profiles in memory, read from the workspace's profile JSON path when the
 * singleton is built, and writes the whole content back after every add, remove or update.
 * executeCompare first expands each profile query against its own connection. It then runs both
 * queries in parallel up to a row cap and logs both in execution history. Finally it stores the
 * parsed statements on the profile and wraps the two result states in a CompareDataModel. The one
 * shared instance is used by both the view and the profiles dialog, so both work on the same list.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.comparedata.model.CompareDataContent;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompareDataManager {

	/**
	 * The constructor is private, so every caller shares this one instance and its profile list.
	 */
	public static CompareDataManager instance = new CompareDataManager();

	/**
	 * The constructor replaces this initial value with the content read from disk.
	 */
	private CompareDataContent content = new CompareDataContent();
	/**
	 * Row cap passed to executeSoql for both queries.
	 */
	private int maxRows = 10000;

	private CompareDataManager() {
		WorkspaceManager manager = WorkspaceManager.instance;
		this.content = manager.readJsonOrNew(manager.getCompareDataProfilesPath(), CompareDataContent.class);
	}

	public List<CompareDataProfile> getProfiles() {
		return content.profiles;
	}

	public void removeProfiles(List<CompareDataProfile> list) {
		// Matching relies on List.contains, and so on CompareDataProfile equality; the list is
		// rebuilt rather than edited in place.
		content.profiles = content.profiles.stream().filter(p -> !list.contains(p)).collect(Collectors.toList());
		save();
	}

	public void addProfile(CompareDataProfile profile) {
		// Adds to the same list that getProfiles returns, then persists at once.
		content.profiles.add(profile);
		save();
	}

	private void save() {
		WorkspaceManager manager = WorkspaceManager.instance;
		manager.writeJson(manager.getCompareDataProfilesPath(), content);
	}

	/**
	 * Writes out whatever the listed profile objects now hold, so edits made directly on a profile
	 * in the list are saved here.
	 */
	public void onProfileUpdated(CompareDataProfile profile) {
		save();
	}

	public CompareDataModel executeCompare(CompareDataProfile profile, IProgressMonitor monitor) {

		SalesforceConnection conn1 = ConnectionService.INSTANCE.findByName(profile.conn1);
		SalesforceConnection conn2 = ConnectionService.INSTANCE.findByName(profile.conn2);

		// expand each query for its connection
		String soql1 = ScriptExecutor.instance.expandSoqlFields(conn1, profile.soql1, null);
		// A blank soql2 falls back to soql1, so one query can run against both connections.
		String soql2 = ScriptExecutor.instance.expandSoqlFields(conn2, Dtils.firstNotBlank(profile.soql2, profile.soql1),
				null);

		// run both queries in parallel
		List<SoqlQueryState> state = ParallelExecutor.call("Executing Soqls", () -> {
			return executeSoql(conn1, soql1, maxRows);
		}, () -> {
			return executeSoql(conn2, soql2, maxRows);
		});

		// History keeps both the query as written and its expanded form.
		ExecutionHistoryService.instance.addItem(conn1.getName(), profile.soql1, soql1);
		ExecutionHistoryService.instance.addItem(conn2.getName(), Dtils.firstNotBlank(profile.soql2, profile.soql1), soql2);

		profile.soqlStmtSrc = SfSqlUtils.parseSoql(soql1);
		// When both expanded queries are equal, the text is parsed once and source and target
		// share the same statement object.
		if (soql1.equals(soql2)) {
			profile.soqlStmtTar = profile.soqlStmtSrc;
		} else {
			profile.soqlStmtTar = SfSqlUtils.parseSoql(soql2);
		}

		// The model is always built with the side_by_side layout here.
		return new CompareDataModel(profile, CompareLayout.side_by_side, state.get(0), state.get(1));
	}

	/**
	 * Runs the query with its own NullProgressMonitor, so the caller's monitor sees no progress
	 * from it.
	 */
	private SoqlQueryState executeSoql(SalesforceConnection sfConn, String soql, int maxRows) {

		try {
			IProgressMonitor monitor = new NullProgressMonitor();
			SoqlQueryState state = sfConn.runSoql(soql, monitor);

			// At most one extra batch is fetched: a first batch of 2000 records that is not done
			// triggers fetchNextBatch, while a first batch of 10000 or more does not.
			if (!state.isDone() && state.getRecords().size() < maxRows) {
				state = sfConn.fetchNextBatch(state, maxRows, 1, monitor);
			}

			return state;
		} catch (Exception e) {
			// Any failure, checked or not, becomes a BusinessException naming the connection and
			// keeping the cause.
			throw new BusinessException(
					"Error executing soql in connection [" + sfConn.getName() + "]. " + e.getMessage(), e);
		}
	}

}

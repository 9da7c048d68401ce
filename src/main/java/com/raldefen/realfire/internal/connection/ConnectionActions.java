/*
 * Static UI helpers that act on a SalesforceConnection. They delete a connection after the user
 * confirms, edit its settings through a dialog, and build a plain-text summary of a single record.
 * The delete path closes editors and disconnects before it hands the actual removal to
 * ConnectionService.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ConnectionActions {


	/**
	 * A null connection is ignored. The connection is deleted only if the user confirms. Editors
	 * are closed and the session is disconnected before the service removes the workspace project,
	 * and the callback then runs on the UI thread.
	 */
	public static void deleteConnection(SalesforceConnection con, Runnable runnable) {
		
		if (con == null) {
			return;
		}

		if (Utils.askQuestion("Delete Connection?", "You are deleting connection [" + con.getName() + "].\n\n"
				+ "On deletion, connection would be disconnected, removed from Explorer and cached data like debug logs etc., "
				+ "related to connection would be deleted.\n\nAre you sure you want to delete the connection?")) {

			
			// close associated editors
			Utils.closeEditorsForConnection(con);
			
			if (con.isConnected()) {
				con.disconnect();
			}
			
			Utils.runWithProgress("Deleting connection " + con.getName(), -1, mon -> ConnectionService.INSTANCE.deleteConnection(con, mon));
			Utils.runInUiThread(runnable);
		}

	}
	
	/**
	 * The dialog receives the connection's config object itself, and the callback runs only when
	 * the dialog returns zero.
	 */
	public static void editConnection(SalesforceConnection con, Runnable runnable) {
		if (con == null) {
			return;
		}

		if (Utils.isZero(new ConnectionEditorDialog(Utils.getModalShell()).editConnection(con.getConfig()))) {
			Utils.runInUiThread(runnable);
		}
	}

	/**
	 * Returns null when the license tier, connection or id check fails, or when no preview comes
	 * back. For an Account preview the text starts with "Account", a line of 9 dashes (7 + 2),
	 * then Name, Id and a blank line. After that come the remaining fields in sorted key order,
	 * with fields whose value is null skipped.
	 */
	public static String describeRecord(SalesforceConnection con, String idOfRecord) {

		if (!LicenseFeatures.INSTANCE.isProfessionalPlus() || con == null || Dtils.isBlank(idOfRecord) || !Utils.isValidId(idOfRecord)) {
			return null;
		}
		
		List<RecordPreview> previews = con.getRecordPreviewManager().fetchPreviews(Dtils.listOf(idOfRecord), false, new NullProgressMonitor());

		if (previews.isEmpty()) {
			return null;
		}
		
		RecordPreview rp = previews.get(0);
		
		List<String> fieldNames = rp.getValues().keySet().stream().sorted().collect(Collectors.toList());
		

		List<String> texts = new ArrayList<>();
		texts.add(rp.getSobject());
		texts.add(StringUtils.repeat('-', rp.getSobject().length() + 2));
		
		if (fieldNames.contains("Name")) {
			texts.add("Name: " + rp.getValue("Name"));
		}
		if (fieldNames.contains("Id")) {
			texts.add("Id: " + rp.getValue("Id"));
		}
		
		texts.add("");
		
		
		fieldNames.remove("Id");
		fieldNames.remove("Name");
		
		for (String fieldname : fieldNames) {
			if (rp.getValue(fieldname) == null) {
				continue;
			}

			texts.add(fieldname + ": " + rp.getValue(fieldname));
		}
		
		
		return Dtils.join(texts, "\n");
	}

}

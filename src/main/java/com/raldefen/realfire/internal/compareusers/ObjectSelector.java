/*
 * Lets the user pick objects from the union of the objects on the selected users' connections. The
 * union is loaded lazily and cached until setUsers is called again. Each confirmed pick is
 * remembered, shown as preselected the next time, and handed to the selection handler.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ObjectSelector shows object selection for the objects available in the connections of the selected users.
 */
public class ObjectSelector {

	/**
	 * null means "not loaded yet", which setUsers sets and loadObjects clears by filling the list.
	 */
	private List<SobjectSummary> objects = new ArrayList();
	/**
	 * Persists across openings and is replaced only when the dialog returns zero.
	 */
	private List<SobjectSummary> selectedObjects = new ArrayList();

	private List<UserRecord> users = new ArrayList();
	private Consumer<String> messageSink;
	private Consumer<List<SobjectSummary>> selectionHandler;

	public ObjectSelector(Consumer<List<SobjectSummary>> selectionHandler, Consumer<String> messageSink) {
		super();
		this.selectionHandler = selectionHandler;
		this.messageSink = messageSink;
	}

	public ObjectSelector setUsers(List<UserRecord> users) {
		this.users = users;
		objects = null; // force object reload
		return this;
	}

	public void showSelector() {

		// This check comes before loading, so no progress dialog runs when there are no users to
		// load from.
		if (users.isEmpty()) {
			messageSink.accept("Please select one more Users before selecting Objects");
			return;
		}

		if (objects == null) {
			Utils.runWithProgress("Refreshing Objects...", IProgressMonitor.UNKNOWN,
					(pm) -> loadObjects(pm));
			// Calls itself again after loading. loadObjects always leaves a non-null list, so the
			// second call goes on to the empty check or the dialog.
			showSelector();
			return;
		}

		if (objects.isEmpty()) {
			messageSink.accept("There are no objects which supports Security Pemissions");
			return;
		}

		ObjectPickerOptions opts = new ObjectPickerOptions();
		opts.setAvailableObjects(objects);
		opts.setSelectedObjects(selectedObjects);
		opts.setMultiSelect(true);
		opts.setRequireSelection(true);
		opts.setTitle("Select Objects to Compare User's Permissions");
		opts.setShowDetails(false);

		ObjectPickerDialog dlg = new ObjectPickerDialog(Utils.getModalShell(), null, opts);
		int code = dlg.open();
		// Any non-zero return leaves both the previous selection and the handler untouched.
		if (!Utils.isZero(code))
			return;

		selectedObjects = dlg.getSelectedObjects();
		selectionHandler.accept(selectedObjects);
	}

	private void loadObjects(IProgressMonitor monitor) {

		Map<String, SobjectSummary> map = new StringMap();

		// Collect the objects of all users' connections, one per name
		for (UserRecord user : users) {
			List<SobjectSummary> objects = user.getConnection().getCompareProSets().getObjectSecurity()
					.getObjectSummaries();
			for (SobjectSummary s : objects) {
				// The first user whose connection has a given name wins. For example, if user A
				// has Account and Contact and user B has Account and Lead, the result is three
				// objects, and Account comes from A.
				if (!map.containsKey(s.getName()))
					map.put(s.getName(), s);
			}
		}

		// The list is sorted by UI label, ignoring case, to match the order shown in the picker.
		objects = map.values().stream()
				.sorted((a, b) -> Dtils.compareStringsIgnoreCase(a.getUILabel(), b.getUILabel()))
				.collect(Collectors.toList());
	}
}

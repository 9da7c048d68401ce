/*
 * Fills a menu for choosing profiles/permsets. It offers the picker dialog plus one entry for each
 * past selection kept in the shared history store, and a Clear History item. Picking in the
 * dialog, or replaying a history entry, records the choice in the history, replaces the current
 * proset list and pushes it to the listener. chooseCopyTargets is a separate static helper that
 * shows a searchable table of copy targets.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.realfire.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ProsetCopyMenu implements Consumer<MenuBuilder> {

	/**
	 * Current selection; it is handed to the listener and also preselected when the picker dialog
	 * opens.
	 */
	private List<Proset> prosets = new ArrayList<>();
	private Consumer<List<Proset>> listener;
	/**
	 * Shared singleton, so every menu instance sees and changes the same persisted history.
	 */
	private ProsetPickerHistoryStore history = ProsetPickerHistoryStore.INSTANCE;
	private SalesforceConnection connection;
	private boolean profilesOnly;

	public ProsetCopyMenu(SalesforceConnection connection, boolean profilesOnly) {
		this.connection = connection;
		this.profilesOnly = profilesOnly;
	}

	public void populateMenu(MenuBuilder menu) {
		menu.addItem("Open Selection Dialog", () -> {
			selectProsets();
		});
		
		// With no history the menu holds only the dialog item, with no separators or Clear History
		// entry.
		List<ProsetPickerSelection> selections = history.getSelections();
		if (selections.isEmpty()) {
			return;
		}
		menu.addSeparator();
		for (ProsetPickerSelection entries : selections) {
			String label = describeSelection(entries);
			// A selection whose label comes out blank, for example one whose entries all have
			// blank names, gets no menu item.
			if (Dtils.isNotBlank(label)) {
				menu.addItem(label, () -> {
					applySelection(entries);
				});
			}
		}
		menu.addSeparator();
		menu.addItem("Clear History", this::clearHistory);
	}

	private void clearHistory() {
		if (!Utils.askQuestion("Clear Profiles/Permsets History?",
				"Are you sure you want to clear Profiles/Permsets selection history?")) {
			return;
		}
		history.clear();
	}

	private void applySelection(ProsetPickerSelection selection) {
		// History stores only connection id, type and name, so each entry is looked up again in
		// the live connection metadata.
		List<Proset> prosets = selection.getEntries().stream()
			.map(item -> {
				SalesforceConnection connection = ConnectionService.INSTANCE.findById(item.getConnectionId());
				// Entries whose connection no longer exists are dropped rather than failing the
				// whole selection; findProset results that are null are removed by the filter
				// below as well.
				if (connection ==null) {
					return null;
				}
				return connection.getConnectionMetadata().findProset(item.getType(), item.getProsetName());
			})
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
		
		// Replaying a selection records it in the history again before the list is applied.
		history.addEntries(selection.getEntries());
		
		updateProsets(prosets);
	}
	
	private String describeSelection(ProsetPickerSelection selection) {
		int MAX_SIZE = 3;
		List<ProsetPickerEntry> entries = selection.getEntries();
		// With more than three entries only the first three are named, e.g. five entries give "A
		// (c1), B (c1), C (c2) and 2 others".
		if (entries.size() > MAX_SIZE) {
			List<List<ProsetPickerEntry>> partitioned = Utils.partition(entries, MAX_SIZE);
			return partitioned.get(0).stream().map(this::describeEntry).collect(Collectors.joining(", "))
					 + " and " + (entries.size() - MAX_SIZE) + " others";
		}
		
		// For three or fewer entries, those with blank names are left out of the label.
		return entries.stream().filter(item -> Dtils.isNotBlank(item.getProsetName())).map(this::describeEntry).collect(Collectors.joining(", "));
	}

	private String describeEntry(ProsetPickerEntry item) {
		return item.getProsetName() + " (" + ConnectionService.INSTANCE.getNameById(item.getConnectionId()) + ")";
	}

	public void selectProsets() {
		ProsetPickerDialog dialog = new ProsetPickerDialog(Utils.getModalShell(), prosets);
		// Any dialog result other than zero returns without touching the history or the current
		// list.
		if (!Utils.isZero(dialog.open())) {
			return;
		}
		
		history.addEntries(toPickerEntries(dialog.getSelectedProfiles()));

		updateProsets(dialog.getSelectedProfiles());
	}

	private List<ProsetPickerEntry> toPickerEntries(List<Proset> selectedProfiles) {
		return selectedProfiles.stream()
			.map(item -> new ProsetPickerEntry(item.getConnectionId(), item.getType(), item.getName()))
			.collect(Collectors.toList());
		
	}

	private void updateProsets(List<Proset> prosets) {
		// Null becomes a non-null list, so the listener does not receive null from this path.
		this.prosets = Utils.nonNullList(prosets);
		notifyListener();
	}

	public ProsetCopyMenu withProsets(List<Proset> prosets) {
		this.prosets = prosets;
		this.updateProsets(prosets);
		return this;
	}
	
	/**
	 * The new listener is called at once with the current list, so it starts in sync without
	 * waiting for a change.
	 */
	public void setListener(Consumer<List<Proset>> listener) {
		this.listener = listener;
		notifyListener();
	}

	private void notifyListener() {
		if (listener != null) {
			listener.accept(prosets);
		}
	}

	// Lets the user pick the profiles/permsets, other than the source, that the access is copied to
	public static List<Proset> chooseCopyTargets(Proset sourceProset, List<Proset> prosets) {
		// The source is excluded by id and the rest are sorted by UI label before being shown.
		List<Proset> copyTo = prosets.stream()
			.filter(item -> !item.getId().equals(sourceProset.getId()))
			.sorted(TypeUtils.compare(Proset::getUILabel))
			.collect(Collectors.toList());

		DatatableBuilder<Proset> builder = new DatatableBuilder<>();
		builder.setItems(copyTo);
		builder.setTextFunction(proset -> proset.getLabel() + " - " + proset.getType().getLabel() + " - " + proset.getConnection().getName());
		builder.setImageFunction(proset -> ImageProvider.getProsetImage(proset));
		builder.setSearchable(true);
		SelectionDialog<Proset> dialog = new SelectionDialog<>(
				Utils.getModalShell(), "Select Profiles/Permsets to copy Access",
				"Select one or more Profiles/Permsets to copy the selected Access to", builder);
		// A cancelled dialog yields a new empty list, never null.
		if (!Utils.isZero(dialog.open())) {
			return new ArrayList<>();
		}
		return dialog.getSelection();
	}

	/**
	 * Lets the menu be passed wherever a Consumer<MenuBuilder> is expected, doing the same as
	 * populateMenu.
	 */
	@Override
	public void accept(MenuBuilder menu) {
		populateMenu(menu);
		
	}
}

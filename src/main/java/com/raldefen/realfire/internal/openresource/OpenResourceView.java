/*
 * Shows a search panel for opening Salesforce objects and metadata files, with a toolbar (type
 * filter, sort toggle, connection picker, search box) above a tree of matches. Every search goes
 * through search. Blank text loads recent items from the recent-objects and recent-metadata stores
 * right away. Other text runs OpenResourceService in a background job, and its result is applied
 * on the UI thread. Either way items is replaced, and applySort rebuilds displayedItems, resets
 * the viewer, selects the first row and updates the status. Opening rows runs closeCallback first,
 * then asks ActionsManager to open each item by its type.
 */
package com.raldefen.realfire.internal.openresource;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.openresource.model.OpenResourceSettings;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataStore;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsStore;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class OpenResourceView extends SubscribedPanel {

	private ActionsManager actions = ActionsManager.INSTANCE;
	private Toolbar toolbar;
	
	//Search results items
	private List<ResourceItem> items = new ArrayList<>();
	/**
	 * What the tree shows and what Enter opens. It is the same list as items when unsorted,
	 * otherwise a sorted copy built by applySort.
	 */
	private List<ResourceItem> displayedItems = new ArrayList<>();
	private OpenResourceService searchService = OpenResourceService.instance;
	
	/**
	 * Last text passed to search. Blank text switches the panel to recent resources, which
	 * refreshRecent and updateStatus both check.
	 */
	private String searchText;
	// Increased on every search so that only the latest job's results are applied.
	private int searchGeneration;
	
	//Controls
	private Text searchBox;
	private ConnectionComboPicker connectionSelector;
	private TreeViewer resultsViewer;
	private MenuBuilder contextMenu;
	
	/**
	 * May be null; openItems runs it, when set, before opening anything.
	 */
	private Runnable closeCallback;
	
	private OpenResourceSettings settings = Preferences.getOpenResourceSettings();
	private boolean sortAlphabetically = 
			Preferences.getBoolean("openResource.sortAlpha"); 
	
	/**
	 * Used only by setConnection to detect a real change; search reads the picker's connection
	 * itself.
	 */
	private SalesforceConnection selectedConnection;

	public OpenResourceView(Composite parent, Runnable closeCallback) {
		super(parent);
		this.closeCallback = closeCallback;
		new HelpLabel(this, "Search for Objects/Metadata Files", "Help", true);

		// The toolbar creates searchBox and connectionSelector, and the viewer must exist before
		// refreshSearch, because search and applySort use all of them.
		createToolbar();

		createResultsViewer();
		
		searchBox.setFocus();
		refreshSearch();

		// Recent-object updates only matter while recent resources are shown, so refreshRecent
		// ignores them during a text search.
		subs.subscribe(EventType.RecentObjects_Updated, e -> {
			refreshRecent();
		});
	}

	private void refreshRecent() {
		if(Dtils.isBlank(searchText)) {
			refreshSearch();
		}
	}

	private void createResultsViewer() {
		resultsViewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.VIRTUAL);
		resultsViewer.setContentProvider(new ResourceContentProvider(this));
		resultsViewer.setLabelProvider(new OpenResourceLabelProvider());
		resultsViewer.setInput(new ArrayList<>());

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Asks for room for fifteen rows.
		gridData.heightHint = resultsViewer.getTree().getItemHeight() * 15;
		resultsViewer.getTree().setLayoutData(gridData);

		// Double-click handler
		resultsViewer.addDoubleClickListener(e -> {
			// Null makes openItems use the current tree selection.
			openItems(null);
		});

		//Context menu
		 contextMenu = createContextMenu();
		  MenuManager manager = (MenuManager)contextMenu.getManager();

		  Tree tree = resultsViewer.getTree();
		  tree.setMenu(manager.createContextMenu(tree));
		
	}

	//Functions for the context menu items
	private MenuBuilder createContextMenu() {
		MenuBuilder cm = new MenuBuilder((String) null, null); 
		 
		 cm.addItem("Open", () -> openItems(null));

		 cm.addSeparator();
		 cm.addItem("Copy", () -> {
			 copyLabels();
		 });
		 
		 cm.addNamedMenu("Copy Other", copyMenu -> {
			 copyMenu.addItem("Copy Names", () -> {
				 copyNames();
			 });
		 });
		 
		 return cm;
	}

	//Copy the names of the selected items
	private void copyNames() {
		// Copies the API names of the selected items, one per line, whereas copyLabels copies the
		// row text the label provider shows.
		Utils.copyToClipboard((((List<ResourceItem>) resultsViewer.getStructuredSelection().toList()).stream()
				.map(item -> item.name)
				.collect(Collectors.joining("\n"))));
	}

	//Copy the displayed text of the selected rows
	private void copyLabels() {
		Utils.copyToClipboard((Arrays.asList(resultsViewer.getTree().getSelection()).stream()
				.map(item -> item.getText())
				.collect(Collectors.joining("\n"))));
	}

	void openItems(List<ResourceItem> oitems) {
		// The selection is read before closeCallback runs. Items of any type other than metadata
		// or sobject are skipped.
		List<ResourceItem> selected = oitems ==null? resultsViewer.getStructuredSelection().toList() : oitems;
	
		//Close dialog now
		if(closeCallback != null) closeCallback.run();
		
		selected.forEach(itm -> {
			if(itm.type == OpenResourceType.metadata) {
				// Each metadata item is opened on its own, as a one-element list.
				actions.openMetadataFiles(itm.connection, Dtils.listOf(itm.name));
			}else if(itm.type == OpenResourceType.sobject) {
				actions.openObjectEditor(itm.connection, itm.name);
			}
		});
	}

	private void updateStatus() {
		// Example: text "acc" with three matches shows "3 Matches". With no matches and no
		// connected connection it shows "No connected connections!" instead of "0 Matches".
		String msg = null;
		if(Dtils.isBlank(searchText)) {
			msg = "Showing Recent Resources"; 
		}else {
			if(items.isEmpty() && ConnectionService.INSTANCE.getConnectedConnections().isEmpty()) {
				msg = "No connected connections!";
			}else {
				msg = items.size()+" Matches";
			}
		}
		
		toolbar.setStatus(msg);
	}
	
	
	/*******************************************
	 ** Toolbar
	 *******************************************/

	private void createToolbar() {
		toolbar = new Toolbar(this);

		// Filter objects
		toolbar.addDropdown(null, "icons2/filter.png;icons2/filter_dark.png", menu -> {
			// Each setter returns the same settings object, so saveSettings receives and stores
			// the changed instance.
			menu.addCheckAction("Search Objects", settings.isSearchObjects(), b ->  saveSettings(settings.setSearchObjects(b)));
			menu.addCheckAction("Search Metadata", settings.isSearchMetadata(), b -> saveSettings(settings.setSearchMetadata(b)));
		});
		
		
		toolbar.addCheckboxItem("icons2/sorted.png;icons2/sorted_dark.png", null, "Sort items alphabetically",
				sortAlphabetically, "openResource.sortAlpha", sorted -> {
					sortAlphabetically = sorted;
					applySort();
		});

		
		
		// Connection Selector
		connectionSelector = toolbar.addConnectionPicker(null, new ConnectionPickerOptions().setPlaceholderText("All Connected").setRequired(true));
		connectionSelector.setSelectionListener(con -> setConnection(con));
				
		
		// Search Box
		searchBox = toolbar.addSearchBox("data", "Search Resource", "", s -> {
			search(s);
		});

		// Enter opens the first match; the down arrow moves focus to the rows of the list
		searchBox.addKeyListener(Utils.createKeyListener(event -> {
			if (Utils.isEnterKey(event))
				openFirstMatch();
			else if (Utils.isArrowDownKey(event) && !items.isEmpty()) {
				resultsViewer.getTree().setFocus();
			}
		}));		
		
		toolbar.build();
	}

	private void setConnection(SalesforceConnection con) {
		// A null connection compares as an empty id, and ids compare ignoring case. So picking the
		// same connection again, or null after null, does not rerun the search.
		String currentId = selectedConnection == null ? "" : selectedConnection.getId();  
		if(currentId.equalsIgnoreCase(con == null? "" : con.getId()) ) return;
				
		selectedConnection = con;
		
		refreshSearch();
	}

	private void applySort() {
		
		if(sortAlphabetically) {
			// Sorted copy ordered by the label shown in the tree. items itself stays in search
			// order, so turning sorting off restores that order.
			displayedItems = items.stream().sorted(TypeUtils.compare(ri -> ri.getUILabel())).collect(Collectors.toList());
		}else {
			displayedItems = items;
		}
		
		// A background search can finish after the tree is disposed; the lists are still updated
		// but the viewer is left alone.
		if(Utils.isDisposed(resultsViewer.getTree())) return;
		
		//Clear the input before setting the new items
		resultsViewer.setInput(new ArrayList<>());
		resultsViewer.setInput(displayedItems); 
		
		if(!displayedItems.isEmpty()) {
			// The selection is cleared first and then set to the first row, the same item Enter
			// opens.
			resultsViewer.setSelection(new StructuredSelection());
			resultsViewer.setSelection(new StructuredSelection(displayedItems.get(0)));
		}
		
		
		updateStatus();
	}
	
	private void openFirstMatch() {
		// Does nothing when no rows are shown.
		if(displayedItems != null && displayedItems.size() > 0) {
			openItems(Dtils.listOf(displayedItems.get(0)));
		}
	}
	
	private void refreshSearch() {
		// Reruns the current text, for example after the connection, the filter or the recent
		// lists change.
		search(searchText);
	}

	private void saveSettings(OpenResourceSettings settings2) {
		this.settings = settings2;
		// Turning both filters off would search nothing, so both are switched back on before the
		// settings are stored.
		if(!settings2.isSearchMetadata() && !settings2.isSearchObjects()) {
			settings2.setSearchMetadata(true);
			settings2.setSearchObjects(true);
		}
		
		
		Preferences.setOpenResourceSettings(settings2);
		refreshSearch();
	}

	
	void search(String s) {
		searchText = s;
		// Every call, including a blank one, takes a new number, so the results of any job still
		// running are dropped when they arrive. Example: typing "Ac" (generation 4) then "Acc"
		// (generation 5) discards the first job's results, because 4 no longer equals
		// searchGeneration.
		final int generation = ++searchGeneration;
		
		SalesforceConnection con = connectionSelector.getSelectedConnection();
		if(Dtils.isBlank(searchText)) {
			// Recent items are loaded on the calling thread, with no job.
			items = loadRecentItems(con);
			applySort();
		}else {
			toolbar.setStatus("Searching...");
			Utils.createJob("Open Resource Search", monitor -> {
				// Searched on the job thread. items is assigned and applySort runs on the UI thread,
				// only if no newer search has started.
				List<ResourceItem> found = searchService.search(con, s, settings, monitor);
				// items and the viewer are changed only on the UI thread.
				Utils.runInUiThread(() -> {
					if(generation != searchGeneration) return;
					items = found;
					applySort();
				});
			});
		}
	}
	
	

	//Load recent items 
	private List<ResourceItem> loadRecentItems(SalesforceConnection con) { 

		// Local list that hides the field; search assigns the returned list to the field.
		List<ResourceItem> items = new ArrayList<>();

		//Recent Objects
		String conId = con == null? null : con.getId(); 
		if(settings.isSearchObjects()) {
			// Up to 25 recent objects come first, then up to 25 metadata files, so recent mode
			// shows at most 50 rows.
			items.addAll(RecentObjectsStore.INSTANCE
					.getRecent(conId, 25)
					.stream()
					.map(entry -> new ResourceItem(ConnectionService.INSTANCE.findById(entry.getConnectionId()), OpenResourceType.sobject, entry.getSobjectName(), entry.getSobjectLabel()))
					.collect(Collectors.toList()));
		}
		

		// Recent Metadata
		if(settings.isSearchMetadata()) {
			// Metadata entries get a null label, so their shown label is just the file name.
			items.addAll(RecentMetadataStore.INSTANCE
				.getRecent(conId, 25)
				.stream()
				.map(entry -> new ResourceItem(ConnectionService.INSTANCE.findById(entry.getConnectionId()), OpenResourceType.metadata, entry.getFileName(), null))
				.collect(Collectors.toList()));
		}
		
		return items;
	}
	

	@Override
	public boolean setFocus() {
		return searchBox.setFocus();
	}

}

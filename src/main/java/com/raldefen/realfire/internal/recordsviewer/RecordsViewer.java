/*
 * Panel that takes free text, pulls record Ids out of it, groups them by object through the chosen
 * connection and shows one results tab per object below a toolbar. Each action that loads data
 * goes through refreshResults, which reads the Ids via parseIds, re-reads the connection from the
 * picker and rebuilds the results area. The include-deleted flag and preview-field mode are read
 * from Preferences when the panel is built and written back when changed from the Settings menu.
 */
package com.raldefen.realfire.internal.recordsviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.LongTextDialog;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RecordsViewer extends ConnectionPanel {

	private Text idText;
	/**
	 * Connection used for grouping and querying; set at construction, on picker selection and at
	 * the start of each refresh that finds Ids.
	 */
	private SalesforceConnection selectedConnectionCopy;
	private Composite resultsComposite;
	private RecordPreviewFieldsType previewFieldsType = Preferences.getRecordPreviewFieldsType();
	private boolean includeDeleted = Preferences.getBoolean("recordsViewer.includeDeletedRecords");
	private Toolbar toolbar;
	private ConnectionComboPicker connectionSelector;
	private Consumer<String> titleListener;

	public RecordsViewer(Composite parent, SalesforceConnection connection, Consumer<String> titleListener) {
		super(parent, connection);
		this.selectedConnectionCopy = connection;
		this.titleListener = titleListener;
		
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	
		// Holds the toolbar in a margin-free three-column grid that fills the width but keeps its
		// natural height, leaving the remaining space to the results area.
		Composite wrapWrapper = new Composite(this, SWT.NONE);
		wrapWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		GridLayout wrapperLayout = new GridLayout(3, false);
		wrapperLayout.marginWidth = 0;
		wrapperLayout.marginHeight = 0;
		wrapWrapper.setLayout(wrapperLayout);
		
		createWrapper(wrapWrapper);
		
		// Results area whose children are disposed and rebuilt on each refresh that finds Ids;
		// until then it only shows the hint below.
		resultsComposite = new SubscribedPanel(this, SWT.NONE);
		
		new MessagePanel(resultsComposite, "Please enter Record Ids or text containing Record Ids in above text field and press Enter");
	}
	
	private void createWrapper(Composite wrapperComposite) {
		toolbar = new Toolbar(wrapperComposite, false);
		
		connectionSelector = new ConnectionComboPicker(toolbar);
		// Keeps the local copy, the base panel's connection and the title in step when another org
		// is picked; results are not reloaded here.
		connectionSelector.setSelectionListener(con -> {
			this.selectedConnectionCopy = con;
			setConnection(con);
			updateTitle();
		});
		toolbar.addControlItem(connectionSelector, 150);
		
		// The search field's callback refreshes as well, so the View button is not the only way to
		// load.
		idText = toolbar.addSearchText("default", "Enter Record Ids or text", null, 175, null, text -> refreshResults());
		
		toolbar.addMenuItem("View", "icons2/Execute.png;icons2/Execute_dark.png", this::refreshResults, menu -> {
			menu.addItem("View from Clipboard", () -> pasteFromClipboard());
		});
		
		toolbar.addSeparator();
		toolbar.addTextItem(null, "Edit Text", "Open entered text in a dialog to view or edit it easily", this::editText);
		toolbar.addTextItem(null, "View Extracted Ids", "View list of ids extracted from entered text", this::showExtractedIds);
		toolbar.addSeparator();
		
		toolbar.addMenuButton("Settings", "icons2/gearPlain.png", menu -> {
			// Toggling deleted records saves the choice and reloads at once; the field-mode items
			// below only change what the next refresh queries.
			menu.addCheckAction("Include Deleted Records", includeDeleted, selected -> {
				includeDeleted = selected;
				Preferences.setBoolean("recordsViewer.includeDeletedRecords", selected);
				refreshResults();
			});
			
			menu.addSeparator();
			menu.addCheckAction("Show All Fields", previewFieldsType.isAll(), selected -> setPreviewFieldsType(RecordPreviewFieldsType.all_fields));
			menu.addCheckAction("Show Preview Fields", previewFieldsType.isPreview(), selected -> setPreviewFieldsType(RecordPreviewFieldsType.preview_fields));

			menu.addSeparator();
			menu.addItem("Manage Preview Fields", () -> {
				ActionsManager.INSTANCE.manageRecordPreviewFields();
			});
		});
		
		toolbar.addSeparator();
		
		toolbar.finish();
	}
	
	private void pasteFromClipboard() {
		String clipboardText = Utils.getClipboardText();
		
		// A blank clipboard leaves the current text untouched.
		if(Dtils.isBlank(clipboardText)) {
			toolbar.showMessage("Clipboard is empty!");
			return;
		}
		
		idText.setText(clipboardText.trim());
		refreshResults();
	}
	
	private void editText() {
		LongTextDialog dlg = new LongTextDialog(Utils.getModalShell(), "Record Ids or Text", "Enter the Record Ids or enter any text containing Ids", idText.getText(), false);
		
		// Only a zero result from open() goes on; a blank edit is ignored so the dialog cannot
		// clear the field, and the new text is not loaded until the next refresh.
		if(!Utils.isZero(dlg.open())) return;
		
		if(Dtils.isBlank(dlg.getText())) return;
		
		idText.setText(dlg.getText());
	}
	
	private void showExtractedIds() {
		List<String> ids = parseIds();
		
		if(ids.isEmpty()) {
			toolbar.showMessage("There are no valid Ids in the text");
			return;
		}

		// Passes true here, unlike refreshResults, and uses the connection last stored rather than
		// re-reading the picker.
		MultiMap<String, String> byObjectMap = selectedConnectionCopy.groupByKeyPrefix(ids, true);
		StringBuilder sb = new StringBuilder();
		List<String> sobjects = Dtils.listOf(byObjectMap.keySet());
		List<String> sortedObjects = sobjects.stream().sorted().collect(Collectors.toList());
		
		// Each object gets a block of its name followed by one Id per line, blocks separated by a
		// blank line and in alphabetical order; the final trim drops the leading newlines, so keys
		// Contact and Account give "Account\n…\n\nContact\n…".
		for(String sobject : sortedObjects) {
			sb.append("\n\n");
			sb.append(sobject);
			sb.append("\n").append(Dtils.join(byObjectMap.get(sobject), "\n"));
		}
		
		Utils.showInfoWithValue("Parsed Ids", sb.toString().trim());
	}
	
	private void refreshResults() {
		List<String> ids = parseIds();
		
		// parseIds has already shown why the list is empty, so the old results stay on screen.
		if(ids.isEmpty()) {
			return;
		}

		this.selectedConnectionCopy = connectionSelector.getSelectedConnectionCopy();
		updateTitle();
		
		MultiMap<String, String> byObjectMap = selectedConnectionCopy.groupByKeyPrefix(ids, false);
		// Old tabs are disposed before the replacement is created, and layout() at the end sizes
		// the new child.
		Utils.disposeChildren(resultsComposite);
		
		Set<String> keys = byObjectMap.keySet();
		if(keys.isEmpty()) {
			new MessagePanel(resultsComposite, "Could not identify any valid Record Ids for this org from the text!");
		} else {
			new SobjectRecordsTabs(resultsComposite, selectedConnectionCopy, byObjectMap, previewFieldsType, includeDeleted);
		}
		
		resultsComposite.layout();
	}

	private void updateTitle() {
		if(titleListener != null) {
			String title = "Records Viewer - " + selectedConnectionCopy.getName();
			titleListener.accept(title);
		}
	}

	/**
	 * Shows a toolbar message and returns a new empty list for blank text or for text with no
	 * identifiers, so callers only need an isEmpty check.
	 */
	private List<String> parseIds() {
		String text = idText.getText().trim();
		
		if(Dtils.isBlank(text)) {
			toolbar.showMessage("Please enter Ids or text containing Ids");
			return new ArrayList<String>();
		}
		
		List<String> ids = Utils.extractIdentifiers(text);
		
		if(ids.isEmpty()) {
			toolbar.showMessage("Please enter one or more valid Record Ids and try again");
			return new ArrayList<String>();
		}
			
		return ids;
	}
	
	/**
	 * Left empty so SWT's subclassing check does not reject this class.
	 */
	@Override
	protected void checkSubclass() {
		// do nothing
	}
	
	@Override
	public boolean setFocus() {
		return Utils.focusControl(idText);
	}
	
	/**
	 * Selects the connection first so the refresh below queries it; blank ids only change the
	 * selection.
	 */
	public void loadIds(SalesforceConnection connection, String ids) {
		connectionSelector.setSelectedConnection(connection);
		
		if(Dtils.isNotBlank(ids)) {
			idText.setText(ids);
			refreshResults();
		}
	}
	
	/**
	 * Reads the picker, which can differ from the stored copy until the next refresh or selection
	 * event.
	 */
	public SalesforceConnection getConnection() {
		return connectionSelector.getSelectedConnection();
	}
	
	/**
	 * Stores the mode for later refreshes, falling back to preview fields when given null, and
	 * saves it in Preferences.
	 */
	private void setPreviewFieldsType(RecordPreviewFieldsType previewFieldsType) {
		this.previewFieldsType = Dtils.firstNotNull(previewFieldsType, RecordPreviewFieldsType.preview_fields);
		Preferences.setRecordPreviewFieldsType(previewFieldsType);
	}
}

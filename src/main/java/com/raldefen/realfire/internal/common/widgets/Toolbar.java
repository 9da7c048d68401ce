/*
 * Extends ActionToolBar with many alias methods for buttons, menus, search fields and status
 * labels, most of them forwarding to a few inherited adders. Search text is read from and written
 * to the last field built, which is held in searchField. A shared field is built on first demand
 * and passes its change and Enter events to listener lists that later calls extend. Status
 * messages go to the inherited action status when configureStatus ran and no label exists;
 * otherwise they go to a label that show creates lazily. Every finish-style method runs build and
 * then lays out again.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.widgets.objectpicker.FieldFilterOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The toolbar of views, panels and dialogs: ActionToolBar with the shorter item names, a search field
 * whose listeners may be set after it is built, and a status label that is made when first needed.
 */
public class Toolbar extends ActionToolBar {

	private static final String FILTER_ICON = "icons2/filter.png;icons2/filter_dark.png";

	/**
	 * Listeners of the shared field; each text change is passed to all of them in the order they
	 * were added.
	 */
	private final List<Consumer<String>> searchListeners = new ArrayList<>();
	/**
	 * Passed to addSizedTextField as the shared field's onEnter consumer, so each of these gets
	 * the field's text.
	 */
	private final List<Consumer<String>> enterListeners = new ArrayList<>();
	/**
	 * Each new field overwrites this, so getSearchText and setSearchText address only the latest
	 * field, never an earlier one.
	 */
	private Text searchField;
	/**
	 * Built at most once while alive, and rebuilt by shared() after disposal.
	 */
	private Text sharedField;
	/**
	 * Target of show; it is null until addStatusLabel, a blank addLabel or the first message
	 * without action status sets it.
	 */
	private CLabel status;
	/**
	 * Set by configureStatus; while no label exists, it makes show route messages to the inherited
	 * status instead of creating a label.
	 */
	private boolean actionStatus;
	/**
	 * The same instance is supplied to the object filter menu and returned by getFilterOption.
	 */
	private final FieldFilterOptions filterOption = new FieldFilterOptions();

	public Toolbar(Composite parent) {
		super(parent);
	}

	public Toolbar(Composite parent, boolean setHorizontalGrab) {
		super(parent, setHorizontalGrab);
	}

	// Items

	/**
	 * The first argument is taken for an image when it names an image file, else for the text.
	 */
	private ToolItem item(String imageOrText, String tooltip, Runnable runnable) {
		// Full match, ignoring case: "a.png" and "a.PNG;a_dark.png" count as images, "Refresh"
		// counts as text.
		boolean image = imageOrText != null && imageOrText.matches("(?i).*\\.(png|gif|jpg|ico)(;.*)?");
		// Exactly one of image and text is passed on; the tooltip is always kept.
		return addTextItem(image ? imageOrText : null, image ? null : imageOrText, tooltip, runnable);
	}

	/**
	 * Without an image or text the tooltip is shown as the text.
	 */
	public ToolItem addButton(String imageOrText, String tooltip, Runnable runnable) {
		// A null first argument sends the tooltip through the same test, so a tooltip that looks
		// like an image path becomes the image.
		return item(imageOrText == null ? tooltip : imageOrText, tooltip, runnable);
	}

	public ToolItem addCommand(String image, String text, Runnable runnable) {
		return addTextItem(image, text, text, runnable);
	}

	public ToolItem addTextItem(String text, Runnable runnable) {
		return addTextItem(null, text, text, runnable);
	}

	public ToolItem addTextItem(String text, String tooltip, Runnable runnable) {
		return addTextItem(null, text, tooltip, runnable);
	}

	public ToolItem addAction(String text, String tooltip, Runnable runnable) {
		return addTextItem(null, text, tooltip, runnable);
	}

	public ToolItem addActionButton(String text, String tooltip, Runnable runnable) {
		return addTextItem(null, text, tooltip, runnable);
	}

	public ToolItem addAddButton(String text, String tooltip, Runnable runnable) {
		return addTextItem("table_row_add.png", text, tooltip, runnable);
	}

	public ToolItem addOpenItem(Runnable runnable) {
		return addTextItem("icons2/menu-open.png;icons2/menu-open_dark.png", "Open", "Opens the selected entry", runnable);
	}

	public ToolItem addEditSingleItem(Runnable runnable) {
		return addEditItemWithText("Edit Single", "Edits the selected entry alone", runnable);
	}

	public ToolItem addDeleteAllButton(Runnable runnable) {
		return addDeleteItemWithText("Delete All", "Deletes all entries", runnable);
	}

	public ToolItem addDuplicate(Runnable runnable) {
		return addDuplicateItem("Duplicate", "Duplicates the selected entries", runnable);
	}

	public ToolItem addCopyButton(Runnable runnable) {
		return addDuplicateItem("Copy", "Copies the selected entries", runnable);
	}

	public ToolItem addFeatureButton(Runnable runnable) {
		return addDarkSettingsItem("Advanced", "Shows the advanced settings", runnable);
	}

	public ToolItem addToggleItem(String image, String tooltip, Runnable runnable) {
		// The consumer's boolean is ignored, so the runnable runs the same way for both states.
		return addCheckboxItem(image, null, tooltip, false, null, b -> runnable.run());
	}

	public void setHighlighted(ToolItem item, boolean highlighted) {
		// Null or disposed items are skipped; false restores the default background by passing
		// null.
		if (item != null && !item.isDisposed()) {
			item.setBackground(highlighted ? UIResources.getColorHighlightBg() : null);
		}
	}

	// Menus

	public ToolItem addMenu(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public ToolItem addMenuItem(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public ToolItem addMenuButton(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public ToolItem addDropdown(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public ToolItem addDropdownMenu(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public ToolItem addButton(String text, String image, Consumer<MenuBuilder> menu) {
		return addMenuItem(text, image, null, menu);
	}

	public void addFilters(Supplier<List<DatatableFilter>> filters, Supplier<DatatableFilter> selected,
			Consumer<DatatableFilter> changed) {
		buildFilterMenu(filters, selected, changed);
	}

	/**
	 * A menu of field filter options; the listener is told of each change.
	 */
	public void addFilterOptions(Consumer<FieldFilterOptions> changed) {
		addObjectFilterMenu(null, () -> filterOption, changed);
	}

	public FieldFilterOptions getFilterOption() {
		return filterOption;
	}

	public void addObjectPicker(Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
			Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
		addMultiObjectPicker(connection, picker, currentSelection, action);
	}

	// Controls

	public ConnectionComboPicker addConnectionPicker(SalesforceConnection connection) {
		return addConnectionPicker(connection, new ConnectionPickerOptions());
	}

	public ConnectionComboPicker addConnectionPicker(SalesforceConnection connection, ConnectionPickerOptions options) {
		ConnectionComboPicker picker = new ConnectionComboPicker(this, connection, options);
		addControlItem(picker, 150);
		return picker;
	}

	public Toolbar addSeparator() {
		// A plain separator item; returning this lets calls be chained.
		new ToolItem(this, SWT.SEPARATOR);
		return this;
	}

	public void addFiller() {
		addSpacer();
	}

	public void addFlexibleSpace() {
		addSpacer();
	}

	public void addTrailingSpacer() {
		addSpacer();
	}

	public void addTrailingButtons() {
		addStatusLabel();
	}

	// Search fields

	private Text field(String key, String hint, String tooltip, int width, Consumer<String> onChange,
			Consumer<String> onEnter) {
		// Recorded on every build, so a toolbar with two fields searches through the second one.
		searchField = addSizedTextField(key, hint, tooltip, width, onChange, onEnter);
		return searchField;
	}

	private Text field(String key, String hint, Consumer<String> onChange) {
		// The hint doubles as tooltip, with width 125 and no Enter consumer.
		return field(key, hint, hint, 125, onChange, null);
	}

	/**
	 * The field whose listeners are added later by the on... and set... methods.
	 */
	private Text shared() {
		// The disposal check lets a disposed shared field be replaced; the listener lists survive
		// and feed the new one.
		if (sharedField == null || sharedField.isDisposed()) {
			// The lambdas read the lists at each event, so listeners added after the field exists
			// still get later events.
			sharedField = field("default", "Search", "Search", 125, s -> searchListeners.forEach(l -> l.accept(s)),
					s -> enterListeners.forEach(l -> l.accept(s)));
		}
		return sharedField;
	}

	private Text listen(Consumer<String> listener) {
		Text txt = shared();
		// Each call appends, so registering the same listener twice makes it run twice per change.
		searchListeners.add(listener);
		return txt;
	}

	public Text addFilterBox() {
		return shared();
	}

	public Text addFilter(Consumer<String> onChange) {
		// Each call builds a new field, unlike addFilterBox() without arguments, which reuses the
		// shared one.
		return field("default", "Filter", onChange);
	}

	public Text addFilterBox(Consumer<String> onChange) {
		return field("default", "Filter", onChange);
	}

	public Text addSearchFilter(Consumer<String> onChange) {
		return field("default", "Filter", onChange);
	}

	public Text addInputFilter(Consumer<String> onChange) {
		return field("input", "Filter Input", onChange);
	}

	public Text addOutputFilter(Consumer<String> onChange) {
		return field("output", "Filter Output", onChange);
	}

	public Text addKeySearch(Consumer<String> onChange) {
		return field("key", "Search Keys", onChange);
	}

	public Text addValueSearch(Consumer<String> onChange) {
		return field("value", "Search Values", onChange);
	}

	public Text addQuickSearch(Consumer<String> onChange) {
		return field("default", "Quick Search", onChange);
	}

	public Text addSearch(Consumer<String> onChange) {
		return field("default", "Search", onChange);
	}

	public Text addSearchBox(Consumer<String> onChange) {
		return field("default", "Search", onChange);
	}

	public Text addSearchBox(Consumer<String> onChange, Consumer<String> onEnter) {
		return field("default", "Search", "Search", 125, onChange, onEnter);
	}

	public Text addSelectMatchingBox(Consumer<String> onEnter) {
		// With a null onChange, only Enter acts on this field.
		return field("match", "Select Matching", "Selects the matching entries on Enter", 125, null, onEnter);
	}

	public Text addSearchBox(String key, String hint, String tooltip, Consumer<String> onChange) {
		return field(key, hint, tooltip, 125, onChange, null);
	}

	public Text addSearchField(String key, String hint, String tooltip, Consumer<String> onChange) {
		return field(key, hint, tooltip, 125, onChange, null);
	}

	public Text addSearchItem(String key, String hint, String tooltip, Consumer<String> onChange) {
		return field(key, hint, tooltip, 125, onChange, null);
	}

	public Text addSearchText(String key, String hint, String tooltip, int width, Consumer<String> onChange,
			Consumer<String> onEnter) {
		return field(key, hint, tooltip, width, onChange, onEnter);
	}

	public Text onFilter(Consumer<String> listener) {
		return listen(listener);
	}

	public Text setOnSelectMatch(Consumer<String> listener) {
		Text txt = shared();
		// Appends like onFilter does, so earlier Enter listeners stay active.
		enterListeners.add(listener);
		return txt;
	}

	public String getSearchText() {
		// Gives null when UiUtils.isDisposed reports the field disposed; otherwise the text with
		// outer blanks removed, e.g. "  acc " gives "acc".
		return UiUtils.isDisposed(searchField) ? null : searchField.getText().trim();
	}

	public void setSearchText(String text) {
		if (!UiUtils.isDisposed(searchField)) {
			// A null text clears the field.
			searchField.setText(Dtils.emptyIfNull(text));
		}
	}

	public void applyFilter(String text) {
		setSearchText(text);
	}

	public void setSearchValue(String text) {
		setSearchText(text);
	}

	@Override
	public void setFilterText(String text) {
		// Before any search field exists, the text goes to the inherited filter text instead.
		if (searchField == null) {
			super.setFilterText(text);
		} else {
			setSearchText(text);
		}
	}

	/**
	 * Sets the search field, or the status when the toolbar has no search field.
	 */
	public void setText(String text) {
		// For example, setText("3 rows") on a toolbar with no search field shows "3 rows" as the
		// status.
		if (searchField == null) {
			setStatus(text);
		} else {
			setSearchText(text);
		}
	}

	// Status

	@Override
	public ActionToolBar configureStatus(String selectionText, boolean configureCleanup, int width) {
		// Recorded so that show can send messages to the inherited status while no status label
		// exists.
		actionStatus = true;
		return super.configureStatus(selectionText, configureCleanup, width);
	}

	public CLabel addStatusLabel() {
		// Replaces any earlier status target; later messages go to this label.
		status = addStatusLabel(null, 350);
		return status;
	}

	/**
	 * A blank label is a place for the status; a label with text stays as it is.
	 */
	public CLabel addLabel(String text, int width) {
		CLabel label = addStatusLabel(text, width);
		if (Dtils.isBlank(text)) {
			status = label;
		}
		return label;
	}

	public CLabel addLabel(String text) {
		return addLabel(text, 350);
	}

	public void addDivider(String text, boolean cancellable) {
		// cancellable is passed on as configureCleanup.
		configureStatus(text, cancellable, 350);
	}

	private void show(String message, Supplier<Color> color, boolean error) {
		// Reached only after configureStatus and before any label exists: errors are deferred
		// through asyncExec to showErrorMessage, and other messages go straight to
		// setStatusMessage.
		if (status == null && actionStatus) {
			if (error) {
				UiUtils.asyncExec(() -> showErrorMessage(message));
			} else {
				setStatusMessage(message);
			}
			return;
		}
		// On a disposed toolbar the message is dropped.
		if (isDisposed()) {
			return;
		}
		// Deferred work; disposal is tested again inside because the toolbar can be disposed
		// before the task runs.
		UiUtils.asyncExec(() -> {
			// The first message creates the label, and layout(true) makes room for it.
			if (status == null && !isDisposed()) {
				addStatusLabel();
				layout(true);
			}
			// Covers a label disposed between the call and the task.
			if (UiUtils.isDisposed(status)) {
				return;
			}
			if (error) {
				// showMessage and showWarning also pass true, so they beep as well.
				UiUtils.beep();
			}
			status.setText(Dtils.emptyIfNull(message));
			// The tooltip repeats the text, so a message wider than the label can still be read in
			// full.
			status.setToolTipText(Dtils.emptyIfNull(message));
			// The color supplier is called only here, inside the task.
			status.setForeground(color.get());
		});
	}

	public void setStatus(String message) {
		show(message, UIResources::getColorTextFg, false);
	}

	public void setStatusText(String message) {
		setStatus(message);
	}

	public void showStatus(String message) {
		setStatus(message);
	}

	public void setLabel(String message) {
		setStatus(message);
	}

	public void setLabelText(String message) {
		setStatus(message);
	}

	public void setInfoText(String message) {
		setStatus(message);
	}

	public void showHint(String message) {
		setStatus(message);
	}

	public void showMessage(String message) {
		show(message, UIResources::getColorWarning, true);
	}

	public void showWarning(String message) {
		show(message, UIResources::getColorWarning, true);
	}

	public void showError(String message) {
		show(message, UIResources::getColorErrorFg, true);
	}

	public void setError(String message) {
		showError(message);
	}

	public void setErrorStatus(String message) {
		showError(message);
	}

	// Completion

	public void finish() {
		// build is the inherited step that turns the added items into the toolbar; layout(true)
		// then sizes them. Each alias below runs this same pair.
		build();
		layout(true);
	}

	public void refresh() {
		finish();
	}

	public void createControls() {
		// Unlike the other completion aliases, this only adds a separator and does not build.
		addSeparator();
	}

	public void finishLayout() {
		finish();
	}

	public void complete() {
		finish();
	}

	public void completeLayout() {
		finish();
	}

	public void initialize() {
		finish();
	}

	public void layoutWidgets() {
		finish();
	}
}

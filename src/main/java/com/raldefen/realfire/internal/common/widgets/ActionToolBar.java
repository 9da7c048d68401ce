/*
 * Builds an SWT toolbar that callers fill in order through chained add methods, which append
 * buttons, drop-down menus, checkboxes, text fields, status labels and hosted controls as
 * ToolItems on this toolbar. Drop-down items rebuild their menu through a MenuBuilder callback
 * each time the menu opens, so menus always reflect the current state. Text fields are stored by
 * key ("default", "data" or "fields") so their contents can be read or set later. When status
 * cleanup is configured, a cancel item and a Refresher run one cancellable job at a time and share
 * that job's progress monitor with the cancel handler. The object picker menus read and update the
 * shared ObjectPickerSelectionStore history.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.NotifyingText;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.widgets.objectpicker.FieldFilterOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerFilter;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerSelectionStore;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.RunnableJob;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tabular view Top toolbar
 */
public class ActionToolBar extends ToolBar {

    /**
     * Maps each text field's key to its Text control, using "default" as the fallback passed to
     * Dtils.firstNotBlank; a later field added with the same key replaces the earlier entry, so
     * the getters read only the newest field.
     */
    private Map<String, Text> textFields = new HashMap<>();
    /**
     * Assigned only by configureStatus; while it is null, setStatusMessage and showErrorMessage
     * change nothing on screen. Labels from addStatusLabel are not stored here.
     */
    private CLabel statusLabel;
    private int spacing = 1;
    private int margin = 1;
    /**
     * Every add method clears this flag and build sets it after appending a trailing separator, so
     * build adds at most one separator per batch of new items.
     */
    private boolean built;
    /**
     * Computed once in the constructor, before any items exist, so it holds the size of the empty
     * toolbar.
     */
    private Point preferredSize;
    /**
     * Holds the last message given to setStatusMessage, even when no label exists;
     * showErrorMessage restores it when an error times out.
     */
    private String statusMessage;
    /**
     * Created only when configureStatus is called with configureCleanup true; runWithProgress and
     * onCancelRequested dereference it without a null check.
     */
    private Refresher requestRunner;
    /**
     * Written on the job's side when a job starts, then read by onCancelRequested so a cancel
     * click reaches the running job.
     */
    private IProgressMonitor progressMonitor;
    /**
     * Created alongside requestRunner; its image switches between the disabled icon (idle) and the
     * suspend icon (running).
     */
    private ToolItem cancelItem;
    /**
     * The drop-down created by the latest buildFilterMenu call; its text shows the active filter,
     * and setFilterText writes to it.
     */
    private ToolItem filterItem;

    public ActionToolBar( Composite parent) {
        // Delegates with horizontal grab enabled, so by default the toolbar stretches across its
        // grid cell.
        this(parent, true);
    }

    public ActionToolBar( Composite parent, boolean setHorizontalGrab) {
        super(parent, SWT.FLAT | SWT.RIGHT | SWT.SHADOW_OUT);
        // With grab, the toolbar fills and takes any extra horizontal space in its grid cell;
        // without it, the toolbar keeps its natural width at the left.
        if (setHorizontalGrab) {
            GridData gridData = new GridData(SWT.FILL, SWT.LEFT, true, false, 1, 1);
            this.setLayoutData(gridData);
        } else {
            GridData gridData =
                new GridData(SWT.LEFT, SWT.LEFT, false, false, 1, 1);
            this.setLayoutData(gridData);
        }
        // Measuring at default hints gives the toolbar's natural size with no items yet; that size
        // is applied immediately.
        preferredSize = this.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        this.setSize(preferredSize);
    }

    /**
     * Adds refresh item - common action for a lot of viewers/grids
     */
    public ToolItem addRefreshItem(Consumer<MenuBuilder> action) {
        // No normal-click handler is passed, so a click anywhere on the item, not only on the
        // arrow, opens the menu built by action.
        return addMenuItem("Refresh", "icons2/buildLoadChanges.png", null, action);
    }

    public ToolItem addActionsItem(Consumer<MenuBuilder> action) {
        // The image argument is one string with two semicolon-separated paths, passed whole to
        // UIResources.getImage like the other such strings here.
        return addMenuItem("Actions", "icons2/more.png;icons2/more_dark.png", null, action);
    }

    public ToolItem addIconItem(String text, String image, Consumer<MenuBuilder> action) {
        // Produces a menu-only item: a click on the icon or the arrow opens the menu that action
        // fills.
        return addMenuItem(text, image, null, action);
    }

    /**
     * Golden method to add menu items
     */
    public ToolItem addMenuItem(String text, String image, Runnable normalClick, Consumer<MenuBuilder> action) {
        // Clearing built lets a later build call append a fresh trailing separator after this
        // item.
        built = false;
        ToolItem toolItem = createMenuToolItem(this, text, image, normalClick, action);
        // Forces an immediate relayout so the new item appears without waiting for the parent to
        // lay out again.
        layout(true);
        return toolItem;
    }

    /**
     * Appends one separator after the items added since the last build; calling it again with no
     * new items returns without adding anything.
     */
    public ActionToolBar build() {
        if (built) {
            return this;
        }
        addSeparatorItem(this);
        built = true;
        return this;
    }

    public ActionToolBar addSpacer() {
        // The spacer is an empty label inside a separator 3 pixels wide.
        createSpacerItem(this, 3);
        return this;
    }

    // When clicked option invokes dialog for common settings
    public ToolItem addSettingsItem(Runnable runnable) {
        // Shares the plain gear icon with addCustomItem; only the text and tooltip differ.
        return addTextItem("icons2/gearPlain.png", "Settings", "Shows the settings dilaog", runnable);
    }

    public ToolItem addCustomItem(String text, String tooltip, Runnable runnable) {
        // Gives a caller-chosen text and tooltip on the gear icon.
        return addTextItem("icons2/gearPlain.png", text, tooltip, runnable);
    }

    public ToolItem addDarkSettingsItem(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/settings.png;icons2/settings_dark.png", text, tooltip, runnable);
    }

    public ToolItem addRefreshAction(Runnable runnable) {
        // A plain button, unlike addRefreshItem, which opens a menu.
        return addTextItem("icons2/buildLoadChanges.png", "Refresh", "Refreshes the contents of the grid", runnable);
    }

    public ToolItem addAddItem(Runnable runnable) {
        return addTextItem("table_row_add.png", "Add", "Adds new rows to the table", runnable);
    }

    public ToolItem addFilterItem(Runnable runnable) {
        // A null text leaves only the filter icon, because createToolItemAt shows no text for
        // null.
        return addFilterItemWithText(null, "Shows the filter dialog", runnable);
    }

    public ToolItem addFilterItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/filter.png;icons2/filter_dark.png", text, tooltip, runnable);
    }

    public ToolItem addEditItem(Runnable runnable) {
        return addEditItemWithText("Edit", "Edits the selected record", runnable);
    }

    public ToolItem addEditItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/edit.png;icons2/edit_dark.png", text, tooltip, runnable);
    }

    public ToolItem addImageOnlyItem(String image, String tooltip, Runnable runnable) {
        // Passing null text gives an icon-only button whose meaning rests on the tooltip.
        return addTextItem(image, null, tooltip, runnable);
    }

    public ToolItem addTextItem(String image, String text, String tooltip, Runnable runnable) {
        // Every plain button helper in this class funnels through here, so each one clears built.
        built = false;
        return createToolItem(this, text, tooltip, image, runnable);
    }

    /**
     * Creates simple, mostly icon based, tool item.
     * 
     * @param parentItem
     * @param text - if null, no text is shown
     * @param tooltip
     * @param image - if null, no image is set
     * @param runnable
     */
    private ToolItem createToolItem(ToolBar parentItem, String text, String tooltip, String image, Runnable runnable) {
        // Delegates with index 0, and the item is appended after the existing items.
        return createToolItemAt(parentItem, text, tooltip, image, runnable, 0);
    }

    /**
     * Creates simple, mostly icon based, tool item.
     *
     * @param parentItem
     * @param text - if null, no text is shown
     * @param tooltip
     * @param image - if null, no image is set
     * @param runnable
     * @param index
     */
    private ToolItem createToolItemAt(ToolBar parentItem, String text, String tooltip, String image,
                                      Runnable runnable, int index) {
        // The item is always appended at the end of parentItem.
        ToolItem toolItem = new ToolItem(parentItem, SWT.NONE);
        toolItem.setText(Dtils.emptyIfNull(text));
        if (image != null) {
            toolItem.setImage(UIResources.getImage(image));
        }
        // The runnable is called on every selection with no null check, so callers must pass a
        // non-null runnable.
        toolItem.addSelectionListener(UiUtils.selectionListener(s -> runnable.run()));
        toolItem.setToolTipText(Dtils.emptyIfNull(tooltip));
        return toolItem;
    }
    public ActionToolBar withStatusLabel(String selectionText) {
        // Uses a 350-pixel label with no cancel item or request runner, so runWithProgress cannot
        // be used after this alone.
        return configureStatus(selectionText, false, 350);
    }

    public ActionToolBar withStatusLabelMode(String selectionText, boolean configureCleanup) {
        // Passing true also creates the cancel item and request runner that runWithProgress needs.
        return configureStatus(selectionText, configureCleanup, 350);
    }

    public ActionToolBar withStatusLabelWidth(String selectionText, int width) {
        // Lets the caller size the label; the width is fixed on the hosting separator rather than
        // taken from the text.
        return configureStatus(selectionText, false, width);
    }

    public ActionToolBar configureStatus(String selectionText, boolean configureCleanup, int width) {
        // Adds a cancel indicator and a runner for cancellable requests
        if (configureCleanup) {
            // The cancel item is added before the label, so it sits to its left; it starts with
            // the disabled image and the callback does nothing while no job is busy.
            cancelItem = addImageOnlyItem("ch_cancel_disabled.gif", "Execution status indicator", () -> onCancelRequested());
            requestRunner = new Refresher();
        }
        // The label is stored in statusLabel, making it the target of setStatusMessage and
        // showErrorMessage.
        statusLabel = createLabelItem(this, selectionText, width);
        built = false;
        return this;
    }

    private void onCancelRequested() {
        // Acts only while a job runs; setting the cancel flag only asks the job to stop, so the
        // callback must check its monitor. The icon resets at once instead of waiting for the job
        // to end.
        if (requestRunner.isBusy()) {
            progressMonitor.setCanceled(true);
            cancelItem.setImage(UIResources.getImage("ch_cancel_disabled.gif"));
        }
    }

    public void runWithProgress(Composite parent, String messasage, Consumer<IProgressMonitor> runnable) {
        // Requires configureStatus with configureCleanup true, since requestRunner and cancelItem
        // exist only then; a second request while one is busy is refused with an error message and
        // never queued.
        if (requestRunner.isBusy()) {
            showErrorMessage("Previous request is still running. Either cancel or wait for it to complete and try again.");
            return;
        }
        // The suspend icon marks the cancel item as active while the job runs.
        cancelItem.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
        setStatusMessage(messasage);
        requestRunner.run(parent, messasage, (m) -> {
            try {
                // The monitor is published before the callback starts so a cancel click during the
                // run reaches the same monitor the callback checks.
                this.progressMonitor = m;
                runnable.accept(m);
            } finally {
                // Runs in finally, so the icon returns to disabled even if the callback throws;
                // asyncExec moves the image change onto the UI thread.
                UiUtils.asyncExec(() -> cancelItem.setImage(UIResources.getImage("ch_cancel_disabled.gif")));
            }
        });
    }

    public CLabel addStatusLabel(String selectionText, int width) {
        // The label is returned to the caller but not kept in statusLabel, so setStatusMessage and
        // showErrorMessage do not update it.
        built = false;
        return createLabelItem(this, selectionText, width);
    }

    public void setStatusMessage(String msg) {
        // Stored before the label check so that a later showErrorMessage can restore it even if
        // the label was not ready yet.
        statusMessage = msg;
        if (statusLabel != null && !UiUtils.isDisposed(statusLabel)) {
            // The update is posted with asyncExec so this method can be called from job threads;
            // it also clears the error image and color that showErrorMessage sets.
            UiUtils.asyncExec(() -> {
                statusLabel.setText(Dtils.emptyIfNull(msg));
                statusLabel.setImage(null);
                statusLabel.setToolTipText(msg);
                statusLabel.setForeground(UIResources.getColorTextFg());
            });
        }
    }

    public Text addTextField(String key, String text, String tooltip, Consumer<String> onTextChange) {
        // Passing null for the Enter handler means no key listener is added to the field.
        return addTextFieldWithKeyAction(key, text, tooltip, onTextChange, null);
    }

    public Text addTextFieldWithKeyAction(String key, String text, String tooltip, Consumer<String> onTextChange,
                                          Consumer<String> onEnterClicked) {
        // Uses a fixed width of 125 pixels for the field's separator.
        return addSizedTextField(key, text, tooltip, 125, onTextChange, onEnterClicked);
    }

    public Text addSizedTextField(String key, String text, String tooltip, int width, Consumer<String> onTextChange,
                                  Consumer<String> onEnterClicked) {
        // The field is framed by 2-pixel spacers on both sides, so each field adds three
        // ToolItems.
        Text txt = createTextItem(this, text, tooltip, width, onTextChange, onEnterClicked);
        // A blank key files the field under the same fallback key that getDefaultText reads.
        textFields.put(Dtils.firstNotBlank(key, "default"), txt);
        built = false;
        return txt;
    }

    public ToolItem addControlItem(Control control, int width) {
        // The local name is unrelated to the filterItem field; the control must already be a child
        // of this toolbar so the separator can host it.
        ToolItem filterItem = createControlItem(this, control, width);
        built = false;
        return filterItem;
    }

    @Override
    protected void checkSubclass() {
        // Do nothing - disable validation to allow customizations
    }

    public String getDefaultText() {
        // Reads the field added with the "default" key, for example by addRowFilterField.
        return getTextByKey("default");
    }

    public String getDataText() {
        // Reads the field added with the "data" key by addDataFilterField or
        // addDataFilterShortcut.
        return getTextByKey("data");
    }

    public String getFieldsText() {
        // Reads the field added with the "fields" key by addFieldFilterField.
        return getTextByKey("fields");
    }

    public String getTextByKey(String key) {
        Text txt = textFields.get(key);
        // Returns null when UiUtils.isDisposed reports the field disposed, otherwise the trimmed
        // text; for example "  acme  " gives "acme".
        return UiUtils.isDisposed(txt) ? null : txt.getText().trim();
    }

    private void addSeparatorItem(ToolBar parentItem) {
        // The separator goes at the current end of the toolbar; build uses it to close off a group
        // of items.
        new ToolItem(parentItem, SWT.SEPARATOR);
    }

    /**
     * Creates menu option, which will present itself as context menu when "details" part is clicked as well as will
     * trigger a separate action if the main icon was selected
     */
    private ToolItem createMenuToolItem(ToolBar toolbar, String text, String image, Runnable normalClick,
                                        Consumer<MenuBuilder> menuSetup) {
        // DROP_DOWN gives the item its separate arrow part, which the listener tells apart from a
        // click on the body.
        ToolItem toolItem = new ToolItem(toolbar, SWT.DROP_DOWN | SWT.CASCADE);
        toolItem.setText(Dtils.emptyIfNull(text));
        toolItem.setImage(UIResources.getImage(image));
        toolItem.addListener(SWT.Selection, e -> {
            // Dropdown means menu handle
            if (e.detail == SWT.ARROW || normalClick == null) {
                Rectangle rect = toolItem.getBounds();
                // Anchors the menu at the item's bottom-left corner in screen coordinates; for an
                // item at x 40, y 0 and 22 pixels high, the toolbar point is (40, 22) before
                // toDisplay converts it.
                Point pt = toolbar.toDisplay(new Point(rect.x, rect.y + rect.height));
                // A new MenuManager and Menu on each click means menuSetup runs again every time
                // and sees the current state.
                MenuManager menuManager = new MenuManager();
                Menu menu = menuManager.createContextMenu(UiUtils.getShell());
                menu.setLocation(pt.x, pt.y);
                menu.setVisible(true);
                // The menu is shown first and filled afterwards through the MenuBuilder that wraps
                // both the manager and the menu.
                menuSetup.accept(new MenuBuilder(menuManager, menu));

                // Dispose the menu explicitly from a background job after a minute
                UiUtils.runJob("Menu Dispose", true, 60000L, (p) -> {
                    Dtils.runQuietly(() -> {
                        UiUtils.asyncExec(() -> menu.dispose());
                    });
                });

            } else {
                // A body click with a handler skips the menu entirely.
                normalClick.run();
            }
        });
        return toolItem;
    }

    private Text createTextItem(ToolBar toolbar, String text, String tooltip, int width, Consumer<String> onTextChange,
                                       Consumer<String> onEnterClicked) {
        createSpacerItem(toolbar, 2);
        // The separator hosts the Text; its width comes from the width parameter, not from the
        // packed size of the field.
        ToolItem toolItem = new ToolItem(toolbar, SWT.SEPARATOR);
        // The text control reports its changes to onTextChange
        Text textField = new NotifyingText(toolbar, onTextChange);
        // setMessage sets the hint shown while the field is empty, not the field's content.
        textField.setMessage(text);
        textField.pack();
        toolItem.setWidth(width);
        toolItem.setControl(textField);

        createSpacerItem(toolbar, 2);

        // The Enter handler is optional and receives the raw, untrimmed text, unlike getTextByKey,
        // which trims it.
        if (onEnterClicked != null) {
            textField.addKeyListener(UiUtils.keyListener(e -> {
                if (UiUtils.isEnterKey(e)) {
                    onEnterClicked.accept(textField.getText());
                }
            }));
        }
        return textField;
    }

    private ToolItem createControlItem(ToolBar toolbar, Control control, int width) {
        // Same hosting pattern as text fields, but with no spacers; the width is again fixed by
        // the caller.
        ToolItem toolItem = new ToolItem(toolbar, SWT.SEPARATOR);
        control.pack();
        toolItem.setWidth(width);
        toolItem.setControl(control);
        return toolItem;
    }

    private CLabel createLabelItem(ToolBar toolbar, String text, int width) {
        ToolItem toolItem = new ToolItem(toolbar, SWT.SEPARATOR);
        // A CLabel is used so that an image, such as the error icon from showErrorMessage, can
        // appear beside the text.
        CLabel label = new CLabel(toolbar, SWT.NONE);
        label.setText(Dtils.emptyIfNull(text));
        label.pack();
        // Clicking the label copies its current text, including an error message, to the
        // clipboard.
        label.addMouseListener(UiUtils.mouseListener(() -> {
            UiUtils.copyToClipboard(label.getText());
        }));
        // The width is fixed, so a long message is clipped, while setStatusMessage puts the full
        // text in the tooltip.
        toolItem.setWidth(width);
        toolItem.setControl(label);
        label.redraw();
        label.setForeground(UIResources.getColorTextFg());
        return label;
    }

    private void createSpacerItem(ToolBar parentItem, int width) {
        // The spacer is an empty Label hosted in a separator; its width alone makes the gap.
        ToolItem toolItem = new ToolItem(parentItem, SWT.SEPARATOR);
        Label filler = new Label(parentItem, SWT.NONE);
        filler.pack();
        toolItem.setWidth(width);
        toolItem.setControl(filler);
    }

    public Text addRowFilterField(Consumer<String> textChanged) {
        // Uses the "default" key, so getDefaultText and setDefaultText read and write this field.
        return addTextFieldWithKeyAction("default", "Filter rows", "Filter rows", textChanged, null);
    }

    public Text addDataFilterShortcut(Consumer<String> textChanged) {
        // Same as addDataFilterField but with no Enter handler.
        return addDataFilterField(textChanged, null);
    }

    public Text addDataFilterField(Consumer<String> textChanged, Consumer<String> enterMonitor) {
        // Uses the "data" key for getDataText and setDataText; the hint and tooltip are the same
        // as the row filter's.
        return addTextFieldWithKeyAction("data", "Filter rows", "Filter rows", textChanged, enterMonitor);
    }

    public Text addFieldFilterField(Consumer<String> textChanged) {
        // Uses the "fields" key, read by getFieldsText.
        return addTextFieldWithKeyAction("fields", "Filter columns", "Filter columns", textChanged, null);
    }

    public ActionToolBar withEmptyStatusLabel() {
        // Creates the 350-pixel status label with empty starting text.
        return withStatusLabel(null);
    }

    public ToolItem addCheckboxItem(String image, String name, String tooltip, Boolean value, String preferenceKey,
                                    Consumer<Boolean> changed) {
        // SWT.CHECK makes the item toggle its own selection on each click; the listener below only
        // reads the new state.
        ToolItem toolItem = new ToolItem(this, SWT.CHECK);
        toolItem.setText(Dtils.emptyIfNull(name));
        // With no preference key the value is used as given, with false standing in for null, and
        // changed is not called until the first click.
        if (Dtils.isBlank(preferenceKey)) {
            toolItem.setSelection(Dtils.firstNotNull(value, false));
        } else {
            // With a key, an explicit value wins over the stored preference and does not overwrite
            // it; only a null value falls back to the stored boolean, which defaults to false.
            toolItem.setSelection(value == null ? Preferences.getBoolean(preferenceKey, false) : value);
            // Report the stored preference up front, as setting the selection fires no select event
            if (value == null) {
                // For example, with a stored true and a null value, the item starts checked and
                // changed receives true right away.
                changed.accept(Preferences.getBoolean(preferenceKey, false));
            }
        }
        toolItem.setImage(UIResources.getImage(image));
        toolItem.addSelectionListener(UiUtils.selectionListener(s -> {
            boolean selected = toolItem.getSelection();
            // The new state is saved under the key before changed runs, so the preference is
            // already current when the handler reads it.
            if (Dtils.isNotBlank(preferenceKey)) {
                Preferences.setBoolean(preferenceKey, selected);
            }
            changed.accept(selected);
        }));
        toolItem.setToolTipText(Dtils.emptyIfNull(tooltip));
        // Clearing built means a later build adds a separator after this checkbox too.
        built = false;
        return toolItem;
    }

    public ToolItem addSaveItem(Runnable runnable) {
        // Delegates with the fixed tooltip "Saves the changes".
        return addSaveItemWithText("Save", runnable);
    }

    public ToolItem addSaveItemWithText(String text, Runnable runnable) {
        return addTextItem("icons2/menu-saveall.png;icons2/menu-saveall_dark.png", text, "Saves the changes",
                           runnable);
    }

    public ToolItem addExecuteItem(Runnable runnable) {
        // Delegates with the default text "Execute".
        return addExecuteItemWithText("Execute", "Executes selection action", runnable);
    }

    public ToolItem addExecuteItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/Execute.png;icons2/Execute_dark.png", text, tooltip, runnable);
    }

    public ToolItem addDeleteItem(Runnable runnable) {
        // Delegates with the default delete text and tooltip.
        return addDeleteItemWithText("Delete", "Deletes selected records", runnable);
    }

    public ToolItem addDeleteItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/cancel.png;icons2/cancel_dark.png", text, tooltip, runnable);
    }

    public ToolItem addRunItem(Runnable runnable) {
        // Shares the execute icon with addExecuteItem but has its own text.
        return addTextItem("icons2/Execute.png;icons2/Execute_dark.png", "Run", "Runs selected record", runnable);
    }

    public ToolItem addNewItemWithText(String newText, String tooltip, Runnable action) {
        return addTextItem("icons2/createNewProject.png;icons2/createNewProject_dark.png", newText, tooltip, action);
    }

    public ToolItem addNewItem(Runnable action) {
        // Delegates with the text "New".
        return addNewItemWithText("New", "Adds new record to the table", action);
    }

    public ToolItem addDeleteRecordItem(Runnable runnable) {
        // Builds the same item as addDeleteItem with the same text, tooltip and icon.
        return addTextItem("icons2/cancel.png;icons2/cancel_dark.png", "Delete", "Deletes selected records", runnable);
    }

    public ToolItem addRemoveItem(Runnable runnable) {
        // Delegates to addRemoveItemWithText, as addRemoveAllItem does; only the text differs.
        return addRemoveItemWithText("Remove", "Remove selected records", runnable);
    }

    public ToolItem addRemoveAllItem(Runnable runnable) {
        return addRemoveItemWithText("Remove All", "Remove all records", runnable);
    }

    public ToolItem addRemoveItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/cancel.png;icons2/cancel_dark.png", text, tooltip, runnable);
    }

    public ToolItem addMoveUpItem(Runnable runnable) {
        // Move Up and Move Down use single image paths rather than paired ones.
        return addTextItem("move-up.png", "Move Up", "Moves selected records up", runnable);
    }

    public ToolItem addMoveDownItem(Runnable runnable) {
        return addTextItem("select_next.png", "Move Down", "Moves selected records down", runnable);
    }

    public ToolItem addLookupItem(Runnable runnable) {
        // Icon-only lookup button with no text.
        return addTextItem("insp_sbook.gif", null, "Allows you to lookup record", runnable);
    }

    public ToolItem addCloneItem(Runnable runnable) {
        // Delegates with a fixed tooltip, and that path ends in addDuplicateItem with the text
        // "Clone".
        return addCloneItemWithText("Clones selected records", runnable);
    }

    public ToolItem addCloneItemWithText(String tooltip, Runnable runnable) {
        return addDuplicateItem("Clone", tooltip, runnable);
    }

    public ToolItem addDuplicateItem(String text, String tooltip, Runnable runnable) {
        // Shares the duplicate icon for both clone and duplicate buttons.
        return addTextItem("icons2/duplicate.png;icons2/duplicate_dark.png", text, tooltip, runnable);
    }

    public ToolItem addHelpItem(Runnable runnable) {
        // Icon-only button through addImageOnlyItem.
        return addImageOnlyItem("linkto_help.gif", "Shows help associated with content", runnable);
    }

    public ToolItem addValidateItem(Runnable runnable) {
        // Uses the commit icon with the fixed text "Validate".
        return addTextItem("icons2/commit.png;icons2/commit_dark.png", "Validate", "Validates contents of the table", runnable);
    }

    public void showErrorMessage(String message) {
        // The label is changed directly here, not through asyncExec, so this must run on the UI
        // thread; with no status label, nothing beeps or is logged.
        if (statusLabel != null && !UiUtils.isDisposed(statusLabel)) {
            UiUtils.beep();
            UiUtils.logError(message);
            statusLabel.setText(Dtils.emptyIfNull(message));
            statusLabel.setToolTipText(Dtils.emptyIfNull(message));
            statusLabel.setImage(UIResources.getImage("icons2/notificationError.png"));
            statusLabel.setForeground(UIResources.getColorErrorFg());
            // Reset error message after 15 seconds
            if (Dtils.isNotBlank(message)) {
                // After 15000 milliseconds the job restores statusMessage as it stands then, so a
                // message set during those seconds replaces the error; a blank error never gets
                // reset.
                new RunnableJob(() -> setStatusMessage(statusMessage), true)
                    .schedule(15000L);
            }
        }
    }

    public void setDefaultText(String text) {
        // Writes to the field stored under "default", the one getDefaultText reads.
        UiUtils.setText(textFields.get("default"), text);
    }

    public void setDataText(String text) {
        // Writes to the field stored under "data", the one getDataText reads.
        UiUtils.setText(textFields.get("data"), text);
    }

    public ToolItem addRevertItem(Runnable runnable) {
        // Delegates with the default revert text and tooltip.
        return addRevertItemWithText("Revert", "Reverts the changes from selected records/cells", runnable);
    }

    public ToolItem addRevertItemWithText(String text, String tooltip, Runnable runnable) {
        return addTextItem("icons2/undo.png;icons2/undo_dark.png", text, tooltip, runnable);
    }

    public void addSingleObjectPicker(Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
        Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
        // Changes the options object passed in, so a picker instance shared with other calls stays
        // single-select afterwards.
        picker.setMultiSelect(false);
        addObjectPickerItem("Select Object", connection, picker, currentSelection, action);
    }

    public void addMultiObjectPicker(Supplier<SalesforceConnection> connection,
        ObjectPickerOptions picker, Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
        // Delegates with a fixed title; addObjectPicker then turns on multi-select.
        addObjectPicker("Select Objects", connection, picker, currentSelection, action);
    }

    public void addObjectPicker(String title, Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
        Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
        // Forces multi-select on the caller's options object before the item is built.
        picker.setMultiSelect(true);
        addObjectPickerItem(title, connection, picker, currentSelection, action);
    }

    private void addObjectPickerItem(String text, Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
        Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
        // A body click opens the picker dialog through applyObjectSelection; the arrow opens a
        // menu with the current selection, the shared history and a clear-history entry.
        addMenuItem(text, "icons2/object_scala.png", () -> applyObjectSelection(connection, picker, currentSelection, action), (m) -> {
            // Show curent selection only if it's passed in
            if (currentSelection != null) {
                List<SobjectSummary> selection = UiUtils.emptyIfNull(currentSelection.get());
                if (selection.isEmpty()) {
                    m.addLabel("Current Selection: <none>");
                } else {
                    m.addLabel(
                        "Current Selection: " + describeSelection(connection, selection));
                    // Clearing is offered only when the picker does not require a selection; it
                    // passes a new empty list through notifySelection.
                    if (!picker.isRequireSelection()) {
                        m.addItem("Clear Current Selection", () -> notifySelection(new ArrayList<>(), action));
                    }
                }
                m.addSeparator();
            }
            // isMultiSelect reads the flag set by addSingleObjectPicker or addObjectPicker, which
            // picks the layout of the history part of the menu.
            if (picker.isMultiSelect()) {
                // Show each history entry as one item, if multiple selection is supported
                ObjectPickerSelectionStore.instance.getSelections().forEach((entry) -> {
                    // History entries are resolved again through connection.get() each time the
                    // menu is built; an entry that resolves to an empty list gets no menu item.
                    List<SobjectSummary> restSummaries = connection.get().getSobjectSummaries(entry.getSobjects(), true);
                    if (!restSummaries.isEmpty()) {
                        m.addItem(describeSelection(connection, restSummaries),
                            () -> notifySelection(restSummaries, action));
                    }
                });
            } else {
                // In case of single selection, show each distinct object of the history once
                List<SobjectSummary> reduced = new ArrayList<>();
                // In single-select mode, all history entries are flattened into one list before
                // duplicates are removed.
                ObjectPickerSelectionStore.instance.getSelections().forEach((entry) -> {
                    reduced.addAll(connection.get().getSobjectSummaries(entry.getSobjects(), true));
                });
                // distinct keeps the first occurrence by equals; history entries [A, B] and [B, C]
                // give the three items A, B and C, in that order.
                List<SobjectSummary> distinct = reduced.stream().distinct().collect(Collectors.toList());
                distinct.forEach((o) -> {
                    m
                        .addItem(
                            describeSelection(connection, Dtils.listOf(o)),
                            () -> notifySelection(Dtils.listOf(o), action));
                });
            }

            m.addSeparator();
            // The history is cleared only after the user confirms in confirmClearHistory.
            m.addItem("Clear History", () -> confirmClearHistory());
        });
    }

    private void confirmClearHistory() {
        // A declined confirmation leaves the history store untouched.
        if (!UiUtils.confirm("Clear Object Selection History?",
            "Are you sure you want to clear the Object selection history?")) {
            return;
        }
        ObjectPickerSelectionStore.instance.clear();
    }

    private String describeSelection(Supplier<SalesforceConnection> connection, List<SobjectSummary> selection) {
        // Show truncated selection info
        final int maxLength = 3;
        // Up to three objects are listed in full; beyond that, the labels of the first chunk from
        // UiUtils.partition(selection, 3) are followed by " and N others", where N is the size
        // minus 3, so five objects give N equal to 2.
        if (selection.size() > maxLength) {
            String suffix = UiUtils.partition(selection, maxLength)
                .get(0).stream().map((s) -> s.getUILabel())
                .collect(Collectors.joining(", "));
            return suffix + " and " + (selection.size() - maxLength) + " others";
        }
        // For three or fewer objects all labels are joined with ", ", and an empty list gives an
        // empty string.
        return selection.stream().map((s) -> s.getUILabel())
            .collect(Collectors.joining(", "));
    }

    private void applyObjectSelection(Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
        Supplier<List<SobjectSummary>> currentSelection, Consumer<List<SobjectSummary>> action) {
        // pickObjects returns null when the dialog is not confirmed, and nothing is forwarded then.
        // A confirmed result is forwarded only when it is non-blank or the picker allows an empty
        // selection.
        List<SobjectSummary> selection = pickObjects(connection, picker, currentSelection);
        // We allow selecting no entities only if it was requested
        if (selection != null && (!picker.isRequireSelection()
            || !Dtils.isBlank(selection))) {
            // notifySelection records the pick in the history store before calling action, so a
            // confirmed pick shows up in the menu the next time it opens.
            notifySelection(selection, action);
        }
    }

    private List<SobjectSummary> pickObjects(Supplier<SalesforceConnection> connection, ObjectPickerOptions picker,
        Supplier<List<SobjectSummary>> currentSelection) {
        // The current selection is mapped to this connection's summaries by name, and names it
        // cannot resolve are dropped by the nonNull filter, so the dialog preselects only known
        // objects.
        SalesforceConnection conn = connection.get();
        if (currentSelection != null && currentSelection.get() != null) {
            picker.setSelectedObjects(currentSelection.get().stream()
                .map((s) -> conn.getSobjectSummary(s.getName()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
        }
        ObjectPickerDialog objectPicker = new ObjectPickerDialog(UiUtils.getShell(), connection.get(), picker);
        // A dialog closed without OK returns null, which applyObjectSelection treats as "do
        // nothing".
        if (!UiUtils.isOk(objectPicker.open())) {
            return null;
        }
        return objectPicker.getSelectedObjects();
    }

    private void notifySelection(List<SobjectSummary> selection, Consumer<List<SobjectSummary>> action) {
        // The history is updated before the action runs, so the action sees the store already
        // holding this selection.
        ObjectPickerSelectionStore.instance.addSelections(selection);
        action.accept(selection);
    }

    /**
     * Item is not added if list is empty in order not to show entries which can't be handled
     */
    public void addFilterMenu(List<DatatableFilter> filters, Supplier<DatatableFilter> selectedFilter,
        Consumer<DatatableFilter> changed) {
        // Empty filters
        if (filters.isEmpty()) {
            return;
        }
        // The same list object is wrapped in the supplier, so later changes to it show the next
        // time the menu opens.
        buildFilterMenu(() -> filters, selectedFilter, changed);
    }

    public void buildFilterMenu(Supplier<List<DatatableFilter>> filters, Supplier<DatatableFilter> selectedFilter,
        Consumer<DatatableFilter> changed) {
        // Add item with no text, text will be changed on demand on request
        filterItem = addMenuItem(null, "icons2/filter.png;icons2/filter_dark.png", null,
            (s) -> {
                // The Clear Filter entry appears only while a filter is selected; it blanks the
                // item text and reports null to changed.
                if (selectedFilter.get() != null) {
                    s.addItemWithImage("Clear Filter", "icons2/cancel.png;icons2/cancel_dark.png", () -> {
                        filterItem.setText("");
                        changed.accept(null);
                    });
                    s.addSeparator();
                }
                for (DatatableFilter filter : filters.get()) {
                    // Allow separators in the list
                    if (Dtils.isBlank(filter.getName())
                        || filter.getName().equals("-")) {
                        s.addSeparator();
                    } else if (!filter.getChildren().isEmpty()) {
                        // A filter with children becomes a submenu; choosing a child shows the
                        // parent's name but passes the child, so a parent "Status" with a child
                        // "Open" shows "Viewing: Status" and reports Open.
                        s.addSubMenu(filter.getName(), null, (c) -> {
                            for (DatatableFilter subFilter : filter.getChildren()) {
                                c.addItem(subFilter.getName(), () -> {
                                    filterItem.setText("Viewing: " + filter.getName());
                                    changed.accept(subFilter);
                                });
                            }
                        });
                    } else {
                        // A leaf filter shows its own name on the toolbar item and is passed to
                        // changed as is.
                        s.addItem(filter.getName(),
                            () -> {
                                // Show name of the filter aside to indicate that filtering is applied
                                filterItem.setText("Viewing: " + filter.getName());
                                changed.accept(filter);
                            });
                    }
                }
            });
    }

    public ToolItem addUnselectItem(Runnable runnable) {
        // The image argument is an empty string rather than null, so createToolItemAt still calls
        // UIResources.getImage with it.
        return addTextItem("", "Unselect", "Unselects highlighted entries", runnable);
    }

    public ToolItem addSelectItem(Runnable runnable) {
        // Uses the checkmark icon pair with the text "Select".
        return addTextItem("icons2/checkmark.png;icons2/checkmark_dark.png", "Select", "Select highlighted entries", runnable);
    }

    public ConnectionCombo addConnectionPanel(SalesforceConnection connection) {
        // The combo is created as a child of this toolbar, as addControlItem requires, and hosted
        // at a fixed 150 pixels.
        ConnectionCombo combo = new ConnectionCombo(this, connection);
        addControlItem(combo, 150);
        return combo;
    }

    public ConnectionCombo addConnectionPanelWithOptions(SalesforceConnection connection,
        ConnectionPickerOptions options) {
        // Same as addConnectionPanel, but the picker options are passed on to the combo.
        ConnectionCombo combo = new ConnectionCombo(this, connection, options);
        addControlItem(combo, 150);
        return combo;
    }

    public void setFilterText(String text) {
        // Does nothing until buildFilterMenu has created filterItem.
        if (filterItem != null) {
            this.filterItem.setText(Dtils.emptyIfNull(text));
        }
    }

    /**
     * Builds the field filter menu from the current filter state each time it is shown
     */
    public void addObjectFilterMenu(SalesforceConnection currentConnection, Supplier<FieldFilterOptions> filterSet,
        Consumer<FieldFilterOptions> changed) {
        // filterSet is read on each open so the check marks match the current options; each check
        // passes the setter's return value, a FieldFilterOptions, to changed.
        addMenuItem(null, "icons2/filter.png;icons2/filter_dark.png", null,
            (m) -> {
                // Populate menu items dynamically while building each time
                FieldFilterOptions state = filterSet.get();
                // The menu opens with a separator, then a labelled check list for each group:
                // category, type and source.
                m.addSeparator();
                m.addLabel("Category:");
                m.addCheckItem("Standard Fields", state.getStandardFields(), (t) -> changed.accept(state.setStandardFields(t.booleanValue())));
                m.addCheckItem("Custom Fields", state.getCustomFields(), (t) -> changed.accept(state.setCustomFields(t.booleanValue())));
                m.addCheckItem("System Fields", state.getSystemFields(), (t) -> changed.accept(state.setSystemFields(t.booleanValue())));
                m.addSeparator();
                m.addLabel("Type:");
                m.addCheckItem("Text/Text Area", state.getStringFields(), (t) -> changed.accept(state.setStringFields(t.booleanValue())));
                m.addCheckItem("Boolean", state.getBooleanFields(), (t) -> changed.accept(state.setBooleanFields(t.booleanValue())));
                m.addCheckItem("Date/Time", state.getDateFields(), (t) -> changed.accept(state.setDateFields(t.booleanValue())));
                m.addCheckItem("Formula", state.getCalculatedFields(), (t) -> changed.accept(state.setCalculatedFields(t.booleanValue())));
                m.addCheckItem("Number", state.getNumericFields(), (t) -> changed.accept(state.setNumericFields(t.booleanValue())));
                m.addCheckItem("Picklist/Multi Picklist", state.getPickListFields(), (t) -> changed.accept(state.setPickListFields(t.booleanValue())));
                m.addCheckItem("Lookup/Master Detail", state.getReferenceFields(), (t) -> changed.accept(state.setReferenceFields(t.booleanValue())));
                m.addCheckItem("Rollup", state.getCalculatedFields(), (t) -> changed.accept(state.setCalculatedFields(t.booleanValue())));
                m.addCheckItem("Other", state.getOtherFields(), (t) -> changed.accept(state.setOtherFields(t.booleanValue())));

                m.addSeparator();
                m.addLabel("Source:");
                m.addCheckItem("Org Local", state.getExcludeOrgLocal(), (t) -> changed.accept(state.setExcludeOrgLocal(t.booleanValue())));
                m.addCheckItem("Packaged Apps", state.getOnlyOrgLocal(), (t) -> changed.accept(state.setOnlyOrgLocal(t.booleanValue())));
            });
    }

    public void addObjectFilterMenuWithScope(SalesforceConnection currentConnection, boolean showTitle,
        Supplier<ObjectPickerFilter> filterSet, Consumer<ObjectPickerFilter> changed) {
        // showTitle only decides whether the item shows the text "Filter"; the menu is rebuilt
        // from filterSet.get() on each open.
        addMenuItem(showTitle ? "Filter" : null, "icons2/filter.png;icons2/filter_dark.png", null,
            (m) -> {
                // Populate menu items dynamically while building each time
                ObjectPickerFilter state = filterSet.get();
                // Favorites and sources are only offered when a connection is given
                if (currentConnection != null) {
                    // Favorites, and the Source group below, appear only when a connection is
                    // given; each check passes the setter's returned ObjectPickerFilter to
                    // changed.
                    m.addCheckItem("Favorites", state.isIncludeFavorites(), (t) -> changed.accept(state.setIncludeFavorites(t.booleanValue())));
                    m.addSeparator();
                }
                m.addLabel("Category:");
                m.addCheckItem("Standard Data", state.isShowStandardData(), (t) -> changed.accept(state.setShowStandardData(t.booleanValue())));
                m.addCheckItem("Metadata", state.isShowMetadata(), (t) -> changed.accept(state.setShowMetadata(t.booleanValue())));
                m.addCheckItem("Custom Data", state.isShowCustomData(), (t) -> changed.accept(state.setShowCustomData(t.booleanValue())));
                m.addCheckItem("Custom Settings", state.isShowCustomSettings(), (t) -> changed.accept(state.setShowCustomSettings(t.booleanValue())));
                m.addCheckItem("Custom Metadata", state.isShowCustomMetadata(), (t) -> changed.accept(state.setShowCustomMetadata(t.booleanValue())));
                m.addCheckItem("History", state.isShowHistory(), (t) -> changed.accept(state.setShowHistory(t.booleanValue())));
                m.addCheckItem("Sharing", state.isShowSharing(), (t) -> changed.accept(state.setShowSharing(t.booleanValue())));
                m.addCheckItem("Platform Events", state.isShowPlatformEvents(), (t) -> changed.accept(state.setShowPlatformEvents(t.booleanValue())));
                m.addCheckItem("Change Event", state.isShowChangeEvents(), (t) -> changed.accept(state.setShowChangeEvents(t.booleanValue())));
                m.addCheckItem("Feed", state.isShowFeeds(), (t) -> changed.accept(state.setShowFeeds(t.booleanValue())));
                m.addCheckItem("Others", state.isShowOtherTypes(), (t) -> changed.accept(state.setShowOtherTypes(t.booleanValue())));

                // The Source group uses the same connection test as Favorites, so both appear or
                // are hidden together.
                if (currentConnection != null) {
                    m.addSeparator();
                    m.addLabel("Source:");
                    m.addCheckItem("Org Local", state.isOrgLocalOnly(), (t) -> changed.accept(state.setOrgLocalOnly(t.booleanValue())));
                    m.addCheckItem("Packaged Apps", state.isHideOrgLocal(), (t) -> changed.accept(state.setHideOrgLocal(t.booleanValue())));
                }
            });
    }

    public ToolItem addFilterMenuItem(Consumer<MenuBuilder> menuBuilder) {
        // Passing null text gives an icon-only, menu-only filter item.
        return addIconItem(null, "icons2/filter.png;icons2/filter_dark.png", menuBuilder);
    }

    public void setFilterActive(ToolItem medataMenuItem, boolean isFilterApplied) {
        // Swaps only the icon, showing the active-filter image while a filter applies and the
        // plain filter image otherwise; the item's text is left as it is.
        medataMenuItem.setImage(UIResources.getImage(
        isFilterApplied ? "icons2/activeFilter.png;icons2/activeFilter_dark.png"
                        : "icons2/filter.png;icons2/filter_dark.png"));
    }
}

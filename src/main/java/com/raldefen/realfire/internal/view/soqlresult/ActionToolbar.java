/*
 * Builds the tool bar above a query result view and passes its clicks to the current
 * SoqlResultController. It also serves as the ActionBarHost that gets status text, tooltip, dirty
 * state and action refreshes. The constructor adds items in a fixed order depending on the license
 * tier and the read-only option, so items it skips stay null and later methods check for them. It
 * keeps four field-hiding flags tied to preferences and can run a background job that counts down
 * on the auto-refresh item and reloads the view.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toolbar above a SoqlResultView. Which items exist depends on the license tier, so optional
 * items stay null when not added and are checked before use.
 */
public class ActionToolbar extends Composite implements ActionBarHost {
	private static final String hideNullFieldsPref = "soqlDataGrid.hideNullFields";
	private static final String hideSystemFieldsPref = "soqlDataGrid.hideSystemFields";
	private static final String hideFormulaFieldsPref = "soqlDataGrid.hideFormulaFields";
	private static final String hideBooleanFalseFieldsPref = "soqlDataGrid.hideBooleanFalseFields";
	/**
	 * The batch drop-down offers the first few of these counts, how many depending on the tier, so
	 * the order matters.
	 */
	private static final int[] BATCHES = { 1, 2, 3, 4, 5, 10, 15, 25, 50, 100, 500, 1000 };

	private final Toolbar toolBar;
	/**
	 * Not final because setController can swap it; the lambdas read this.controller when clicked,
	 * so they follow the swap.
	 */
	private SoqlResultController controller;
	private ToolItem reloadItem;
	private ToolItem batchItem;
	private ToolItem autoReloadItem;
	private ToolItem deleteItem;
	private ToolItem saveItem;
	private ToolItem gridToggleItem;
	private ToolItem hideFieldsItem;
	private ToolItem relatedItem;
	/**
	 * The auto-refresh job's loop checks this flag on every tick and ends once it turns false.
	 */
	private boolean autoRefreshing;
	/**
	 * Interval used when the item is clicked to start auto-refresh, until startAutoRefresh is
	 * given another value.
	 */
	private int refreshSeconds = 30;
	private Job refreshJob;
	/**
	 * Read from stored preferences, so a new toolbar starts with the user's last choices.
	 */
	private boolean hideNullFields = Preferences.getBoolean(hideNullFieldsPref);
	private boolean hideSystemFields = Preferences.getBoolean(hideSystemFieldsPref);
	private boolean hideFormulaFields = Preferences.getBoolean(hideFormulaFieldsPref);
	private boolean hideBooleanFalseFields = Preferences.getBoolean(hideBooleanFalseFieldsPref);

	/**
	 * datasetName is handed to the Dataset menu filler, which the options' menu configurer
	 * provides.
	 */
	public ActionToolbar(Composite parent, String datasetName, SoqlResultController controller, RecordsViewOptions options) {
		super(parent, SWT.NONE);
		this.controller = controller;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);

		toolBar = new Toolbar(this);
		LicenseFeatures license = LicenseFeatures.INSTANCE;

		if (!license.isFree()) {
			toolBar.addCheckboxItem("icons2/pin_tab.png;icons2/pin_tab_dark.png", null, "Pin current results", false, null,
					pinned -> this.controller.setPinned(pinned));
			toolBar.addSeparator();
		}

		if (options.getMenuConfigurer() != null && license.isEssentialPlus()) {
			toolBar.addMenuItem("Dataset", null, null, menu -> this.controller.fillDatasetMenu(datasetName, menu));
			toolBar.addSeparator();
		}

		if (license.isEssentialPlus()) {
			toolBar.addMenuItem("In", "icons2/Execute.png;icons2/Execute_dark.png", null,
					menu -> ConnectionService.INSTANCE.getConnections()
							.forEach(conn -> menu.addItem(conn.getName(), () -> this.controller.runInConnection(conn))));
			toolBar.addSeparator();
		}

		// The reload and batch items are always created, so refreshActionsState uses them without
		// null checks.
		reloadItem = toolBar.addRefreshAction(() -> this.controller.refresh());

		if (license.isEssentialPlus()) {
			// Clicking the item toggles auto-refresh; its drop-down holds the interval menu, which
			// is given this toolbar.
			autoReloadItem = toolBar.addMenuItem(null, "icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png",
					this::toggleAutoRefresh, menu -> ExplorerContextMenus.addRefreshIntervalMenu(this, menu));
		}

		// A plain click fetches one more batch; the arrow opens the count menu.
		batchItem = toolBar.addMenuItem(null, "icons2/arrow_right.png;icons2/arrow_right_dark.png",
				() -> this.controller.fetchMoreBatches(1), this::fillBatchMenu);

		if (license.isProfessionalPlus()) {
			toolBar.addSeparator();
			toolBar.addFilterBox(text -> this.controller.filterFields(text, false));
			toolBar.addSearchBox(text -> this.controller.filterRecords(text, false));

			// Each check item updates its flag, then fieldsHidden re-highlights this item and asks
			// the controller to apply the hidden fields again.
			hideFieldsItem = toolBar.addMenu(null, "icons2/filter.png;icons2/filter_dark.png", menu -> {
				menu.addPreferenceCheckItem("Hide Null Fields", hideNullFieldsPref, checked -> {
					hideNullFields = checked;
					fieldsHidden();
				});
				menu.addPreferenceCheckItem("Hide System Fields", hideSystemFieldsPref, checked -> {
					hideSystemFields = checked;
					fieldsHidden();
				});
				menu.addPreferenceCheckItem("Hide Formula Fields", hideFormulaFieldsPref, checked -> {
					hideFormulaFields = checked;
					fieldsHidden();
				});
				menu.addPreferenceCheckItem("Hide Boolean false Fields", hideBooleanFalseFieldsPref, checked -> {
					hideBooleanFalseFields = checked;
					fieldsHidden();
				});
			});
			// Highlights the item at once if saved preferences already hide some fields.
			updateHideFieldsState();

			gridToggleItem = toolBar.addImageOnlyItem("icons2/editorOutput.png;icons2/editorOutput_dark.png",
					"Toggles the grid view", () -> this.controller.toggleViewMode());
			toolBar.addCheckboxItem("icons2/syncPanels.png;icons2/syncPanels_dark.png", null,
					"If checked, highlights the differences in the fields in a row", false, null,
					checked -> this.controller.setHighlightDifferences(checked));
			relatedItem = UiUtils.addToggleItem(toolBar, null, "Shows or Hides the child records widget at the bottom of the grid",
					"icons2/subtypes.png;icons2/subtypes_dark.png", false, visible -> this.controller.setRelatedVisible(visible));
		}

		// Delete and save appear only on paid tiers in editable views; otherwise both stay null.
		if (!license.isFree() && !options.isReadOnly()) {
			toolBar.addSeparator();
			deleteItem = toolBar.addButton("icons2/cancel.png;icons2/cancel_dark.png", "Delete mark selected records",
					() -> this.controller.deleteSelectedRecords());
			saveItem = toolBar.addSaveItem(() -> this.controller.saveChanges());
		}

		// Runs after all items are added.
		toolBar.build();
	}

	/**
	 * The drop-down grows with the license tier; Integer.MAX_VALUE fetches every remaining batch.
	 */
	private void fillBatchMenu(MenuBuilder menu) {
		// With no records left to fetch, the menu stays empty.
		if (!controller.hasMoreRecords())
			return;

		LicenseFeatures license = LicenseFeatures.INSTANCE;
		// Professional-plus below Enterprise gets 6 entries (1, 2, 3, 4, 5, 10), Essential-plus
		// gets 4 (1 to 4), and any other tier gets only 1. Enterprise gets all twelve up to 1000,
		// plus "All Batches".
		int allowed = license.isEnterprise() ? BATCHES.length
				: license.isProfessionalPlus() ? 6 : license.isEssentialPlus() ? 4 : 1;
		for (int i = 0; i < allowed; i++) {
			// A new local on each pass, so each item's action captures its own count.
			int batches = BATCHES[i];
			menu.addItem(batches + (batches == 1 ? " Batch" : " Batches"), () -> controller.fetchMoreBatches(batches));
		}
		if (license.isEnterprise()) {
			menu.addSeparator();
			menu.addItem("All Batches", () -> controller.fetchMoreBatches(Integer.MAX_VALUE));
		}
	}

	private void fieldsHidden() {
		updateHideFieldsState();
		controller.applyHiddenFields();
	}

	private void updateHideFieldsState() {
		// The menu item stays highlighted while any of the four hide flags is set.
		toolBar.setHighlighted(hideFieldsItem, hideNullFields || hideSystemFields || hideFormulaFields || hideBooleanFalseFields);
	}

	private void toggleAutoRefresh() {
		if (autoRefreshing)
			stopAutoRefresh();
		else
			startAutoRefresh(refreshSeconds);
	}

	/**
	 * Ticks once a second, counting down on the item, and refreshes when the interval has passed.
	 * While the view is busy the refresh waits for the next free tick.
	 */
	public void startAutoRefresh(int seconds) {
		// Does nothing on tiers without the auto-reload item.
		if (autoReloadItem == null)
			return;

		this.refreshSeconds = seconds;
		this.autoRefreshing = true;
		autoReloadItem.setImage(UIResources.getImage("icons2/stopRefresh.png;icons2/stopRefresh_dark.png"));
		autoReloadItem.setText(String.valueOf(seconds));
		// Cancels any earlier job so only one countdown loop runs.
		if (refreshJob != null)
			refreshJob.cancel();

		refreshJob = UiUtils.scheduleJob("Soql Datagrid Auto Refresher...", true, monitor -> {
			long start = System.currentTimeMillis();
			// The counter is only for the label text; the elapsed time since start decides when to
			// refresh.
			AtomicInteger counter = new AtomicInteger(seconds);
			while (autoRefreshing && !monitor.isCanceled()) {
				// The flag and monitor are checked again after the sleep, so a stop during that
				// second does not cause one more refresh.
				Dtils.sleepSecs(1);
				if (!autoRefreshing || monitor.isCanceled())
					break;

				// The job runs off the UI thread, so label changes go through asyncExec. They
				// check for disposal because the item can be gone before the loop sees the stop;
				// with 30 seconds the label reads 29, 28 and so on.
				Utils.asyncExec(() -> {
					if (!autoReloadItem.isDisposed())
						autoReloadItem.setText(String.valueOf(counter.decrementAndGet()));
				});
				// While the controller is busy the tick is skipped, so the refresh waits for the
				// first idle tick after the interval has passed.
				if (controller.isBusy() || (System.currentTimeMillis() - start) / 1000 < refreshSeconds)
					continue;

				// The timer restarts from now, so the next refresh comes a full interval after
				// this one.
				start = System.currentTimeMillis();
				counter.set(refreshSeconds);
				Utils.asyncExec(() -> controller.refresh());
			}
			// Once the loop ends, the countdown text is cleared.
			Utils.asyncExec(() -> {
				if (!autoReloadItem.isDisposed())
					autoReloadItem.setText("");
			});
		});
	}

	public void stopAutoRefresh() {
		// Only clears the flag; the job leaves its loop at its next check rather than being
		// cancelled here.
		autoRefreshing = false;
		if (autoReloadItem != null && !autoReloadItem.isDisposed()) {
			autoReloadItem.setImage(UIResources.getImage("icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png"));
			autoReloadItem.setText("");
		}
	}

	public boolean isAutoRefreshing() {
		return autoRefreshing;
	}

	public int getRefreshSeconds() {
		return refreshSeconds;
	}

	public void setController(SoqlResultController controller) {
		this.controller = controller;
	}

	public boolean isHideNullFields() {
		return hideNullFields;
	}

	public boolean isHideBooleanFalseFields() {
		return hideBooleanFalseFields;
	}

	public boolean isHideSystemFields() {
		return hideSystemFields;
	}

	public boolean isHideFormulaFields() {
		return hideFormulaFields;
	}

	public void setRelatedVisible(boolean visible) {
		if (relatedItem != null && !relatedItem.isDisposed())
			relatedItem.setSelection(visible);
	}

	@Override
	public void refreshActionsState() {
		if (isDisposed())
			return;

		// Fetching more is blocked while a load runs or when nothing remains.
		batchItem.setEnabled(!controller.isLoading() && controller.hasMoreRecords());
		reloadItem.setEnabled(controller.isQueryReady());
		if (autoReloadItem != null)
			autoReloadItem.setEnabled(controller.isQueryReady());
		// Delete and save are blocked while the controller reports errors.
		if (deleteItem != null)
			deleteItem.setEnabled(controller.isErrorFree());
		if (saveItem != null)
			saveItem.setEnabled(controller.isErrorFree());
		if (gridToggleItem != null)
			gridToggleItem.setEnabled(controller.hasGrid());
	}

	@Override
	public void setDatagridTooltip(String tooltip) {
		// The tooltip is set on the whole toolbar composite.
		setToolTipText(tooltip);
	}

	@Override
	public void setStatus(String status) {
		if (!isDisposed())
			toolBar.setStatus(status);
	}

	/**
	 * Plain status text, the same as setStatus.
	 */
	public void setStatusInfo(String status) {
		setStatus(status);
	}

	@Override
	public void setStatusError(String status) {
		if (!isDisposed())
			toolBar.setErrorStatus(status);
	}

	/**
	 * The view reports its dirty state to its own host, not to the toolbar.
	 */
	@Override
	public void setDirty(boolean dirty) {
		// The dirty state shows only as a highlight on the save item; without that item it is not
		// shown.
		if (saveItem != null && !saveItem.isDisposed())
			toolBar.setHighlighted(saveItem, dirty);
	}

	@Override
	public void dispose() {
		// The flag is cleared and the job cancelled before disposal, so the loop posts no more
		// label updates.
		autoRefreshing = false;
		if (refreshJob != null)
			refreshJob.cancel();
		super.dispose();
	}
}

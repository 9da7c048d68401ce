/*
 * Builds the toolbar strip above a SOQL result grid and forwards each button, menu and search or
 * filter box to the SoqlResultController passed in. Which items exist depends on the license tier
 * and on the SoqlQueryConfig, so several ToolItem fields stay null. The controller calls back
 * through the ActionBarHost methods to show status text and to enable or disable items. An
 * optional background auto-refresh job counts down in the auto-reload item's text and asks the
 * controller to refresh on the UI thread once the interval has passed. The four hide-field flags
 * mirror stored preferences and decide whether the filter item is highlighted.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ConnectionActions;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class SoqlResultToolbar extends Composite implements ActionBarHost {
	
	/**
	 * Preference keys behind the four hide-field check items; their stored values seed the
	 * matching boolean fields in the constructor.
	 */
	private static String hideNullFieldsPref = "soqlDataGrid.hideNullFields";
	private static String hideSystemFieldsPref = "soqlDataGrid.hideSystemFields";
	private static String hideFormulaFieldsPref = "soqlDataGrid.hideFormulaFields";
	private static String hideBooleanFalseFieldsPref = "soqlDataGrid.hideBooleanFalseFields";
	private ToolItem reloadItem;
	private ToolItem batchItem;
	private ToolItem autoReloadItem;
	private SoqlResultController handler;
	private Toolbar toolBar;
	private boolean autoRefreshing;
	/**
	 * Interval used when auto-refresh is toggled on before any interval has been chosen;
	 * startAutoRefresh overwrites it with the interval it is given.
	 */
	private int refreshSeconds = 30;
	private Job refreshJob;
	private ToolItem deleteItem;
	private ToolItem saveItem;
	private ToolItem gridToggleItem;
	/**
	 * Built once from the preview limit preference and replaced by setPreviewText; the Dataset
	 * menu shows it as a label and leaves the label out when it is blank.
	 */
	private String previewText = "Preview "+ Preferences.getViewDataPreviewLimit() + " Records";
	private SoqlQueryConfig displayOptions;
	private boolean hideNullFields;
	private boolean hideSystemFields;
	private boolean hideFormulaFields;
	private boolean hideBooleanFalseFields;
	private ToolItem syncPanelsItem;
	private Object pinItem;
	private ToolItem hideFieldsItem;
	private ToolItem childRecordsItem;
	
	public SoqlResultToolbar(Composite parent, String soql, SoqlResultController handler, SoqlQueryConfig config) {
		super(parent, SWT.NONE);
		this.handler = handler;
		this.displayOptions = config;
		
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing=0;
		layout.marginWidth=0;
		layout.marginHeight = 0;
		layout.horizontalSpacing=0;
		setLayout(layout);
		
		// Every item below is added before the single toolBar.build() call at the end of the
		// constructor.
		toolBar = new Toolbar(this);
		
		// The pin item is added only outside the free tier, so pinItem stays null there.
		if(!LicenseFeatures.INSTANCE.isFree()) {
			pinItem = toolBar.addCheckboxItem("icons2/pin_tab.png;icons2/pin_tab_dark.png", 
					null, 
					"Pin current results", 
					false, 
					null, 
					handler::setPinned);
			
			toolBar.addSeparator();
		}
		
		if(config.isDatasetMenuEnabled() && LicenseFeatures.INSTANCE.isEssentialPlus()) {
			// The lambda reads the previewText field rather than a copy, so it shows whatever
			// setPreviewText last stored at the time the menu is filled.
			toolBar.addMenuItem("Dataset", null, null, menu -> {
				if(Dtils.isNotBlank(previewText)) {
					menu.addLabel("Current Dataset: " + previewText);
					menu.addSeparator();
				}
				
				handler.fillDatasetMenu(soql, menu);
			});
			
			toolBar.addSeparator();
		}
		
		
		if(config.isExecuteInEnabled() && LicenseFeatures.INSTANCE.isEssentialPlus()) {
			toolBar.addMenuItem("In", 
					"icons2/Execute.png;icons2/Execute_dark.png", 
					null, 
					menu -> {
						// Connections are read from ConnectionService each time the menu is
						// filled, giving one entry per connection that reruns the results through
						// handler.runInConnection.
						ConnectionService.INSTANCE.getConnections().forEach(conn -> {
							menu.addItem(conn.getName(), () -> {
								handler.runInConnection(conn);
							});
						});
					});
			
			toolBar.addSeparator();
		}

		// The reload item is always present; refreshActionsState enables it only while the handler
		// reports the query ready.
		reloadItem = toolBar.addRefreshAction(handler::refresh);
		
		if(LicenseFeatures.INSTANCE.isEssentialPlus()) {
			// A click toggles auto-refresh, and the dropdown is filled by ConnectionActions with
			// this toolbar as its target. Below Essential Plus the item is never created and
			// autoReloadItem stays null.
			autoReloadItem = toolBar.addMenuItem(null, 
					"icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png", 
					() -> {
						toggleAutoRefresh();
					},
					menu -> {
						ConnectionActions.fillAutoRefreshMenu(this, menu);
					});
		}
		
		// The batch item is created for every tier; only the size of its dropdown depends on the
		// license.
		buildBatchMenu(handler);
		
		if(LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			toolBar.addSeparator();
			
			toolBar.addFilterBox(selected -> handler.filterFields(selected, false));
			
			toolBar.addSearchBox(selected -> handler.filterRecords(selected, false));
			
			// Each check item stores its flag, updates the filter item's highlight and then asks
			// the handler to reapply hidden fields; the package-private getters at the end of the
			// class expose these flags.
			hideFieldsItem = toolBar.addFilterMenuItem(menu -> {
				
				menu.addPreferenceCheckItem("Hide Null Fields", hideNullFieldsPref, checked -> {
					this.hideNullFields = checked;
					updateHideFieldsState();
					handler.applyHiddenFields();
				});
				
				menu.addPreferenceCheckItem("Hide System Fields", hideSystemFieldsPref, checked -> {
					this.hideSystemFields = checked;		
					updateHideFieldsState();
					handler.applyHiddenFields();
				});
				
				menu.addPreferenceCheckItem("Hide Formula Fields", hideFormulaFieldsPref, checked -> {
					this.hideFormulaFields = checked;
					updateHideFieldsState();
					handler.applyHiddenFields();
				});
				
				menu.addPreferenceCheckItem("Hide Boolean false Fields", hideBooleanFalseFieldsPref, checked -> {
					this.hideBooleanFalseFields = checked;
					updateHideFieldsState();
					handler.applyHiddenFields();
				});
				
			});
			
			// Flags are loaded after the menu is registered, and the highlight is set at once, so
			// the filter item already shows active when any saved flag is true.
			this.hideNullFields = Preferences.getBoolean(hideNullFieldsPref);
			this.hideSystemFields = Preferences.getBoolean(hideSystemFieldsPref);
			this.hideFormulaFields= Preferences.getBoolean(hideFormulaFieldsPref);
			this.hideBooleanFalseFields = Preferences.getBoolean(hideBooleanFalseFieldsPref);
			updateHideFieldsState();
			
			gridToggleItem = toolBar.addImageOnlyItem("icons2/editorOutput.png;icons2/editorOutput_dark.png",
					"Toggles the grid view",
					handler::toggleViewMode);
			
			syncPanelsItem = toolBar.addCheckboxItem("icons2/syncPanels.png;icons2/syncPanels_dark.png", 
					null, 
					"If checked, highlights the differences in the fields in a row", 
					false, 
					null, 
					handler::setHighlightDifferences);
			
			// childRecordsItem exists only in this tier branch, which is why
			// setChildRecordsSelected ignores calls while it is null.
			childRecordsItem = UiUtils.addToggleItem(toolBar, 
					null, 
					"Shows or Hides the child records widget at the bottom of the grid",
					"icons2/subtypes.png;icons2/subtypes_dark.png", 
					false, 
					handler::setRelatedVisible);
		}
		
		toolBar.addSeparator();
		
		// Delete and save exist only outside the free tier; refreshActionsState enables both only
		// while the handler reports no errors.
		if(!LicenseFeatures.INSTANCE.isFree()) {
			toolBar.addSeparator();
			deleteItem = toolBar.addTextItem("icons2/cancel.png;icons2/cancel_dark.png", null, "Delete mark selected records", handler::deleteSelectedRecords);
			saveItem = toolBar.addSaveItem(handler::saveChanges);
		}
		
		toolBar.addSeparator();

		toolBar.build();
	}

	/**
	 * The filter item is highlighted when at least one of the four flags is true; for example,
	 * only hideSystemFields true still highlights it.
	 */
	private void updateHideFieldsState() {
		toolBar.setHighlighted(hideFieldsItem, hideBooleanFalseFields || hideFormulaFields || hideNullFields || hideSystemFields);
	}


	/**
	 * A plain click fetches one batch. The dropdown stays empty when the handler has no more
	 * records, and each license check that fails ends the list. A tier therefore sees 1; then 2 to
	 * 4; then 5 and 10; then 15 to 1000 and All, up to its first failed check.
	 */
	private void buildBatchMenu(SoqlResultController handler) {
		batchItem = toolBar.addMenuItem(null, 
				"icons2/arrow_right.png;icons2/arrow_right_dark.png", 
				() -> {handler.fetchMoreBatches(1);}, 
				menu -> {
					if(!handler.hasMoreRecords()) {
						return;
					}
					
					menu.add(UiUtils.createAction("1 Batch", () -> {handler.fetchMoreBatches(1);}));
					
					if(!LicenseFeatures.INSTANCE.isEssentialPlus()) {
						return;
					}
					
					menu.add(UiUtils.createAction("2 Batches", () -> {handler.fetchMoreBatches(2);}));
					menu.add(UiUtils.createAction("3 Batches", () -> {handler.fetchMoreBatches(3);}));
					menu.add(UiUtils.createAction("4 Batches", () -> {handler.fetchMoreBatches(4);}));
					
					if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
						return;
					}
					
					menu.add(UiUtils.createAction("5 Batches", () -> {handler.fetchMoreBatches(5);}));
					menu.add(UiUtils.createAction("10 Batches", () -> {handler.fetchMoreBatches(10);}));
					
					if(!LicenseFeatures.INSTANCE.isEnterprise()) {
						return;
					}
					
					menu.add(UiUtils.createAction("15 Batches", () -> {handler.fetchMoreBatches(15);}));
					menu.add(UiUtils.createAction("25 Batches", () -> {handler.fetchMoreBatches(25);}));
					menu.add(UiUtils.createAction("50 Batches", () -> {handler.fetchMoreBatches(50);}));
					menu.add(UiUtils.createAction("100 Batches", () -> {handler.fetchMoreBatches(100);}));
					menu.add(UiUtils.createAction("500 Batches", () -> {handler.fetchMoreBatches(500);}));
					menu.add(UiUtils.createAction("1000 Batches", () -> {handler.fetchMoreBatches(1000);}));
					menu.add(new Separator());
					// All passes Integer.MAX_VALUE as the batch count.
					menu.add(UiUtils.createAction("All Batches", () -> {handler.fetchMoreBatches(Integer.MAX_VALUE);}));					
				});		
	}
	
	
	/**
	 * Swaps the icon to the stop image and shows the interval in the item's text. Any earlier job
	 * is cancelled before a new one is scheduled, because the flag stays true and only the cancel
	 * check would end the old loop.
	 */
	public void startAutoRefresh(int seconds) {
		this.refreshSeconds = seconds;
		this.autoRefreshing = true;
		autoReloadItem.setImage(UIResources.getImage("icons2/stopRefresh.png;icons2/stopRefresh_dark.png"));
		autoReloadItem.setText(refreshSeconds+"");
		
		if(refreshJob != null) {
			refreshJob.cancel();
		}
		
		refreshJob = UiUtils.scheduleJob("Soql Datagrid Auto Refresher...", true, monitor -> {
			long now = System.currentTimeMillis();
			// The countdown is an AtomicInteger because the job thread changes it while lambdas
			// queued to the UI thread read it; now is reassigned and is never captured by a
			// lambda.
			AtomicInteger counter = new AtomicInteger(seconds);
			
			// ticks once a second, updating the countdown and reloading when the interval has elapsed
			while(true) {				
				Dtils.sleepSecs(1);
				
				// stopAutoRefresh only clears this flag, so the loop ends at its next tick, up to
				// a second later.
				if(!autoRefreshing) {
					break;
				}
				
				if(monitor.isCanceled()) {
					break;
				}
				
				// The countdown text is updated on the UI thread; with 30 seconds the first tick
				// shows 29.
				UiUtils.asyncExec(() -> {					
					autoReloadItem.setText(counter.decrementAndGet() + "");
				});
				
				// While the handler is busy, no reload is issued, but the countdown keeps going
				// down each tick.
				if(handler.isBusy()) {
					continue;
				}
				
				// Elapsed time is in whole seconds and compared with the refreshSeconds field, not
				// the seconds argument. With a 30-second interval, 29999 ms gives 29 and the loop
				// waits another tick.
				if((System.currentTimeMillis() - now)/1000 < refreshSeconds) {
					continue;
				}
				
				// The baseline and countdown are reset before the refresh is queued, so the next
				// interval starts from this tick.
				now = System.currentTimeMillis();
				counter.set(refreshSeconds);
				UiUtils.asyncExec(() -> {					
					handler.refresh();
				});				
			}
			
			// Clears the countdown text on the UI thread once the loop has ended by flag or
			// cancellation.
			UiUtils.asyncExec(() -> {			
				autoReloadItem.setText("");
			});
		});		
	}
	
	/**
	 * Restarting after a stop reuses the last interval passed to startAutoRefresh.
	 */
	private void toggleAutoRefresh() {
		if(autoRefreshing) {
			stopAutoRefresh();
		} else {
			startAutoRefresh(refreshSeconds);
		}
	}
	
	/**
	 * Does not cancel refreshJob; the running loop sees the cleared flag and exits by itself.
	 */
	public void stopAutoRefresh() {
		autoReloadItem.setImage(UIResources.getImage("icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png"));
		autoReloadItem.setText("");
		autoRefreshing = false;
	}
	
	
	/**
	 * Only the field changes. Items registered in the constructor captured the constructor's
	 * handler parameter and keep calling it, while the auto-refresh loop and refreshActionsState
	 * read this field.
	 */
	public SoqlResultToolbar setHandler(SoqlResultController handler) {
		this.handler = handler;
		return this;
	}

	/**
	 * No-op for this host.
	 */
	@Override
	public void setDatagridTooltip(String tooltip) {
		
	}

	@Override
	public void setStatusError(String error) {
		toolBar.setErrorStatus(error);
	}


	@Override
	public void setStatus(String status) {
		// Status updates are dropped once the toolbar is disposed.
		if(UiUtils.isDisposed(toolBar)) {
			return;
		}
		
		toolBar.setStatusText(status);
	}


	/**
	 * The null checks cover items created only for some license tiers or configs. The batch item
	 * needs both no load in progress and more records to fetch.
	 */
	@Override
	public void refreshActionsState() {
		batchItem.setEnabled(!handler.isLoading() && handler.hasMoreRecords());
		reloadItem.setEnabled(handler.isQueryReady());
		
		if(autoReloadItem !=null) {
			autoReloadItem.setEnabled(handler.isQueryReady());
		}
		
		if(deleteItem != null) {
			deleteItem.setEnabled(handler.isErrorFree());
		}
		
		if(saveItem != null) {
			saveItem.setEnabled(handler.isErrorFree());
		}
		
		if(gridToggleItem != null) {
			gridToggleItem.setEnabled(handler.hasGrid());
		}
	}


	/**
	 * No-op for this host.
	 */
	@Override
	public void setDirty(boolean dirty) {
		
	}
	
	/**
	 * Cancels the auto-refresh job before disposal so its loop exits at the next cancel check.
	 */
	public void dispose() {		
		if(refreshJob != null) {
			refreshJob.cancel();
		}
		super.dispose();
	}

	public boolean isAutoRefreshing() {
		return autoRefreshing;
	}

	public int getRefreshSeconds() {
		return refreshSeconds;
	}
	
	public void setPreviewText(String previewText) {
		this.previewText = previewText;
	}

	/**
	 * Package-private readers of the hide-field flags set from preferences and from the filter
	 * menu.
	 */
	boolean isHideNullFields() {
		return hideNullFields;
	}

	boolean isHideSystemFields() {
		return hideSystemFields;
	}

	boolean isHideBooleanFalseFields() {
		return hideBooleanFalseFields;
	}

	boolean isHideFormulaFields() {
		return hideFormulaFields;
	}
	
	void setChildRecordsSelected(boolean selected) {
		if(childRecordsItem != null) {
			this.childRecordsItem.setSelection(selected);
		}
	}
}

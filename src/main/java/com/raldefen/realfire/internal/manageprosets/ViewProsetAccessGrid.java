/*
 * Panel showing access rows for a list of prosets, limited to the given resource types and fetched
 * through ProsetAccessLoader. The constructor builds only the toolbar; the table is created on the
 * UI thread after the first successful fetch, so code that touches it must allow for null. Fetches
 * start from init, which acts only once, from the toolbar refresh, and from setResourceTypes
 * whenever a non-blank list replaces the types.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.manageprosets.model.ProsetAccess;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewProsetAccessGrid extends SubscribedPanel implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.manageprosets.ViewProsetAccessGrid");

	private List<Proset> profiles;
	private List<ProsetResourceType> resourceTypes;
	private Toolbar toolbar;
	private DataTableWidget<ProsetAccess> table;
	private SalesforceConnection connection;
	private Refresher taskRunner = new Refresher();
	/**
	 * Set by init after its first fetch request, so later init calls do nothing.
	 */
	private boolean loaded;

	public ViewProsetAccessGrid(
			Composite parent, SalesforceConnection connection,
			List<Proset> profiles, List<ProsetResourceType> resourceTypes
	) {
		super(parent);
		this.connection = connection;
		this.profiles = profiles;
		this.resourceTypes = resourceTypes;
		createToolbar();
	}

	private void createToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(this::fetchAccess);
		toolbar.addFilterBox(s -> {
			// Text can be typed into the filter before any fetch has succeeded, when no table
			// exists yet.
			if (table != null) {
				table.applyFilter(s);
			}
		});
		toolbar.build();
	}

	private void fetchAccess() {
		taskRunner.run(this, "Fetching Access...", monitor -> {
			try {
				List<ProsetAccess> access = ProsetAccessLoader.instance.getAccessForTypes(connection, profiles, resourceTypes, monitor);
				Utils.runInUiThread(() -> {
					// Created lazily on the first successful fetch; later fetches reuse it and
					// replace its items.
					if (table == null) {
						createTable();
					}
					table.setItems(access);
				});
			} catch (Exception e) {
				logger.error("Error getting access info", e);
				Utils.runInUiThread(() -> toolbar.showError(e.getMessage()));
			}
		});
	}

	private void createTable() {
		DataTableBuilder<ProsetAccess> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setCheckable(false);
		builder.setStatusConsumer(s -> toolbar.setStatus(s));
		builder.setRecordsLabel("Resources");
		builder.addColumn("Name", ColumnType.text, 200, p -> p.name);
		builder.addColumn("Type", ColumnType.text, 75, p -> p.type);
		builder.addColumn("Resource Type", ColumnType.text, 125, p -> p.resourceType);
		builder.addColumn("Resource Name", ColumnType.text, 250, p -> p.resourceName);
		builder.addColumn("Parent", ColumnType.text, 200, p -> p.parent);
		builder.addColumn("Access", ColumnType.text, 500, p -> p.access);
		table  = new DataTableWidget<>(this, builder);
	}

	@Override
	public void init() {
		if (!loaded) {
			fetchAccess();
			loaded =true;
		}
	}

	public void setResourceTypes(List<ProsetResourceType> allTypes) {
		// A blank list is ignored, and the current types stay without a refetch. Otherwise the new
		// types replace the old ones and a fetch starts at once, even if init has not yet run.
		if (Dtils.isBlank(allTypes)) {
			return;
		}
		this.resourceTypes = allTypes;
		fetchAccess();
	}
}

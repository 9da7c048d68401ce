/*
 * Lists the file names of saved test data profiles in a multi-select list below a toolbar. The
 * toolbar's refresh action rereads the folder, and its status label shows the count. Only files
 * named testdata-profile-*.json in the workspace's test data profiles folder are listed, sorted by
 * name.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The saved test data profiles, read from the workspace's test data profiles folder.
 */
public class FakersWidget extends SubscribedComposite {
	private List profiles;
	private Toolbar toolbar;

	public FakersWidget(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(Utils.createGridLayout(1, 3, 5));
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(this::refresh);
		toolbar.addSeparator();
		toolbar.addStatusLabel();
		profiles = new List(this, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		profiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		refresh();
	}

	private void refresh() {
		File[] files = new File(WorkspaceManager.instance.getTestDataProfilesDir())
				.listFiles((dir, name) -> name.startsWith("testdata-profile-") && name.endsWith(".json"));
		// The list is emptied before it is refilled, so a refresh never duplicates names; if the
		// folder is missing it stays empty and the status reads "0 Test Data Profiles".
		profiles.removeAll();
		if (files != null)
			Arrays.stream(files).map(File::getName).sorted().forEach(profiles::add);
		toolbar.setStatus(profiles.getItemCount() + " Test Data Profiles");
	}
}

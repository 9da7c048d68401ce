/*
 * Tells the user that a newer version is available and offers to download it. The title and
 * message show the latest and current versions, and the wording of the message follows which
 * download URL the response carries. Release notes appear in an embedded Browser when a notes URL
 * exists, otherwise as text in a CodeEditor. Download Update either schedules RealfireUpdateJob or
 * opens a download page; the package-private fields let the More Info, auto-download and Remind Me
 * Later listeners reach the response and the check box, and close the dialog.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class NewVersionDialog extends BaseDialog2 {

	final CheckVersionResponse response;

	private CodeEditor releaseNotesViewer;

	Button autoDownloadButton;

	public NewVersionDialog(Shell parent, CheckVersionResponse response) {
		super(parent, "NewVersionDialog", true);
		this.response = response;
		this.setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("A new version " + response.getLatestVersion() + " of Raldefen Realfire App is availabe!");
		String message = "Raldefen Realfire " + response.getLatestVersion() + " is now available (you have "
				+ AppInfo.VERSION_STRING + ").";

		// Wording priority: an update URL asks to download and install, else a manual download URL
		// points to the link, else the website; for example, a blank update URL with a manual URL
		// present gives the second text.
		if (Dtils.isNotBlank(response.getUpdateDownloadUrl())) {
			setMessage(message + " Would you like to download and install it now?");
		} else if (Dtils.isNotBlank(response.getManualDownloadUrl())) {
			setMessage(message + " Please download from given url below.");
		} else {
			setMessage(message + " Please visit website for more info");
		}

		setTitleImage(null);

		Composite parentContainer = (Composite) super.createDialogArea(parent);
		SubscribedComposite container = new SubscribedComposite(parentContainer);

		new Label(container, SWT.NONE).setText("Release Notes");

		if (Dtils.isNotBlank(response.getMoreInfoUrl())) {
			Link link = new Link(container, SWT.NONE);
			link.addSelectionListener(new MoreInfoListener(this));

			link.setText("<a>More Info</a>");
		}

		new Label(container, SWT.NONE);

		SubscribedPanel releaseNotesDetail = new SubscribedPanel(container, SWT.BORDER);

		// Kept in a field so AutoDownloadListener can read its selection.
		autoDownloadButton = new Button(container, SWT.CHECK);
		autoDownloadButton.addSelectionListener(new AutoDownloadListener(this));

		autoDownloadButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		autoDownloadButton.setText("Automatically download the updates in the future");
		// Starts from the saved preference, so the box opens showing the last choice.
		autoDownloadButton.setSelection(Preferences.isAutoDownloadUpdates());

		if (Dtils.isNotBlank(response.getReleaseNotesUrl())) {
			Browser browser = new Browser(releaseNotesDetail, SWT.BORDER);
			browser.setLayoutData(Utils.createFillLayoutData());
			browser.setUrl(response.getReleaseNotesUrl());
		} else {
			releaseNotesViewer = new CodeEditor(releaseNotesDetail, false, true, false);

			// A blank notes string shows the placeholder text instead.
			releaseNotesViewer
					.setText(Dtils.isBlank(response.getReleaseNotes()) ? "<No Release Notes>" : response.getReleaseNotes());
		}

		return parentContainer;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Download Update", true);
		createButton(parent, 999, "Remind Me Later", false)
				.addSelectionListener(new RemindLaterListener(this));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 600);
	}

	@Override
	protected void okPressed() {
		// Without write access to the workspace the self-update is not attempted, so the user is
		// warned and sent to the download page.
		if (!Utils.canWriteWorkspace()) {
			Utils.showWarningDialog("Cannot Self Update",
					"Due to the way Realfire is installed in your machine, it doesn't have the permission to self-update. Please visit the website to get latest update and install per Realfire docs so self-update will work as expected.");
			openDownloadPage();
		} else {
			// Writable, but with no update URL only the manual download page is possible.
			if (Dtils.isBlank(response.getUpdateDownloadUrl())) {
				openDownloadPage();
			} else {
				Utils.scheduleJob(new RealfireUpdateJob(response));
			}
		}

		// Closes the dialog in every branch; a scheduled job continues in the background.
		super.okPressed();
	}

	private void openDownloadPage() {
		// Prefers the manual download URL and uses the server URL when that is null.
		Utils.openUrl(Dtils.firstNotNull(response.getManualDownloadUrl(), UrlConstants.INSTANCE.getServerUrl()));
	}
}

/*
 * Dialog that collects a job role, a 1–5 rating, a title and a message, and submits them as a
 * review. okPressed validates the rating and title, fills a ReviewRequest from the form plus the
 * user's details from license settings or the stored license, closes the dialog and posts the
 * request in a background job. The outcome is reported back on the UI thread as a status message
 * or an error dialog.
 */
package com.raldefen.realfire.internal.review;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.support.ReviewRequest;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.settings.LicenseSettings;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReviewDialog extends BaseDialog2 {

	private Text titleText;
	private TextViewerWidget messageText;
	private Button rating5Button;
	private Button rating4Button;
	private Button rating3Button;
	private Button rating2Button;
	private Button rating1Button;
	private Text jobRoleText;

	public ReviewDialog(Shell parentShell) {
		super(parentShell, ReviewDialog.class.getCanonicalName(), true);
	}

	/**
	 * Fixed initial size in pixels: 800 wide by 600 high.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("Review Realfire");

		Composite composite = (Composite) super.createDialogArea(parent);
		Composite infoComposite = new Composite(composite, SWT.NONE);
		// Two columns: right-aligned labels on the left and fill-width inputs on the right; the
		// intro text spans both cells.
		infoComposite.setLayout(new GridLayout(2, false));
		infoComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label msgLabel = new Label(infoComposite, SWT.WRAP);
		msgLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		msgLabel.setText("We appreciate you taking time to review. Review will be posted to "
				+ "Realfire website under your name. (Email will not be published).\n\n"
				+ "You can post multiple reviews and latest review will be published.");

		// These two empty labels fill both cells of one grid row, giving a blank row between the
		// intro text and the fields.
		new Label(infoComposite, SWT.NONE);

		// Empty row
		new Label(infoComposite, SWT.NONE);
		Label jobRoleLabel = new Label(infoComposite, SWT.NONE);
		jobRoleLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		jobRoleLabel.setText("Job Role");
		jobRoleText = new Text(infoComposite, SWT.BORDER);
		jobRoleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		jobRoleText.setMessage("Your Job role where you use the Realfire");

		Label lblRating = new Label(infoComposite, SWT.NONE);
		lblRating.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		lblRating.setText("Rating");

		// The five radio buttons share this composite, so SWT allows only one selected at a time;
		// none is selected at first.
		Composite buttonComp = new Composite(infoComposite, SWT.NONE);
		buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_buttonComp = new GridLayout(5, false);
		gl_buttonComp.marginHeight = 0;
		gl_buttonComp.marginWidth = 0;
		buttonComp.setLayout(gl_buttonComp);

		rating1Button = new Button(buttonComp, SWT.RADIO);
		rating1Button.setText("1");

		rating2Button = new Button(buttonComp, SWT.RADIO);
		rating2Button.setText("2");

		rating3Button = new Button(buttonComp, SWT.RADIO);
		rating3Button.setText("3");

		rating4Button = new Button(buttonComp, SWT.RADIO);
		rating4Button.setText("4");

		rating5Button = new Button(buttonComp, SWT.RADIO);
		rating5Button.setText("5");

		Label lblTitle = new Label(infoComposite, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title");

		titleText = new Text(infoComposite, SWT.BORDER);
		titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleText.setMessage("Review title");

		Label lblMessage = new Label(infoComposite, SWT.NONE);
		// Top alignment keeps the label level with the first line of the multi-line message area.
		lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblMessage.setText("Message");

		messageText = new TextViewerWidget(infoComposite);
		
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The rating check runs first and, unlike the title check, does not move focus; returning
		// keeps the dialog open with the error shown.
		if(getSelectedRating() == null ) {
			setErrorMessage("Plese select rating");
			return;
		}
		
		if(Dtils.isBlank(titleText.getText())) {
			setErrorMessage("Please enter title");
			titleText.setFocus();
			return;
		}
		
		ReviewRequest req = new ReviewRequest();
		req.setProduct("Realfire");
		req.setVersion(AppInfo.VERSION_STRING);
		req.setEdition(LicenseService.INSTANCE.getAppName());
		// Each name and email field prefers the value in license settings and falls back to the
		// contact on the stored license; the company comes only from the license.
		req.setEmail(Dtils.firstNotBlank(LicenseSettings.instance.getEmail(), LicenseService.INSTANCE.loadLicense().getContact().email));
		req.setFirstName(Dtils.firstNotBlank(LicenseSettings.instance.getFirstName(), LicenseService.INSTANCE.loadLicense().getContact().firstName));
		req.setLastName(Dtils.firstNotBlank(LicenseSettings.instance.getLastName(), LicenseService.INSTANCE.loadLicense().getContact().lastName));
		req.setInstallationId(LicenseService.INSTANCE.getInstallationId());
		// Message and job role are optional and, like the title, pass through nullIfEmpty.
		req.setMessage(Dtils.nullIfEmpty(messageText.getText()));
		req.setTitle(Dtils.nullIfEmpty(titleText.getText()));
		req.setRating(getSelectedRating());
		req.setJobRole(Dtils.nullIfEmpty(jobRoleText.getText()));
		req.setCompany(LicenseService.INSTANCE.loadLicense().getContact().company);

		// super.okPressed closes the dialog, so every widget read happens above and the request is
		// complete before the controls go away.
		super.okPressed();

		// The post runs off the UI thread after the dialog has closed; success and failure both
		// switch back to the UI thread to notify the user.
		Utils.createJob("Creating Review Request...", monitor -> {
			try {
				RestClient.instance.postAndParse(UrlConstants.INSTANCE.getReviewUrl(), req, null);
				
				Utils.runInUiThread(() -> {
					Utils.showInfoStatus("Your review has been submitted. Thank you.");
				});
				
			} catch(Exception ex) {
				ex.printStackTrace();
				Utils.runInUiThread(() -> {
					Utils.showError("Error submitting Review", ex.getMessage());
				});
			}
		});
	}

	/**
	 * Checks the buttons from 1 to 5 and returns the first selected value as a Double, or null
	 * when none is selected, which okPressed treats as a missing rating.
	 */
	private Double getSelectedRating() {
		if(rating1Button.getSelection()) {
			return 1.0;
		} else if(rating2Button.getSelection()) {
			return 2.0;
		} else if(rating3Button.getSelection()) {
			return 3.0;
		} else if(rating4Button.getSelection()) {
			return 4.0;
		} else if(rating5Button.getSelection()) {
			return 5.0;
		} 

		return null;
	}
}

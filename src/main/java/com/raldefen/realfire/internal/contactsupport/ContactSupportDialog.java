/*
 * Collects a support request from the user in a modal dialog and posts it to the support endpoint
 * in the background. The form is prefilled from saved settings or the license contact, and
 * okPressed validates it and reads every widget value before the dialog closes. A progress task
 * then fills in installation, license, environment and version data, plus optional logs, a
 * screenshot and a workspace file tree, each gzipped and Base64-encoded. It saves the contact
 * fields back to settings, posts the request, and reports success or failure on the UI thread.
 */
package com.raldefen.realfire.internal.contactsupport;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.support.SupportRequest;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.PluginInfo;
import com.raldefen.realfire.internal.license.LicenseInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.LicenseSettings;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.io.Files;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSupportDialog extends BaseDialog2 {

	/**
	 * The logger name is a fixed string that matches the class name rather than being taken from
	 * the class literal.
	 */
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.contactsupport.ContactSupportDialog");
	private Text firstNameText;
	private Text lastNameText;
	private Text subjectText;
	private CodeEditor messageText;
	private Button includeErrorLogsButton;
	private Text emailText;
	private Button includeWorkspaceFilesButton;
	private Button includeScreenshotButton;

	public ContactSupportDialog(Shell shell) {
		super(shell, "ContactSupportDialog", true);
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Please enter the details and click submit. Or you can also email us at support@vendor.example");
		setTitle("Contact Support");
		
		// The loaded license supplies fallback contact values when the saved settings hold none
		// for a field.
		LicenseInfo licenseInfo = LicenseService.INSTANCE.loadLicense();

		final Composite contents = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(contents, SWT.NONE);
		// Four columns let first and last name share one row as label/text pairs, while the email,
		// subject and message fields span the last three columns.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label firstNameLabel = new Label(container, SWT.NONE);
		firstNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		firstNameLabel.setText("First Name");

		firstNameText = new Text(container, SWT.BORDER);
		firstNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Dtils.firstNotNull prefers the saved settings value and falls back to the license
		// contact's value.
		UiUtils.setText(firstNameText, Dtils.firstNotNull(LicenseSettings.instance.getFirstName(), licenseInfo.getContact().firstName));

		Label lastNameLabel = new Label(container, SWT.NONE);
		lastNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lastNameLabel.setText("Last Name");

		lastNameText = new Text(container, SWT.BORDER);
		lastNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		UiUtils.setText(lastNameText, Dtils.firstNotNull(LicenseSettings.instance.getLastName(), licenseInfo.getContact().lastName));

		Label emailLabel = new Label(container, SWT.NONE);
		emailLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		emailLabel.setText("Email");

		emailText = new Text(container, SWT.BORDER);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		UiUtils.setText(emailText, Dtils.firstNotNull(LicenseSettings.instance.getEmail(), licenseInfo.getContact().email));

		Label subjectLabel = new Label(container, SWT.NONE);
		subjectLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		subjectLabel.setText("Subject");

		subjectText = new Text(container, SWT.BORDER);
		subjectText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Label messageLabel = new Label(container, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		messageLabel.setText("Message");

		messageText = new CodeEditor(container, false, false, false);
		// This is the only cell that grabs vertical space, so extra dialog height goes to the
		// message editor.
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		messageText.setFont(null);

		// The empty label fills the first column so the checkbox row lines up under the input
		// fields.
		new Label(container, SWT.NONE);

		Composite rowContainer = new Composite(container, SWT.NONE);
		rowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		rowContainer.setLayout(layout);

		includeErrorLogsButton = new Button(rowContainer, SWT.CHECK);
		// Spanning 3 of the 5 columns leaves the other two checkboxes one cell each.
		includeErrorLogsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		includeErrorLogsButton.setSelection(true);
		includeErrorLogsButton.setText("Include Error Logs");

		includeScreenshotButton = new Button(rowContainer, SWT.CHECK);
		includeScreenshotButton.setText("Include Screenshot");
		includeScreenshotButton.setSelection(true);

		includeWorkspaceFilesButton = new Button(rowContainer, SWT.CHECK);
		includeWorkspaceFilesButton.setText("Include Workspace Files List");
		includeWorkspaceFilesButton.setSelection(true);

		// With a prefilled name the user goes straight to the subject; otherwise typing starts at
		// the empty first name.
		if (Dtils.isBlank(firstNameText.getText())) {
			firstNameText.setFocus();
		} else {
			subjectText.setFocus();
		}

		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Submit takes the place of the OK button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setText("Submit");
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// If validation fails the dialog stays open; the first missing field has focus and its
		// error message is shown.
		if (!validateFields()) {
			return;
		}
		
		SupportRequest request=new SupportRequest();
		request.setSubject(subjectText.getText());
		request.setBody(messageText.getText2());
		request.setEmail(emailText.getText());
		request.setFirstName(firstNameText.getText());
		request.setLastName(lastNameText.getText());
		
		// The checkbox states and text values are read before super.okPressed(), because closing a
		// JFace dialog disposes its widgets and they can no longer be read from the background
		// task.
		boolean includeErrorLogs = includeErrorLogsButton.getSelection();
		boolean includeScreenshot = includeScreenshotButton.getSelection();
		boolean includeWorkspaceFiles = includeWorkspaceFilesButton.getSelection();
		
		super.okPressed();
		
		UiUtils.runWithProgress("Creating Support Request...",monitor -> {
			try {
				// Pauses 500 ms inside the progress task before gathering details.
				Dtils.sleepMs(500);
				
				fillRequestDetails(request, includeErrorLogs, includeScreenshot, includeWorkspaceFiles);
				
				// The contact fields are saved before the post, so the next dialog is prefilled
				// even if the post fails.
				LicenseSettings.instance.setEmail(request.getEmail());
				LicenseSettings.instance.setFirstName(request.getFirstName());
				LicenseSettings.instance.setLastName(request.getLastName());

				RestClient.instance.postObjectAs(UrlConstants.INSTANCE.getSupportRequestUrl(), request, null);
				
				UiUtils.runOnUiThread(() -> {
					UiUtils.showInfo("Support Ticket Created", "Support request has been created. You will receive an update at "+request.getEmail());
				});
				
			} catch (Exception e) {
				// Any failure, including a failed post, is shown in an error dialog with the
				// exception message, and the dialog is not reopened.
				e.printStackTrace();
				UiUtils.runOnUiThread(() -> {
					UiUtils.showError("Error Creating Support Request", e.getMessage());
				});
			}
		});
		
	}

	/**
	 * Checks the fields in form order and stops at the first blank one, so only one error message
	 * and focus change happen per attempt.
	 */
	private boolean validateFields() {
		if (!validateText(firstNameText, "Please enter First Name")) return false;
		if (!validateText(lastNameText, "Please enter Last Name")) return false;
		if (!validateText(emailText, "Please enter Email")) return false;
		if (!validateText(subjectText, "Please enter Subject")) return false;
		if (!validateMessage(messageText, "Please enter Message")) return false;
		return true;
	}

	/**
	 * Treats whitespace-only input as blank, as judged by Dtils.isBlank.
	 */
	public boolean validateText(Text control, String message) {
		String text = control.getText();
		if (Dtils.isBlank(text)) {
			control.setFocus();
			setErrorMessage(message);
			return false;
		}

		return true;
	}

	/**
	 * Same check as validateText, but reads the editor content through getText2.
	 */
	public boolean validateMessage(CodeEditor control, String message) {
		String text = control.getText2();
		if (Dtils.isBlank(text)) {
			control.setFocus();
			setErrorMessage(message);
			return false;
		}

		return true;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 450);
	}
	
	/**
	 * Always sets the identity and environment fields. The optional parts depend on flags captured
	 * from the checkboxes before the dialog closed. A failure while building the workspace tree is
	 * logged and its stack trace is stored on the request, so the request is still sent.
	 */
	private SupportRequest fillRequestDetails(SupportRequest request, boolean includeErrorLogs, boolean includeScreenshot, boolean includeWorkspaceFiles) {
		request.setInstallationId(LicenseService.INSTANCE.getInstallationId());
		request.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());
		request.setEnvironment(RuntimeInfo.INSTANCE.toString());
		request.setVersion(AppInfo.VERSION_STRING+" "+PluginInfo.versionLabel);
		
		if (includeErrorLogs) {
			// Each log is read from the log directory by its relative path and compressed; on a
			// read or compression failure that field is left null.
			request.setEclipseLog(compressLogFile(WorkspaceManager.instance.getMetadataLogRelativePath()));
			request.setRealfireLog(compressLogFile(WorkspaceManager.instance.getLogFileRelativePath()));
		}
		
		if (includeWorkspaceFiles) {
			try {
				request.setWorkspaceFilesTree(compressText(UiUtils.getWorkspaceFilesTree()));
			} catch (Exception e) {
				log.error("Exception while getting the workspace files tree "+e.toString(), e);
				request.setRealforceLog(Throwables.getStackTraceAsString(e));
			}
		}
		
		if (includeScreenshot) {
			try {
				// The screenshot is taken through runOnUiThread, since this method runs inside the
				// progress task.
				UiUtils.runOnUiThread(() -> {
					request.setScreenshot(compressBytes(UiUtils.getScreenshot()));
				});
			} catch (Exception e) {
				log.error("Exception while getting the workspace files tree "+e.toString(), e);
			}
		}
		
		return request;
	}

	/**
	 * Data flows from gzipOut into b64 and then into baos, so the bytes are gzipped first and then
	 * Base64-encoded. The result is ASCII text and can be decoded as UTF-8 without loss. Returns
	 * null if anything throws.
	 */
	private String compressLogFile(String fileName) {
		try {
			File logFile=new File(UiUtils.getLogDirectory(),fileName);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream b64 = new Base64OutputStream(baos);
			GZIPOutputStream gzipOut = new GZIPOutputStream(b64);
						
			String content=readLogContent(logFile);
			
			gzipOut.write(content.getBytes("UTF-8"));
			// Closing the gzip stream writes its trailer and closes b64 beneath it; b64 must be
			// flushed before baos is read, or the last Base64 group is lost.
			gzipOut.close();
			b64.close();
			
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			UiUtils.logException(e);
		}
		
		return null;
	}
	
	private String compressText(String text) {
		return compressBytes(text.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Uses the same gzip-then-Base64 pipeline as compressLogFile, for data already in memory;
	 * returns null on failure.
	 */
	private String compressBytes(byte[] bytes) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream b64 = new Base64OutputStream(baos);
			GZIPOutputStream gzipOut = new GZIPOutputStream(b64);
	        
			gzipOut.write(bytes);
			
			gzipOut.close();
			b64.close();
			
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			UiUtils.logException(e);
		}
		return null;
	}

	// Keeps only the last 2 MB of the log
	private String readLogContent(File logFile) throws IOException {
		// A missing file produces a short explanatory text instead of an exception, so the request
		// still carries a message in place of the log.
		if (!logFile.exists()) {
			return "Log file "+logFile+" doesn't exists";
		}
		
		String content=Files.toString(logFile, StandardCharsets.UTF_8);
		// The limit counts characters, not bytes. For example, a 3,000,000-character log keeps the
		// characters from index 902,848 onward, which is the final 2,097,152.
		if (content.length() > 2*1024*1024) {
			return content.substring(content.length()-2*1024*1024);
		}
		return content;
	}

}

/*
 * Add/edit form for a ConnectionConfig with a name, a choice between OAuth and credentials,
 * username, password, org type, confirmation and read-only check boxes, API version, colour, daily
 * API usage limit and sort order. editConnection stores the config and mode before opening, and
 * createDialogArea builds the widgets and then, in edit mode, fills them through loadConnection.
 * The Test button runs ConnectionTestJob through testConnection; a successful OAuth test leaves
 * oauthResponse set, and saveConnection later copies its tokens into the config. OK calls
 * saveConnection, which validates, copies every field into the config and adds or updates it
 * through ConnectionService.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import org.eclipse.swt.widgets.Group;
import com.raldefen.realfire.internal.connection.model.OAuthInitResponse;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionEditorDialog extends BaseDialog2 {
	/**
	 * Id of the extra Test button; its click is handled by the TestConnectionListener attached in
	 * createButtonsForButtonBar.
	 */
	private static int TEST_BUTTON_ID = 1001;

	private ConnectionService connectionStore = ConnectionService.INSTANCE;

	// Connection name text box
	Text nameText;

	/**
	 * Stays null until openDialog sets it; in add mode saveConnection replaces it with a new
	 * ConnectionConfig before filling it.
	 */
	private ConnectionConfig connection = null;
	private DialogMode mode = DialogMode.add;
	/**
	 * Package-visible, like nameText, so NameFromUsernameListener can copy its text into the name
	 * field.
	 */
	Text usernameText;
	private ApiVersionCombo apiVersionCombo;
	private OptionCombo orgTypeCombo;
	private Button readOnlyButton;
	private ColorSelector colorSelector;
	private Text passwordText;
	private Button credentialsButton;
	private Button oauthButton;
	/**
	 * Set only by a successful Test while OAuth is selected; saveConnection reads its access
	 * token, refresh token and id URL when it is not null.
	 */
	private OAuthInitResponse oauthResponse;
	private Text usageLimitText;
	private Button confirmDatagridSavesButton;
	private Button confirmDataloadsButton;
	private Button confirmDeploymentsButton;
	private Text sortOrderText;

	public ConnectionEditorDialog(Shell parent) {
		super(parent, "ConnectionEditorDialog", true);

		// no need for help, hide the context button.
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setMessage(
				"Password needs to be entered with token if your org is configured that way. Passwords are securely saved with your master password.");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite main = new Composite(area, SWT.NONE);
		GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gdata.widthHint = 500;
		main.setLayoutData(gdata);

		// Two columns, label then field; the auth and settings groups span both.
		main.setLayout(new GridLayout(2, false));

		// Name
		Label nameLabel = new Label(main, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("Name");
		nameText = new Text(main, SWT.BORDER);
		// The name is revalidated on every keystroke, so a clash with another connection is
		// reported while typing.
		nameText.addModifyListener(e -> {
			validateName();
		});
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Authentication
		Group authGroup = new Group(main, SWT.NONE);
		authGroup.setText("Authentication");
		authGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		authGroup.setLayout(new GridLayout(2, false));

		oauthButton = new Button(authGroup, SWT.RADIO);
		oauthButton.setText("OAuth");
		oauthButton.addSelectionListener(Utils.createSelectionListener(event -> setAuthSelection(true)));
		// Blank labels fill the second grid column so each radio button stays on its own row.
		new Label(authGroup, SWT.NONE);

		credentialsButton = new Button(authGroup, SWT.RADIO);
		credentialsButton.setSelection(true);
		credentialsButton.setText("Credentials");
		credentialsButton.addSelectionListener(Utils.createSelectionListener(event -> setAuthSelection(false)));
		new Label(authGroup, SWT.NONE);

		Composite credGroup = new Composite(authGroup, SWT.NONE);
		credGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Three columns: an indent cell, a label and a text field, which is why each row begins
		// with a blank label.
		credGroup.setLayout(new GridLayout(3, false));

		Label blank = new Label(credGroup, SWT.NONE);
		// The spaces give the indent column its width, shifting the credential fields to the right
		// of the radio buttons.
		blank.setText("        ");

		Label usernameLabel = new Label(credGroup, SWT.NONE);
		usernameLabel.setText("Username");
		usernameText = new Text(credGroup, SWT.BORDER);
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// When the username loses focus and the name is empty, the username becomes the connection
		// name.
		usernameText.addFocusListener(new NameFromUsernameListener(this));

		new Label(credGroup, SWT.NONE);
		Label passwordLabel = new Label(credGroup, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText("Password");

		ControlDecoration dec = new ControlDecoration(passwordLabel, SWT.LEFT | SWT.TOP);
		dec.setDescriptionText("While editing, if you do not enter password, old password will be retained");

		passwordText = new Text(credGroup, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The combo is given a map of OrgType names to display labels and starts on sandbox.
		orgTypeCombo = new OptionCombo(authGroup, orgTypeLabels(), OrgType.sandbox.toString());

		new Label(authGroup, SWT.NONE);

		// Settings
		Group group = new Group(main, SWT.NONE);
		group.setText("Settings");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		group.setLayout(new GridLayout(1, false));

		SubscribedComposite optionsMain = new SubscribedComposite(group);
		SubscribedPanel leftBox = new SubscribedPanel(optionsMain, 0, 4);

		readOnlyButton = new Button(leftBox, SWT.CHECK);
		readOnlyButton.setText("Read Only");
		readOnlyButton.setToolTipText(
				"If checked, Realfire will save any changes in this org, including data or metadata.");

		confirmDatagridSavesButton = new Button(leftBox, SWT.CHECK);
		confirmDatagridSavesButton.setText("Confirm Save in Datagrids");
		confirmDatagridSavesButton
				.setToolTipText("If checked, Realfire will prompt for confirmation before saving changes in the Datagrids");
		confirmDataloadsButton = new Button(leftBox, SWT.CHECK);
		confirmDataloadsButton.setText("Confirm DML/Dataloads");
		confirmDataloadsButton.setToolTipText(
				"If checked, Realfire will prompt for confirmation before executing any Dataloads/DMLs that changes data");

		confirmDeploymentsButton = new Button(leftBox, SWT.CHECK);
		confirmDeploymentsButton.setText("Confirm Metadata Deployments");
		confirmDeploymentsButton.setToolTipText(
				"If checked, Realfire will prompt for confirmation before executing any Metadata Deployments");

		Composite optionsPanel = new SubscribedPanel(optionsMain, 0, 6);
		optionsPanel.setBackground(optionsMain.getBackground());

		new HelpLabel(optionsPanel, "Version", "The version of Api to use. Unless you have a reason to set to something, leave it as Latest. Current Latest version is 52.0", false, true);
		apiVersionCombo = new ApiVersionCombo(optionsPanel, 0);

		new HelpLabel(optionsPanel, "Color", "Set the color of the Connection", false, true);
		colorSelector = new ColorSelector(optionsPanel);
		// connection is null in add mode, and a config without a stored colour also falls to the
		// random colour.
		if(connection != null && connection.getColor() != null) {
			try {
				// If the stored colour fails to parse, the exception is ignored and the
				// random-colour branch is not taken.
				colorSelector.setColorValue(Utils.parseRgb(connection.getColor()));
			} catch(Exception e) {}
		} else
			colorSelector.setColorValue(SalesforceConnection.randomColor());

		new HelpLabel(optionsPanel, "Max Api Usage per Day", "If you want to limit number of Api calls that Realfire can consume in this connection, set the limit here. Note that this limit is not applicable for Dataload jobs.", false, true);
		usageLimitText = new Text(optionsPanel, SWT.BORDER);
		new HelpLabel(optionsPanel, "Sort Order", "Connections are sorted by Sort Order and then by Name, with 1 being ordered first", false, true);
		sortOrderText = new Text(optionsPanel, SWT.BORDER);
		GridData gdata2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdata2.widthHint = 50;
		sortOrderText.setLayoutData(gdata2);

		// Edit mode reads connection.getName(), so openDialog must have set connection before the
		// dialog area is built.
		setTitle(mode == DialogMode.add ? "Add New Connection"
				: "Edit Connection '" + connection.getName() + "'");

		showInitialMessage();

		nameText.setFocus();

		// Runs after every widget exists, since loadConnection writes to all of them.
		if (mode == DialogMode.edit)
			loadConnection();

		return area;
	}

	private Map<String, String> orgTypeLabels() {
		// Three entries keyed by OrgType name, e.g. production maps to "Production"; the keys are
		// what orgTypeCombo.getText() returns to OrgType.valueOf.
		return Dtils.mapOf(OrgType.production.toString(), "Production",
				new String[] { OrgType.sandbox.toString(), "Sandbox",
						OrgType.devorg.toString(), "Devorg" });
	}

	private void loadConnection() {
		Utils.setTextSafe(nameText, connection.getName());
		setAuthSelection(connection.isOAuth());
		Utils.setTextSafe(usernameText, connection.getUsername());
		// The password comes from the connection store, not from the config object.
		Utils.setTextSafe(passwordText, connectionStore.getPassword(connection));
		// A null usage limit becomes an empty field, which saveConnection turns back into null.
		usageLimitText.setText(connection.getUsageLimit() == null ? "" : connection.getUsageLimit() + "");
		sortOrderText.setText(String.valueOf(connection.getSortOrder()));
		apiVersionCombo.setVersion(connection.getVersion());
		orgTypeCombo.setText(connection.getOrgType().toString());
		readOnlyButton.setSelection(connection.isReadonly());
		confirmDatagridSavesButton.setSelection(connection.isConfirmDatagridSaves());
		confirmDataloadsButton.setSelection(connection.isConfirmDataloads());
		confirmDeploymentsButton.setSelection(connection.isConfirmDeployments());
	}

	private void setAuthSelection(boolean isOauth) {
		// SWT does not deselect sibling radio buttons on a programmatic setSelection, so both
		// buttons are set explicitly.
		oauthButton.setSelection(isOauth);
		credentialsButton.setSelection(!isOauth);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		Button test = createButton(parent, TEST_BUTTON_ID, "Test", false);
		test.addSelectionListener(new TestConnectionListener(this));

		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, false);
	}

	protected void testConnection() {
		// validateInput(true) skips the required-name check but still rejects a clashing name and
		// missing credentials or org type.
		if (!validateInput(true))
			return;

		// The button bar stays disabled until one of the callbacks below re-enables it.
		getButtonBar().setEnabled(false);

		AuthType authType = AuthType.oauth;
		boolean isOAuth = oauthButton.getSelection();
		if (!isOAuth) {
			authType = AuthType.credentials;
		}

		// ConnectionTestJob receives the auth type, username, password, org type and API version;
		// its run method is handed to runWithProgress, and the two lambdas are its success and
		// error callbacks.
		Utils.runWithProgress("Logging In...", -1,
				new ConnectionTestJob(authType, false, usernameText.getText(),
						passwordText.getText(),
						Dtils.firstNotNull(OrgType.valueOf(orgTypeCombo.getText()),
								OrgType.sandbox),
						apiVersionCombo.getVersion(), result -> {
							// With OAuth selected the result is cast to OAuthInitResponse and kept
							// for saveConnection.
							if (isOAuth)
								oauthResponse = (OAuthInitResponse) result;

							String username = null;
							if (result instanceof OAuthInitResponse) {

								username = ((OAuthInitResponse) result).getLoginResponse()
										.getUsername();
							} else if (result instanceof SfdcSession) {
								username = ((SfdcSession) result).getUsername();
							}

							// Blank name and username fields are filled with the login's username;
							// fields the user filled in are left alone.
							if (Dtils.isBlank(nameText.getText())) {
								nameText.setText(username);
							}

							if (Dtils.isBlank(usernameText.getText()))
								usernameText.setText(username);

							accept(StatusMessage.success("Connection testing successful"));

							getButtonBar().setEnabled(true);

						}, e -> {
							getButtonBar().setEnabled(true);
							// A ConnectionException gets a hint about adding the security token;
							// any other error shows its message in brackets.
							if (e instanceof ConnectionException) {
								setErrorMessage(
										"Could not login to Salesforce using the given username/password. Maybe try specifying the security token. "
												+ e.getMessage());
							} else {
								setErrorMessage("Exception while testing the connection. [" + e.getMessage() + "]");
							}

						})::run);

	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(760, 540);
	}

	@Override
	protected void okPressed() {
		// Any exception from saveConnection is shown in the dialog, which then stays open.
		try {
			// false means validation failed and the dialog stays open with the error shown.
			if (!saveConnection())
				return;

			super.okPressed();

		} catch (Exception e) {
			setErrorMessage("Exception while saving the connection. [" + e.getMessage() + "]");
		}

	}

	/**
	 * Returns false only when validation fails; true means the dialog may close, including the
	 * rename cases below.
	 */
	protected boolean saveConnection() {
		if (!validateInput(false))
			return false;

		if (mode == DialogMode.add) {
			connection = new ConnectionConfig();

		}

		if (oauthButton.getSelection()) {
			connection.setAuthType(AuthType.oauth);
		} else {
			connection.setAuthType(AuthType.credentials);
		}

		// If connection is renamed, prompt to rename the associated folder and other
		// changes too
		String oldName = connection.getName();
		String name = nameText.getText();
		// The rename prompt appears only when an existing non-blank name changes; the comparison
		// is case-sensitive, unlike the one in validateName.
		if (StringUtils.isNotBlank(oldName) && !name.equals(oldName)) {
			if (Utils.askQuestion("Rename connection?",
					Utils.formatMessage(
							"Are you sure you want to rename connection from [{0}] to [{1}]?\n\nAssociated connection folder will be renamed along with paths inside the files.",
							oldName, name))) {
				// Whether the rename is declined or renameConnection returns false, returning true
				// closes the dialog without applying any of the other field changes.
				if (!ConnectionService.INSTANCE.renameConnection(connection, name))
					return true;
			} else {
				return true;
			}
		}
		connection.setName(name);

		connection.setUsername(usernameText.getText());
		connection.setVersion(apiVersionCombo.getVersion());
		connection.setReadonly(readOnlyButton.getSelection());
		connection.setConfirmDatagridSaves(confirmDatagridSavesButton.getSelection());
		connection.setConfirmDataloads(confirmDataloadsButton.getSelection());
		connection.setConfirmDeployments(confirmDeploymentsButton.getSelection());
		connection.setColor(Utils.rgbToHex(colorSelector.getColorValue()));
		// A blank sort order becomes "0" before conversion; Integer.MAX_VALUE is passed to
		// Dtils.getInt together with the converted value.
		connection.setSortOrder(Dtils.getInt(TypeUtils.toInteger(Dtils.firstNotBlank(sortOrderText.getText(), "0")), Integer.MAX_VALUE));

		// A blank limit is stored as null; any other text goes through the same conversion as the
		// sort order.
		if(Dtils.isBlank(usageLimitText.getText()))
			connection.setUsageLimit(null);
		else
			connection.setUsageLimit(Dtils.getInt(TypeUtils.toInteger(usageLimitText.getText()), Integer.MAX_VALUE));

		// Whatever the password field holds is written; in edit mode it was pre-filled from the
		// store by loadConnection.
		connectionStore.setPassword(connection, passwordText.getText());

		if (oauthResponse != null) {
			OAuthStatusResponse resp = oauthResponse.getOauthStatus();
			connectionStore.setAccessToken(connection, resp.getAccessToken());
			connectionStore.setRefreshToken(connection, resp.getRefreshToken());
			connection.setIdUrl(resp.getIdUrl());
		}

		// OrgType.valueOf throws on text that is not an OrgType name; okPressed catches that and
		// shows the message.
		connection.setOrgType(OrgType.valueOf(orgTypeCombo.getText()));
		if (mode == DialogMode.add)
			connectionStore.addConnection(connection);
		else
			connectionStore.updateConnection(connection);

		return true;
	}

	public int editConnection(ConnectionConfig connection) {
		return openDialog(connection, DialogMode.edit);
	}

	/**
	 * connection and mode must be set before super.open(), because createDialogArea reads both;
	 * any exception while opening is reported as CANCEL.
	 */
	private int openDialog(ConnectionConfig connection, DialogMode mode) {
		this.connection = connection;
		this.mode = mode;

		try {
			return super.open();
		} catch (Exception ex) {
			return CANCEL;
		}
	}

	/**
	 * Returns true for a blank name, which validateInput reports separately, and for the config's
	 * own current name in any letter case; otherwise ConnectionService decides, with this dialog
	 * passed in.
	 */
	private boolean validateName() {
		String name = nameText.getText().trim();

		if(Dtils.isBlank(name))
			return true;

		if (connection != null && connection.getName() != null
				&& connection.getName().equalsIgnoreCase(name))
			return true;

		return connectionStore.validateName(connection, name, true, this);
	}

	private void showInitialMessage() {
		setMessage("Enter the connection details and click 'Ok'", IMessageProvider.INFORMATION);
	}

	/**
	 * The error is cleared first, then the checks run in order and stop at the first failure: name
	 * present (skipped for a test), name unique, then username and password for credentials or org
	 * type for OAuth.
	 */
	private boolean validateInput(boolean justAuthentication) {
		setErrorMessage(null);
		String name = nameText.getText().trim();
		if (!justAuthentication && Dtils.isBlank(name)) {
			setErrorMessage("Name is requied field");
			return false;
		}

		if (!validateName())
			return false;

		if (credentialsButton.getSelection()) {
			if (Dtils.isBlank(usernameText.getText()) || Dtils.isBlank(passwordText.getText())) {
				setErrorMessage("Username and password are required for Password authentication");
				return false;
			}
		} else if (Dtils.isBlank(orgTypeCombo.getText())) {
			setErrorMessage("Org Type is required for OAuth authentication");
			return false;
		}

		return true;
	}

}

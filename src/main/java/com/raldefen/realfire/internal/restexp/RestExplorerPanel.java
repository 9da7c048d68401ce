/*
 * A panel for building HTTP requests against a selected connection and showing the response. The
 * top row holds a connection picker, a method combo, a URL bar and an action toolbar. Below it, a
 * vertical split pane puts a request body editor (or a caller-supplied editor) above tabs that
 * show the formatted response and a raw status-line/headers/body view. The request field is
 * replaced by setRequest, editRequest and loadConnectionRequest, and each of these calls
 * refreshFields to push it into the widgets. execute resolves variables in the URL and headers and
 * records both forms in execution history. It then runs the call through the connection's progress
 * runner and fills the response widgets in a runnable posted to the UI thread.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.AppInfo;
import com.raldefen.realfire.internal.common.widgets.BackgroundComposite;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.SessionExpiredException;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.restclient.HttpResult;
import com.raldefen.realfire.internal.restclient.SessionRestClient;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;
import com.github.underscore.Tuple;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.wb.swt.SWTResourceManager;

public class RestExplorerPanel extends Composite {
	/**
	 * Null until setRequest, editRequest or loadConnectionRequest assigns it. execute takes only
	 * the headers from it; URL, method and body are read from the widgets.
	 */
	private RestRequest request;
	private ConnectionComboPicker connectionSelector;
	private Combo methodCombo;
	private CTabFolder responseTabs;
	private CTabItem responseTab;
	private CTabItem rawTab;
	private Composite responseContent;
	private Label statusLabel;
	private Label statusValue;
	private Label timeLabel;
	private Label sizeLabel;
	private Composite rawContent;
	/**
	 * Stays null when a custom editor creator is given, which is why every use checks it for null.
	 */
	private TextMateViewer bodyEditor;
	private Composite connectionPanel;
	private TextMateViewer responseBodyEditor;
	private TextMateViewer rawEditor;
	private ConnectionPanel connectionBar;
	private Toolbar actionBar;
	/**
	 * A new indicator is created for each execution and disposed by hideLoading or the next
	 * showLoading.
	 */
	private ProgressIndicator loadingView;
	private UrlBar urlBar;
	private Composite responseToolbar;
	private SashForm splitter;

	public RestExplorerPanel(Composite container, Consumer<Composite> customEditorCreator) {
		super(container, SWT.NONE);
		setLayout(new GridLayout(1, false));

		connectionBar = new ConnectionPanel(this, null);
		connectionPanel = new Composite(connectionBar, SWT.NONE);
		connectionPanel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		connectionPanel.setLayout(Utils.createGridLayout(4, 0, 0));

		connectionSelector = new ConnectionComboPicker(connectionPanel);
		// Choosing a connection in the picker passes it straight to the connection bar.
		connectionSelector.setSelectionListener(conn -> connectionBar.setConnection(conn));

		methodCombo = new MethodCombo(connectionPanel);
		// Changing the method resizes the split pane and moves focus through
		// updateLayoutForMethod.
		methodCombo.addSelectionListener(Utils.createSelectionAdapter(e -> updateLayoutForMethod()));

		// The URL bar is given setRequest and execute as callbacks, so it can load a whole request
		// or start a run itself.
		urlBar = new UrlBar(connectionPanel, this::setRequest, this::execute);
		urlBar.addKeyListener(Utils.createKeyListener(e -> {
			if (Utils.isEnterKey(e)) {
				execute();
			}
		}));

		actionBar = new Toolbar(connectionPanel, false);
		actionBar.addRunItem(this::execute);
		actionBar.addEditItem(this::editRequest);
		actionBar.addTextItem("icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png", "Variables", "Toggle Variables View",
				() -> ActionsManager.INSTANCE.openVariablesView());

		// The copy menu and the history button are added only when the license check passes.
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			actionBar.addMenuButton("Copy", "icons2/copy.png;icons2/copy_dark.png", menu -> {
				menu.addItem("As cURL", this::copyAsCurl);
				menu.addItem("As Plain Text", this::copyAsPlainText);
			});
			actionBar.addTextItem("icons2/profile.png;icons2/profile_dark.png", "History", "Show history", this::showHistory);
		}

		splitter = new ResizableSplitPane(connectionBar, SWT.VERTICAL | SWT.SMOOTH);

		splitter.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Composite editorSection = new BackgroundComposite(splitter, SWT.NONE);
		editorSection.setLayout(Utils.createGridLayout(4, 0, 0));

		// A custom creator fills the editor section in place of the default JSON body editor,
		// leaving bodyEditor null.
		if (customEditorCreator != null) {
			customEditorCreator.accept(editorSection);
		} else {
			createBodyEditor(editorSection);
		}

		responseTabs = new TabFolderPanel(splitter, SWT.BOTTOM);
		responseTabs.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		responseTab = new CTabItem(responseTabs, SWT.NONE);
		responseTab.setImage(UIResources.getImage("icons2/prettyPrint.png;icons2/prettyPrint_dark.png"));
		responseTab.setText("Response");
		// The formatted Response tab is shown first; Raw is added after it.
		responseTabs.setSelection(responseTab);

		responseContent = new BackgroundComposite(responseTabs, SWT.NONE);

		responseTab.setControl(responseContent);

		GridLayout gl_responseContent = new GridLayout(1, false);
		gl_responseContent.marginHeight = 0;
		gl_responseContent.marginWidth = 0;
		responseContent.setLayout(gl_responseContent);

		responseToolbar = new BackgroundComposite(responseContent, SWT.NONE);
		GridData gd_responseToolbar = new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1);
		gd_responseToolbar.heightHint = 30;
		responseToolbar.setLayoutData(gd_responseToolbar);
		// Seven columns fit the save button, four status labels, a filler label and the progress
		// indicator that showLoading appends.
		responseToolbar.setLayout(new GridLayout(7, false));

		// Saves the current response body to a temporary .json file and opens it.
		Utils.createToolItem(new ToolBar(responseToolbar, SWT.FLAT), "", "icons2/json.png;icons2/json_dark.png", () -> saveResponseToFile());

		statusLabel = new Label(responseToolbar, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		statusLabel.setText("Status:");

		statusValue = new Label(responseToolbar, SWT.NONE);
		statusValue.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		statusValue.setText("");

		timeLabel = new Label(responseToolbar, SWT.NONE);
		timeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		timeLabel.setText("Time: ");

		sizeLabel = new Label(responseToolbar, SWT.NONE);
		sizeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		sizeLabel.setText("Size");

		// An empty label used as a spacer before the progress indicator.
		new Label(responseToolbar, SWT.NONE);

		responseBodyEditor = new TextMateViewer(responseContent, true, false, EditorLanguage.json);
		responseBodyEditor.setControlLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 6, 1));

		rawTab = new CTabItem(responseTabs, SWT.NONE);
		rawTab.setImage(UIResources.getImage("icons2/Code_span.png;icons2/Code_span_dark.png"));
		rawTab.setText("Raw");

		rawContent = new Composite(responseTabs, SWT.NONE);
		rawTab.setControl(rawContent);

		GridLayout gl_rawContent = new GridLayout(1, false);
		gl_rawContent.verticalSpacing = 0;
		gl_rawContent.marginWidth = 5;
		gl_rawContent.marginHeight = 5;
		gl_rawContent.horizontalSpacing = 0;
		rawContent.setLayout(gl_rawContent);

		rawEditor = new TextMateViewer(rawContent, true, false, EditorLanguage.http);
		rawEditor.setControlLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	}

	/**
	 * Copies a curl command for the current form to the clipboard. It returns silently, with
	 * nothing copied, when the selected connection is not connected.
	 */
	private void copyAsCurl() {
		StringBuilder sb = new StringBuilder();
		SalesforceConnection conn = connectionSelector.getSelectedConnectionCopy();

		if (!conn.isConnected()) {
			return;
		}

		// Each line ends in a backslash and newline, the shell's line-continuation form, so the
		// command pastes as one invocation.
		String lineSeparator = " \\\n";
		String method = methodCombo.getText();
		sb.append("curl -X " + method).append(lineSeparator);

		String url = buildUrl(conn, true);
		// A URL that does not start with "http" is relative, so the session's server URL is put in
		// front of it.
		sb.append("  " + (url.startsWith("http") ? "" : conn.getActiveSession().getServerUrl()) + url).append(lineSeparator);

		// The live session id goes into the bearer token, so the copied text carries working
		// credentials.
		sb.append("  -H 'Authorization: Bearer " + conn.getActiveSession().getSessionId() + "'").append(lineSeparator);

		sb.append("  -H 'Content-Type: application/json'").append(lineSeparator);
		sb.append("  -H 'X-Generated-By: Acme Studio " + AppInfo.VERSION_STRING + "'").append(lineSeparator);
		sb.append("  -H 'cache-control: no-cache'").append(lineSeparator);

		if (!Utils.isDisposed2(bodyEditor)) {
			// A body is added only for POST, PUT and PATCH, the same methods that
			// updateLayoutForMethod gives a body pane.
			if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
				// Each single quote becomes '\'' (close the quote, add an escaped quote, reopen),
				// so a body such as it's stays intact inside the single-quoted -d argument.
				sb.append("  -d '" + bodyEditor.getContent().replace("'", "'\\''") + "'");
			}
		}
		Utils.copyToClipboard(sb.toString());
	}

	/**
	 * Builds an HTTP-message-style text: request line, header lines, then, only for
	 * POST/PUT/PATCH, a blank line and the body.
	 */
	private void copyAsPlainText() {
		StringBuilder sb = new StringBuilder();
		SalesforceConnection conn = connectionSelector.getSelectedConnectionCopy();

		if (!conn.isConnected()) {
			return;
		}

		String lineSeparator = "\n";
		String method = methodCombo.getText();
		sb.append(method + " " + buildUrl(conn, true)).append(lineSeparator);

		sb.append("Host: " + conn.getActiveSession().getServerUrl()).append(lineSeparator);

		sb.append("Authorization: Bearer " + conn.getActiveSession().getSessionId()).append(lineSeparator);

		sb.append("Content-Type: application/json").append(lineSeparator);
		sb.append("X-Generated-By: Acme Studio " + AppInfo.VERSION_STRING).append(lineSeparator);

		if (!Utils.isDisposed2(bodyEditor)) {
			if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
				sb.append(lineSeparator);
				sb.append(bodyEditor.getContent());
			}
		}

		Utils.copyToClipboard(sb.toString());
	}

	/**
	 * The command opens the history view first, and then the view is filtered to REST entries.
	 */
	private void showHistory() {
		Utils.executeCommandWithEvent("com.raldefen.realfire.ui.command.ShowExecutionHistory", null);
		ExecutionHistoryView.setExecutionHistoryFilter("Rest API");
	}

	private void saveResponseToFile() {
		// Does nothing when there is no response text to save.
		if (responseBodyEditor == null || Dtils.isBlank(responseBodyEditor.getContent())) {
			return;
		}
		File response = Dtils.createTempFile("realfire-restapi-response", ".json");
		Dtils.writeFile(response, responseBodyEditor.getContent());
		Utils.openLocalFile(response.getAbsolutePath());
	}

	private void setRequest(RestRequest r) {
		this.request = r;
		refreshFields();
	}

	private void editRequest() {
		// The dialog edits the very object that buildRequestFromForm returns, so the held request
		// already carries the form's current values.
		RequestEditorDialog dlg = new RequestEditorDialog(Utils.getModalShell(), buildRequestFromForm());
		// open returns 0 (OK) only when the user confirms. Any other code keeps the form as it is.
		if (!Utils.isZero(dlg.open())) {
			return;
		}
		this.request = dlg.getRequest();
		refreshFields();
	}

	/**
	 * Copies URL, method and body from the widgets into the held request and returns that same
	 * instance. Headers are left as they were.
	 */
	private RestRequest buildRequestFromForm() {
		request.setUrl(urlBar.getUrl());
		request.setMethod(HttpMethod.valueOf(methodCombo.getText()));
		request.setBody(bodyEditor == null ? null : bodyEditor.getContent());
		return request;
	}

	protected void updateLayoutForMethod() {
		boolean hasBody = false;
		// For POST, PUT and PATCH the body pane gets 20 of 100 weight units. Any other method
		// collapses it to 0 so the response fills the split pane.
		switch (methodCombo.getText()) {
		case "POST":
		case "PUT":
		case "PATCH":
			hasBody = true;
			splitter.setWeights(new int[] { 20, 80 });
			break;
		default:
			splitter.setWeights(new int[] { 0, 100 });
		}
		// Focus goes to the body editor only when a URL is already entered and the method takes a
		// body. Otherwise it goes to the URL bar.
		if (Dtils.isNotBlank(urlBar.getUrl()) && hasBody && bodyEditor != null) {
			bodyEditor.focusControl();
		} else {
			urlBar.setFocus();
		}
	}

	private void createBodyEditor(Composite area) {
		bodyEditor = new TextMateViewer(area, false, false, EditorLanguage.json);
		bodyEditor.setControlLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1));
		// Lays out the whole subtree again so the newly added editor gets its size.
		layout(true, true);
	}

	/**
	 * Shows an error dialog and returns null when no connection is selected; callers must stop on
	 * null.
	 */
	private SalesforceConnection getSelectedConnection() {
		SalesforceConnection conn = connectionSelector.getSelectedConnection();
		if (conn == null) {
			Utils.showError("Select Connection",
					"Please select a connection to execute api request. If there are no connections listed, try adding a new connection using 'New Connection' command.");
			return null;
		}
		return conn;
	}

	public void execute() {
		SalesforceConnection conn = getSelectedConnection();
		if (conn == null) {
			return;
		}
		try {
			// When the connection is not connected, a connect job is scheduled with execute as its
			// callback, and this call ends.
			if (!conn.isConnected()) {
				Utils.scheduleJob(new ConnectJob(conn, () -> execute(), null));
				return;
			}

			if (Dtils.isBlank(urlBar.getUrl())) {
				Utils.showError("Url is required", "Please enter Url and try again.");
				return;
			}

			RestRequest executionRequest = new RestRequest();
			// Variables are resolved here. An undefined variable makes resolveVariables throw
			// before anything is recorded or shown.
			executionRequest.setUrl(buildUrl(conn, true));
			executionRequest.setBody(bodyEditor == null ? null : Dtils.nullIfEmpty(bodyEditor.getContent()));
			executionRequest.setMethod(HttpMethod.valueOf(methodCombo.getText()));
			// Headers come from the held request, not from any widget, and are resolved the same
			// way as the URL.
			executionRequest.setHeaders(resolveParams(conn, request.getHeaders(), true));

			// Save url and body without variable resolutions
			RestRequest unresolvedRequest = new RestRequest();
			unresolvedRequest.setUrl(buildUrl(conn, false));
			unresolvedRequest.setBody(bodyEditor == null ? null : Dtils.nullIfEmpty(bodyEditor.getContent()));
			unresolvedRequest.setMethod(HttpMethod.valueOf(methodCombo.getText()));
			unresolvedRequest.setHeaders(resolveParams(conn, request.getHeaders(), false));

			// History stores the unresolved request first and the resolved one second, both as
			// JSON.
			ExecutionHistoryService.instance.addItem(conn.getName(), JsonMapper.INSTANCE.toJson(unresolvedRequest), JsonMapper.INSTANCE.toJson(executionRequest));

			urlBar.addToHistory();

			showLoading();

			SessionRestClient client = conn.getRestClient();

			conn.runWithProgress("Executing...", monitor -> {
				try {
					monitor.beginTask("Executing Api Request...", -1);

					// The start time is taken before the call. The elapsed time is read inside the
					// UI runnable, so it also counts the wait for the UI thread.
					long ts = System.currentTimeMillis();

					HttpResult res = client.executeMethod(executionRequest.getMethod(), executionRequest.getHeaders(), executionRequest.getUrl(), executionRequest.getBody());

					// Widgets may only be touched on the UI thread, so every update after the call
					// is posted there.
					Utils.runInUiThread(() -> {
						statusValue.setText(res.getStatusCode() + " " + res.getReasonPhrase());
						// Codes below 300 show green and all others red, for example 201 green and
						// 302 or 404 red.
						statusValue.setForeground(SWTResourceManager.getColor(res.getStatusCode() < 300 ? SWT.COLOR_DARK_GREEN : SWT.COLOR_DARK_RED));

						// Length is the number of bytes in the body, with 0 for a blank body.
						int len = Dtils.isBlank(res.getBody()) ? 0 : res.getBody().length;
						timeLabel.setText("Time: " + (System.currentTimeMillis() - ts) + "ms");
						sizeLabel.setText("Size: " + len);

						if (len > 0) {
							responseBodyEditor.setText(formatBody(res));
						} else {
							responseBodyEditor.setText("");
						}

						rawEditor.setText(formatResponse(res));
						hideLoading();
					});

				} catch (Exception e) {
					// The loading indicator is removed on failure too, before the error is
					// reported.
					Utils.runInUiThread(() -> {
						hideLoading();
					});
					Utils.handleError(e);
				}
			});
		} catch (SessionExpiredException e) {
			Utils.scheduleJob(new ConnectJob(conn, () -> execute(), null));
		}
	}

	/**
	 * A null map is returned as is. Otherwise the result is a new HashMap. With resolve set, each
	 * value is turned into a string and its variables are resolved; without it, the values are
	 * copied unchanged.
	 */
	private Map<String, Object> resolveParams(SalesforceConnection conn, Map<String, Object> headers, boolean resolve) {
		if (headers == null) {
			return headers;
		}
		Map<String, Object> map = new HashMap<>();
		for (String key : headers.keySet()) {
			map.put(key, resolve ? resolveVariables(conn, TypeUtils.toString(headers.get(key))) : headers.get(key));
		}
		return map;
	}

	private String buildUrl(SalesforceConnection conn, boolean resolveVariables) {
		// The URL is trimmed, inner spaces become '+', and a URL not starting with "http" gets a
		// leading '/'. For example, " services/data x " becomes "/services/data+x".
		String url = urlBar.getUrl().trim().replace(" ", "+");
		url = url.startsWith("http") ? url : Dtils.ensurePrefix(url, "/");
		return resolveVariables ? resolveVariables(conn, url) : url;
	}

	private void showLoading() {
		// Any earlier indicator is disposed first, so repeated runs do not stack indicators in the
		// toolbar.
		Utils.disposeControl(loadingView);
		loadingView = new ProgressIndicator(responseToolbar, "Executing...", null);
		responseToolbar.layout();
	}

	private void hideLoading() {
		Utils.disposeControl(loadingView);
		responseToolbar.layout();
	}

	private String resolveVariables(SalesforceConnection conn, String val) {
		// The first tuple element is the resolved text and the second lists the variable names
		// that could not be found. A non-empty list throws, naming those variables.
		Tuple<String, List<String>> tuple = VariableManager.instance.resolve(conn, val);
		if (!tuple.snd().isEmpty()) {
			throw new BusinessException("Variables [" + Dtils.toCsv(tuple.snd()) + "] not defined. Please add them in the Variables view and try again.");
		}
		return tuple.fst();
	}

	private String formatBody(HttpResult res) {
		String contentType = res.getContentType();

		// The body bytes are decoded as UTF-8 whatever charset the content type names.
		String s = new String(res.getBody(), StandardCharsets.UTF_8);
		// Only content types that start with "application/json" after trimming are pretty-printed,
		// for example "application/json; charset=UTF-8". If prettifying fails, the raw text is
		// kept.
		if (Dtils.isNotBlank(contentType) && contentType.trim().startsWith("application/json")) {
			try {
				s = JsonMapper.INSTANCE.prettify(s);
			} catch (Exception e1) {
				// Ignore
			}
		}
		return s;
	}

	/**
	 * Produces the raw view: the status line, one "name: value" line per header, a blank line, and
	 * then the body formatted as in formatBody.
	 */
	private String formatResponse(HttpResult res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getStatusLine());
		res.getHeaders().forEach((k, v) -> {
			sb.append("\n" + k + ": " + v);
		});
		sb.append("\n\n");

		if (Dtils.isNotBlank(res.getBody())) {
			String s = formatBody(res);
			sb.append(s);
		} else {
			sb.append("");
		}
		return sb.toString();
	}

	protected void checkSubclass() {
	}

	public void loadConnectionRequest(SalesforceConnection conn, RestRequest r) {
		connectionSelector.setSelectedConnection(conn);
		// A null request is replaced by a new empty RestRequest before the fields are refreshed.
		request = Dtils.firstNotNull(r, new RestRequest());
		refreshFields();
	}

	private void refreshFields() {
		// The method is set before updateLayoutForMethod runs, because that method reads the combo
		// text.
		methodCombo.setText(request.getMethod().name());
		updateLayoutForMethod();
		urlBar.setUrl(Dtils.firstNotNull(request.getUrl(), ""));
		if (bodyEditor != null)
			bodyEditor.setText(request.getBody());
	}

	@Override
	public boolean setFocus() {
		// Focus always goes to the URL bar.
		return Utils.focusControl(urlBar);
	}
}

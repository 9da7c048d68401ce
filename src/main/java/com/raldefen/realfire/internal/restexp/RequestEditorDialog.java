/*
 * A modal dialog that edits a RestRequest in place. createDialogArea builds the method, path,
 * headers, params and body widgets and then calls populateFields, so every widget exists before it
 * is filled. When filling, the stored URL is split into a path field and a key/value params table.
 * Pressing OK writes the widgets back into the same request object through applyToRequest, which
 * joins path and params into one URL again. Callers read the edited request with getRequest after
 * open returns.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RequestEditorDialog extends BaseDialog2 {
	/**
	 * The caller's object, changed through its setters rather than copied, so the caller sees the
	 * edits after OK.
	 */
	private RestRequest request;
	private MethodCombo methodCombo;
	private Text urlText;
	private TextMateViewer bodyEditor;
	private KeyValueTable paramsTable;
	private KeyValueTable headersTable;

	public RequestEditorDialog(Shell shell, RestRequest r) {
		super(shell, "RestRequestEditorDialog", true);
		request = r;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Http Request Editor");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));

		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite urlPane = new Composite(container, SWT.NONE);
		// Spans both columns of the two-column container, so method and path sit on one full-width
		// row above headers and params.
		urlPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		// Four columns hold the method label, the method combo, the path label and the path text.
		urlPane.setLayout(Utils.createGridLayout(4, 0, 5));

		Label label = new Label(urlPane, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText("Method");

		methodCombo = new MethodCombo(urlPane);

		Label label2 = new Label(urlPane, SWT.NONE);
		label2.setText("Path");

		urlText = new Text(urlPane, SWT.BORDER);
		urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		urlText.setFont(Utils.getDialogFont());

		Group headersGroup = new Group(container, SWT.NONE);
		headersGroup.setText("Headers");
		headersGroup.setLayout(Utils.createGridLayout(1, 0, 5));
		headersGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		// Only the headers table is given a list of names, here three header names; the params
		// table gets null.
		headersTable = new KeyValueTable(headersGroup, "http-headers", Dtils.listOf("Content-Type", "Accept", "Authorization"), null);
		headersTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Group paramsGroup = new Group(container, SWT.NONE);
		paramsGroup.setLayout(Utils.createGridLayout(1, 0, 5));
		paramsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		paramsGroup.setText("Params");

		paramsTable = new KeyValueTable(paramsGroup, "http-params", null, null);
		paramsTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Group bodyGroup = new Group(container, SWT.NONE);
		bodyGroup.setText("Body");
		bodyGroup.setLayout(Utils.createGridLayout(1, 0, 5));
		// Spans both columns, so the body editor runs under the side-by-side headers and params
		// groups.
		bodyGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));

		bodyEditor = new TextMateViewer(bodyGroup, false, false, EditorLanguage.json);

		populateFields();
		return area;
	}

	private void populateFields() {
		// With a blank URL the path field and the params table are left empty.
		if (Dtils.isNotBlank(request.getUrl())) {
			// Split out query params from path
			urlText.setText(StringUtils.substringBefore(request.getUrl(), "?"));

			// separate out query params
			String[] pairs = StringUtils.substringAfter(request.getUrl(), "?").split("&");

			// Keys are case-insensitive, so "a=1&A=2" ends as one entry holding 2.
			Map<String, Object> params = Dtils.newMapIgnoreCase();
			for (String pair : pairs) {
				// A limit of 2 keeps any further '=' in the value, so "q=a=b" gives key q and
				// value "a=b". A pair with no '=', such as "flag", is dropped. With no '?' the
				// query is "", which splits to one empty pair and is skipped.
				String[] split = pair.split("=", 2);
				try {
					if (split.length >= 2) {
						params.put(split[0], Dtils.urlDecode(split[1]));
					}
				} catch (Exception e) {
					// Keep the undecoded value and continue
					params.put(split[0], split[1]);
					e.printStackTrace();
				}
			}
			paramsTable.setValues(params);
		}

		// The request's method must be non-null here, because name() is called on it directly.
		methodCombo.setText(request.getMethod().name());

		headersTable.setValues(request.getHeaders());

		bodyEditor.setText(Dtils.emptyIfNull(request.getBody()));
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected void okPressed() {
		// The request is updated before super.okPressed closes the dialog.
		applyToRequest();
		super.okPressed();
	}

	private void applyToRequest() {
		// valueOf needs the combo text to match an HttpMethod constant name exactly, or it throws
		// IllegalArgumentException.
		request.setMethod(HttpMethod.valueOf(methodCombo.getText()));
		request.setUrl(buildUrlFromFields());
		request.setHeaders(headersTable.getValues());
		request.setBody(bodyEditor.getContent());
	}

	/**
	 * Joins the path text and the params as "path?k=v&k=v", URL-encoding each value but not the
	 * key. Rows with blank keys are skipped, and order follows the map's key iteration. For
	 * example, path "/svc" with params {a: "1"} gives "/svc?a=1". With an empty path the result
	 * starts with '?'. With no params there is no '?' at all.
	 */
	private String buildUrlFromFields() {
		StringBuilder sb = new StringBuilder();
		if (Dtils.isNotBlank(urlText.getText())) {
			sb.append(urlText.getText());
		}
		List<String> params = new ArrayList<>();
		Map<String, Object> paramValues = paramsTable.getValues();
		for (String k : paramValues.keySet()) {
			if (Dtils.isNotBlank(k)) {
				params.add(k + "=" + Dtils.urlEncode(TypeUtils.toString(paramValues.get(k))));
			}
		}
		if (!params.isEmpty()) {
			sb.append("?").append(params.stream().collect(Collectors.joining("&")));
		}
		return sb.toString().trim();
	}

	public RestRequest getRequest() {
		return request;
	}
}

/*
 * Previews records in a two-column field/value table. show remembers the request as current and
 * fetches previews in a background job through the connection's preview manager, using its cache;
 * the results or the error come back on the UI thread, where only the still-current request on a
 * live widget may touch the table and status.
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreview;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the preview fields of the records whose ids a request holds, one block of field rows per
 * record.
 */
public class RecordPreviewWidget extends SubscribedPanel {

	private Label status;
	private Table table;
	private RecordPreviewRequest current;

	public RecordPreviewWidget(Composite parent) {
		super(parent);
		status = new Label(this, SWT.NONE);
		status.setLayoutData(Utils.fillGridData());
		status.setText("Select a record Id to preview it");
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLayoutData(Utils.fillGridData());
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.NONE).setText("Field");
		new TableColumn(table, SWT.NONE).setText("Value");
		table.getColumn(0).setWidth(180);
		table.getColumn(1).setWidth(400);
	}

	public void show(RecordPreviewRequest request) {
		SalesforceConnection conn = request.getConn();
		// A request with no connection or no ids changes nothing, not even the current request.
		if (conn == null || request.getIds().isEmpty())
			return;
		current = request;
		status.setText("Loading...");
		Utils.createJob("Fetching Record Preview", monitor -> {
			try {
				List<RecordPreview> previews = conn.getRecordPreviewManager().fetchPreviews(request.getIds(), false, monitor);
				Utils.runInUiThread(() -> display(request, previews));
			} catch (Exception e) {
				Utils.runInUiThread(() -> {
					if (!isDisposed() && request == current)
						status.setText("Error: " + e.getMessage());
				});
			}
		});
	}

	// A later request replaces an earlier one still loading.
	private void display(RecordPreviewRequest request, List<RecordPreview> previews) {
		if (isDisposed() || request != current)
			return;
		table.removeAll();
		for (RecordPreview preview : previews) {
			// Each record opens with a bold row of its object name and Id value, followed by one
			// row per preview field in the order the manager stored them.
			TableItem header = new TableItem(table, SWT.NONE);
			header.setText(new String[] { preview.getSobject(), TypeUtils.toString(preview.getValue("Id")) });
			// The bold font comes from the JFace font registry, which owns it, so the widget does
			// not dispose it.
			header.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			preview.getValues().forEach((field, value) -> {
				new TableItem(table, SWT.NONE).setText(new String[] { field, TypeUtils.toString(value) });
			});
		}
		// Previews can be fewer than ids, since ids that are not valid or not found get none; for
		// example "2 of 3 records - Dev".
		status.setText(previews.size() + " of " + request.getIds().size() + " records - " + request.getConn().getName());
	}
}

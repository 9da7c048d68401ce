/*
 * Builds a one-row SWT panel where the user picks an export format, a delimiter and a line
 * separator. Excel is offered only when the constructor flag and the license both allow it, and
 * the delimiter box is enabled only while TEXT is selected. Each format the user picks updates the
 * delimiter box and is then passed to the one registered listener. The getters read the widgets'
 * current state on demand.
 */
package com.raldefen.realfire.internal.export;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportFormatPanel extends SubscribedPanel {

	private ComboViewer formatCombo;
	private Text delimiterText;
	private ComboViewer lineSeparatorCombo;
	private boolean excelAllowed;
	private Consumer<ExportFormat> formatListener;

	public ExportFormatPanel(Composite parent, boolean excelAllowed) {
		super(parent, SWT.NONE, 6);
		GridLayout gridLayout = (GridLayout) getLayout();
		// Five columns fit the format combo, the two labels, the delimiter box and the separator
		// combo on one row.
		gridLayout.numColumns = 5;
		
		this.excelAllowed = excelAllowed;
		// Without the EssentialPlus license, Excel is withheld even when the caller allowed it.
		if (!LicenseFeatures.INSTANCE.isEssentialPlus()) {
			this.excelAllowed = false;
		}

		// Export Format
		formatCombo = new ComboViewer(this, SWT.READ_ONLY);
		formatCombo.setContentProvider(new ArrayContentProvider());
		formatCombo.setLabelProvider(new FormatLabelProvider(this));
		formatCombo.setInput(availableFormats());
		// CSV is preselected, and the selection listener is attached only at the end of the
		// constructor, so this default does not reach the format listener.
		Utils.setSelectedElement(formatCombo, ExportFormat.CSV);

		// Delimiter
		Label label = new Label(this, SWT.NONE);
		label.setText("Delimiter");
		delimiterText = new Text(this, SWT.BORDER);
		// Starts disabled because the preselected CSV format does not use the delimiter.
		delimiterText.setEnabled(false);

		// Line Separator
		label = new Label(this, SWT.NONE);
		label.setText("Line Encoding");
		lineSeparatorCombo = new ComboViewer(this, SWT.READ_ONLY);
		lineSeparatorCombo.setContentProvider(new ArrayContentProvider());
		lineSeparatorCombo.setLabelProvider(new SeparatorLabelProvider());
		lineSeparatorCombo.setInput(LineSeparatorType.values());
		Utils.setSelectedElement(lineSeparatorCombo, LineSeparatorType.NATIVE);
		
		formatCombo.getCombo().addSelectionListener(Utils.createSelectionListener(e -> onFormatSelected()));
	}
	
	private void onFormatSelected() {
		ExportFormat format = Utils.getSelectedElement(formatCombo);
		if (format == ExportFormat.TEXT) {
			delimiterText.setEnabled(true);
			delimiterText.setFocus();
		} else {
			delimiterText.setEnabled(false);
		}
		
		// The listener is optional; with none set, only the delimiter box reacts.
		if (formatListener != null) {
			formatListener.accept(format);
			
		}
	}

	private ExportFormat[] availableFormats() {
		if (excelAllowed) {
			return ExportFormat.values();
		} else {
			// Keeps every other format in its declared order.
			return Arrays.asList(ExportFormat.values()).stream().filter(d -> d != ExportFormat.Excel)
					.toArray(ExportFormat[]::new);
		}
	}

	public void setFormatListener(Consumer<ExportFormat> formatListener) {
		this.formatListener = formatListener;
	}

	public ExportFormat getSelectedFormat() {
		return Utils.getSelectedElement(formatCombo);
	}
	
	public LineSeparatorType getSelectedLineSeparator() {
		return Utils.getSelectedElement(lineSeparatorCombo);
	}
	
	public String getDelimiter() {
		// Trimmed unless that leaves it empty, so a delimiter typed as a single space or tab is
		// kept. An empty field makes Exporter fall back to a tab.
		String text = delimiterText.getText();
		String trimmed = text.trim();
		// For example " ; " gives ";", while " " stays a single space.
		return trimmed.isEmpty() ? text : trimmed;
	}
	
}

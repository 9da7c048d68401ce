/*
 * Builds the export options row: a format combo, delimiter and quote fields, and for a file an
 * encoding combo. The third super argument, 7 or 5, equals the number of controls added in each
 * case. The formats list and the combo items are filled in the same order, so getFormat maps the
 * combo index back to a format. Changing the format enables the delimiter and quote only for TEXT,
 * then calls the registered listeners. The getters read the widgets' current state.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Format, delimiter and quote char of an export, and for a file its encoding. Excel is offered
 * only for files, when the license allows it.
 */
public class FileOptionsPanel extends SubscribedPanel {

	/**
	 * The offered charset names; the first, UTF-8, is selected by default.
	 */
	private static final String[] ENCODINGS = { StandardCharsets.UTF_8.name(), StandardCharsets.UTF_16.name(),
			StandardCharsets.ISO_8859_1.name(), StandardCharsets.US_ASCII.name() };

	private List<ExportFormat> formats;
	private Combo formatCombo;
	private Text delimiterText;
	private Text quoteText;
	private Combo encodingCombo;
	private List<Consumer<ExportFormat>> formatListeners = new ArrayList<>();

	public FileOptionsPanel(Composite parent, boolean file) {
		super(parent, SWT.NONE, file ? 7 : 5);

		// Excel is dropped unless the panel is for a file and the license check passes; every
		// other format stays.
		boolean excelAllowed = file && LicenseFeatures.INSTANCE.isEssentialPlus();
		formats = Arrays.stream(ExportFormat.values()).filter(f -> excelAllowed || !f.isExcel())
				.collect(Collectors.toList());
		formatCombo = new Combo(this, SWT.READ_ONLY);
		formats.forEach(f -> formatCombo.add(f.getName() + " (" + f.getDescription() + ")"));
		// CSV is never filtered out, so indexOf finds it. A programmatic select fires no selection
		// event, which is why the delimiter and quote fields are disabled by hand below.
		formatCombo.select(formats.indexOf(ExportFormat.CSV));

		// Only TEXT reads the delimiter and the quote char.
		new Label(this, SWT.NONE).setText("Delimiter");
		delimiterText = new Text(this, SWT.BORDER);
		delimiterText.setEnabled(false);
		new Label(this, SWT.NONE).setText("Quote");
		quoteText = new Text(this, SWT.BORDER);
		// The quote is at most one character.
		quoteText.setTextLimit(1);
		quoteText.setEnabled(false);

		if (file) {
			new Label(this, SWT.NONE).setText("Encoding");
			encodingCombo = new Combo(this, SWT.READ_ONLY);
			encodingCombo.setItems(ENCODINGS);
			encodingCombo.select(0);
		}

		formatCombo.addSelectionListener(Utils.createSelectionListener(e -> {
			ExportFormat format = getFormat();
			delimiterText.setEnabled(format == ExportFormat.TEXT);
			quoteText.setEnabled(format == ExportFormat.TEXT);
			// Listeners run after the enabled states are updated, in the order they were added.
			formatListeners.forEach(l -> l.accept(format));
		}));
	}

	public void addFormatListener(Consumer<ExportFormat> listener) {
		formatListeners.add(listener);
	}

	public ExportFormat getFormat() {
		// The read-only combo starts with a selection, so the index is a position in formats.
		return formats.get(formatCombo.getSelectionIndex());
	}

	public String getDelimiter() {
		// Trimmed unless that leaves it empty, so a delimiter typed as a single space is kept.
		String text = delimiterText.getText();
		// For example, "  " is returned as is, while " ; " becomes ";".
		return text.trim().isEmpty() ? text : text.trim();
	}

	public String getQuoteChar() {
		// Returns null when the field is disabled, that is for any format but TEXT; ExportService
		// then skips quoting.
		return quoteText.isEnabled() ? quoteText.getText() : null;
	}

	/** Null for the clipboard. */
	public String getEncoding() {
		// The combo exists only for a file panel; its text is the selected charset name.
		return encodingCombo == null ? null : encodingCombo.getText();
	}
}

/*
 * Panel that converts a block of pasted lines into output according to the options shown as
 * checkboxes, combos and text fields. Option state is loaded from a preferences entry into the
 * widgets. Every widget change runs convert, which copies the widgets back into the settings,
 * stores them and runs ValuesConverter in a background job. A generation counter shared by convert
 * and its UI callback lets only the most recent job update the output editor and the line counts.
 */
package com.raldefen.realfire.internal.miscutilities;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.parseInt;

import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.miscutilities.model.ConvertValuesSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConvertValuesView extends SubscribedComposite {
	private SalesforceConnection connection;

	private Text queryPrefixText;
	private Text valuesPerQueryText;
	private Button trimButton;
	private Button removeBlankLinesButton;
	private Button extractIdsButton;
	private Combo sortCombo;
	private Combo convertIdCombo;
	private Button formatForQueryButton;
	private Label statusLabel;

	private SashForm sashForm;
	private TextViewerWidget inputEditor;
	private TextViewerWidget outputEditor;
	/**
	 * Field initializers run before the constructor body, so this is ready when loadSettings reads
	 * it; convert writes back to the same preferences key.
	 */
	private ConvertValuesSettings settings = Preferences.getJson("miscUtilities.convertValues.settings",
			ConvertValuesSettings.class);
	private Button dedupeButton;
	private Button startsWithButton;
	private Text startsWithText;
	private Button endsWithButton;
	private Text endsWithText;
	private Label outputLabel;
	private Composite outputPanel;
	private Label inputLabel;
	private Composite inputPanel;
	private String initialText;
	/**
	 * Set while loadSettings pushes values into the widgets, so the listeners they fire do not
	 * call convert.
	 */
	private boolean loading;
	/**
	 * Incremented by each convert on the UI thread; a job whose number is no longer current
	 * discards its result.
	 */
	private int generation;

	public ConvertValuesView(Composite parent, SalesforceConnection connection, String initialText) {
		super(parent);
		this.connection = connection;
		this.initialText = initialText;
		setLayout(new GridLayout(1, false));

		Composite panel = new Composite(this, SWT.NONE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Six columns: the two empty Labels finish the second row, so Format for Query starts the
		// third.
		panel.setLayout(new GridLayout(6, false));

		dedupeButton = new Button(panel, SWT.CHECK);
		dedupeButton.setSelection(true);
		dedupeButton.setText("Dedupe");
		dedupeButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		removeBlankLinesButton = new Button(panel, SWT.CHECK);
		removeBlankLinesButton.setSelection(true);
		removeBlankLinesButton.setText("Remove Blank Lines");
		removeBlankLinesButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		trimButton = new Button(panel, SWT.CHECK);
		trimButton.setSelection(true);
		trimButton.setText("Trim");
		trimButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		sortCombo = new Combo(panel, SWT.READ_ONLY);
		sortCombo.setItems(new String[] { "--Sort--", "Asc", "Desc" });
		sortCombo.setText("--Sort--");
		sortCombo.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		extractIdsButton = new Button(panel, SWT.CHECK);
		extractIdsButton.setText("Extract Ids");
		extractIdsButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		convertIdCombo = new Combo(panel, SWT.READ_ONLY);
		convertIdCombo.setItems(new String[] { "--Convert Id--", "Convert to 18", "Convert to 15" });
		convertIdCombo.setText("--Convert Id--");
		convertIdCombo.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		startsWithButton = new Button(panel, SWT.CHECK);
		startsWithButton.setText("Lines Starts With");
		startsWithButton.setSelection(false);
		startsWithButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		startsWithText = new Text(panel, SWT.BORDER);
		GridData gd_startsWithText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_startsWithText.widthHint = 118;
		startsWithText.setLayoutData(gd_startsWithText);
		startsWithText.addModifyListener(Utils.createModifyListener(e -> convert()));

		endsWithButton = new Button(panel, SWT.CHECK);
		endsWithButton.setText("Lines Ends With");
		endsWithButton.setSelection(false);
		endsWithButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		endsWithText = new Text(panel, SWT.BORDER);
		endsWithText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		endsWithText.addModifyListener(Utils.createModifyListener(e -> convert()));

		new Label(panel, SWT.NONE);

		new Label(panel, SWT.NONE);

		formatForQueryButton = new Button(panel, SWT.CHECK);
		formatForQueryButton.setText("Format for Query");
		formatForQueryButton.addSelectionListener(Utils.createSelectionListener(e -> convert()));

		Label lblNewLabel = new Label(panel, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText("Values Per Query");

		valuesPerQueryText = new Text(panel, SWT.BORDER);
		GridData gd_valuesPerQueryText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_valuesPerQueryText.widthHint = 60;
		valuesPerQueryText.setLayoutData(gd_valuesPerQueryText);
		valuesPerQueryText.addModifyListener(Utils.createModifyListener(e -> convert()));

		Label lblNewLabel_1 = new Label(panel, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("Query Prefix");

		queryPrefixText = new Text(panel, SWT.BORDER);
		queryPrefixText.setToolTipText("Enter soql prefix that should be used to generate soqls");
		queryPrefixText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		queryPrefixText.addModifyListener(Utils.createModifyListener(e -> convert()));
		// A horizontal separator line between the option panel and the editors.
		statusLabel = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		sashForm = new SashForm(this, SWT.NONE);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		inputPanel = new Composite(sashForm, SWT.NONE);
		inputPanel.setLayout(new GridLayout(1, false));

		inputLabel = new Label(inputPanel, SWT.NONE);
		inputLabel.setText("Input");

		inputEditor = new TextViewerWidget(inputPanel);
		inputEditor.addModifyListener(e -> convert());

		outputPanel = new Composite(sashForm, SWT.NONE);
		outputPanel.setLayout(new GridLayout(1, false));

		outputLabel = new Label(outputPanel, SWT.NONE);
		outputLabel.setText("Output2");

		outputEditor = new TextViewerWidget(outputPanel);

		// Input and output panes share the width equally.
		sashForm.setWeights(new int[] { 1, 1 });
		// Must run after every widget exists, since it writes into all of them and then calls
		// convert.
		loadSettings();
	}

	public void loadSettings() {
		// Without this guard, setting startsWithText would fire convert, and saveSettings would
		// copy the still-empty endsWithText over the stored endsWithText before it was loaded.
		loading = true;
		convertIdCombo.setText(emptyIfNull(settings.convertIds));
		dedupeButton.setSelection(settings.dedupe);
		extractIdsButton.setSelection(settings.extractIds);
		removeBlankLinesButton.setSelection(settings.removeBlankLines);
		sortCombo.setText(emptyIfNull(settings.sort));
		trimButton.setSelection(settings.trim);
		formatForQueryButton.setSelection(settings.formatForQuery);
		queryPrefixText.setText(emptyIfNull(settings.queryPrefix));
		// The int is stored as text here and parsed again in saveSettings.
		valuesPerQueryText.setText(settings.valuesPerQuery + "");
		startsWithButton.setSelection(settings.statsWith);
		startsWithText.setText(emptyIfNull(settings.statsWithText));
		endsWithButton.setSelection(settings.endsWith);
		endsWithText.setText(emptyIfNull(settings.endsWithText));
		inputEditor.setText(emptyIfNull(initialText));
		loading = false;
		// One convert produces the first output from the fully loaded state.
		convert();
	}

	/**
	 * Copies every option widget into settings; the input text is never stored there.
	 */
	public void saveSettings() {
		settings.convertIds = convertIdCombo.getText();
		settings.dedupe = dedupeButton.getSelection();
		settings.extractIds = extractIdsButton.getSelection();
		settings.removeBlankLines = removeBlankLinesButton.getSelection();
		settings.sort = sortCombo.getText();
		settings.trim = trimButton.getSelection();
		settings.formatForQuery = formatForQueryButton.getSelection();
		settings.queryPrefix = queryPrefixText.getText();
		settings.valuesPerQuery = parseInt(valuesPerQueryText.getText(), 100);
		settings.statsWith = startsWithButton.getSelection();
		settings.statsWithText = startsWithText.getText();
		settings.endsWith = endsWithButton.getSelection();
		settings.endsWithText = endsWithText.getText();
	}

	// Saves the settings, converts the input in a background job and shows the result in the UI thread.
	private void convert() {
		if (loading) {
			return;
		}
		saveSettings();
		// Settings are stored on every change. The job is handed the settings as read back from
		// preferences, not the settings field, which the UI thread rewrites on each later change.
		Preferences.setJson("miscUtilities.convertValues.settings", settings);
		ConvertValuesSettings snapshot = Preferences.getJson("miscUtilities.convertValues.settings",
				ConvertValuesSettings.class);
		// Typing ab quickly starts job 1 and then job 2; generation is now 2, so if job 1 finishes
		// last its callback sees 1 and returns.
		int current = ++generation;
		// Read and trimmed on the UI thread, since SWT widgets must be accessed there; the job
		// gets only the string.
		String input = inputEditor.getText().trim();
		Utils.createJob("Converting Values...", monitor -> {
			String output = ValuesConverter.INSTANCE.convertValues(input, snapshot).trim();
			// Output goes back through runInUiThread because the editor and labels are SWT
			// widgets.
			Utils.runInUiThread(() -> {
				if (current != generation) {
					return;
				}
				outputEditor.setText(output + "\n");
				// Blank text is tested first because splitting an empty string yields one element,
				// so empty output would otherwise show 1 line; a\nb shows 2.
				outputLabel.setText("Output (" + (isBlank(output) ? 0 : output.split("\n").length) + " lines)");
				// Lays the panel out again so the changed label text gets its new size.
				outputPanel.layout(true);
				inputLabel.setText("Input (" + (isBlank(input) ? 0 : input.split("\n").length) + " lines)");
				inputPanel.layout(true);
			});
		});
	}
}

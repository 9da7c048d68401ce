/*
 * Form for Salesforce read settings that maps each widget to one key of a PropertiesBase. It
 * covers API type, batch size, include-deleted and PK chunking. When the dataload type supports
 * export by values, it also covers an input values file, a per-query value limit and a quoting
 * flag. The constructor builds the grid and ends by calling loadSettings, and saveSettings writes
 * the same keys back. Both methods test isSupportsExportByValues again, because the three value
 * widgets are created only when it was true at construction.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.IndentedLabel;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ExportOptionsPanel extends SubscribedComposite {
	
	private PropertiesBase<?> properties;
	
	private ApiTypeCombo apiTypeCombo;
	private Button includeDeletedButton;
	private Button pkChunkingButton;
	private Text batchSizeText;
	/**
	 * Stays null unless the dataload type supports export by values; the same holds for
	 * maxValuesText and singleQuoteButton.
	 */
	private FilePathChooser inputValuesFile;
	private TrimmedTextField maxValuesText;
	private Button singleQuoteButton;	

	/**
	 * Kept so that loadSettings and saveSettings can repeat the constructor's check and skip
	 * widgets that were never created.
	 */
	private DataloadType dataloadType;
	
	public ExportOptionsPanel(Composite parent, DataloadType dataloadType, PropertiesBase<?> properties) {
		super(parent);

		this.dataloadType = dataloadType;
		this.properties = properties;
		
		Composite settings = new Composite(this, SWT.NONE);
		settings.setLayout(new GridLayout(2, false));
		settings.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	    new HelpLabel(settings, "API Type", "The API type to use while reading records from Salesforce");

	    // The second argument is null; the combo's text is set later from read_api_type in
	    // loadSettings.
	    apiTypeCombo = new ApiTypeCombo(settings, null);
	    GridData apiTypeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
	    apiTypeData.widthHint = 100;
	    apiTypeCombo.setLayoutData(apiTypeData);
	    
	    new HelpLabel(settings, "Batch Size", "Number of records to read per batch. Depends on the API. Salesforce may or may not honor this value.");
	    batchSizeText = new Text(settings, SWT.BORDER);
	    GridData batchSizeData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
	    batchSizeData.widthHint = 100;
	    batchSizeText.setLayoutData(batchSizeData);
	    
	    new HelpLabel(settings, "Include Deleted Records", "If checked, then deleted records will be included in records.");
	    includeDeletedButton = new Button(settings, SWT.CHECK);
	    	    
	    // Clicking the label toggles the check box
	    new HelpLabel(settings, "Bulk API: Enable PK Chunking", "[Bulk API Only] If checked, PK chunking will be enabled while reading records using Bulk API. This is helpful if you have massive number of records to be exported.")
			.addMouseListener(Utils.createMouseAdapter(e -> this.pkChunkingButton.setSelection(! this.pkChunkingButton.getSelection())));
	    // The label's mouse listener reads this field only when clicked, so assigning it right
	    // after the label is enough.
	    pkChunkingButton = new Button(settings, SWT.CHECK);

		if (dataloadType.isSupportsExportByValues()) {
			new HelpLabel(settings, "Input Values", "Configure the Input Values to Soql query");

			Composite inputValuesPanel = new SubscribedPanel(settings, SWT.NONE, 2);
			inputValuesPanel.setLayoutData(Utils.grabHorizontalGridData());

			new IndentedLabel(inputValuesPanel, 2);

			new HelpLabel(inputValuesPanel, "Input Values File",
					"Input file that must be used replace the placeholders while querying records");
			inputValuesFile = new FilePathChooser(inputValuesPanel,
					new FileChooserOptions().setExtension("csv").setDialogMode(OpenSaveMode.open)
							.setSelectionMode(PathTarget.file));
			inputValuesFile.setLayoutData(Utils.grabHorizontalGridData());

			new HelpLabel(inputValuesPanel, "Max Input Values Per Query",
					"Specify max number values to be substituted per query execution. If blank, maximum possible values which results in 20k or less Soql chars will be substituted. If value is more than 1, then values from multiple records would be concatenated as comma separated values and fed into query");
			maxValuesText = new TrimmedTextField(inputValuesPanel).withWidthHint(150);

			new HelpLabel(inputValuesPanel, "Single Quote Input Values",
					"Specify whether to enclose each value with single quote or not. If you are using numbers or date/datetime inputs, this flag must be off");
			this.singleQuoteButton = new Button(inputValuesPanel, SWT.CHECK);
		}
				
	    // Runs last because it touches every widget created above.
	    loadSettings();		
	}

	public void loadSettings() {
		// Dtils.firstNotBlank chooses between the stored read_api_type and SfdcApiType.batch,
		// which serves as the fallback.
		String apiType = Dtils.firstNotBlank(new String[] {properties.getString("read_api_type"), SfdcApiType.batch.toString()});
		apiTypeCombo.setText(apiType);
		includeDeletedButton.setSelection(properties.getBoolean("include_deleted_records"));
		pkChunkingButton.setSelection(properties.getBoolean("bulk_api_pk_chunking_enabled"));
		// The number 2000 here also appears as the fallback that saveSettings passes to
		// Dtils.parseInt, so both directions share it.
		batchSizeText.setText(properties.getInt("read_batch_size", 2000, 1, 2000) + "");

		if (dataloadType.isSupportsExportByValues()) {
			this.inputValuesFile.setValue(properties.getString("values_input_file"));
			this.maxValuesText.setText(Dtils.emptyIfNull(properties.getString("values_per_query")));
			// The quoting flag is read with a default of true, unlike the other boolean keys,
			// which are read without one.
			this.singleQuoteButton.setSelection(properties.getBoolean("values_quoted", true));
		}		
	}
	
	public void saveSettings() {
		// Stores whatever text the combo shows, with no check against the list of API types.
		properties.setString("read_api_type", apiTypeCombo.getText());
		properties.setBoolean("include_deleted_records", includeDeletedButton.getSelection());
		properties.setBoolean("bulk_api_pk_chunking_enabled", pkChunkingButton.getSelection());
		// The typed text goes through Dtils.parseInt with 2000 as its second argument, matching
		// the number used in loadSettings.
		properties.setInt("read_batch_size", Dtils.parseInt(batchSizeText.getText(), 2000));

		if (dataloadType.isSupportsExportByValues()) {
			this.properties.setString("values_input_file", this.inputValuesFile.getPath());
			// A blank limit goes through nullIfEmpty, and loadSettings turns it back into text
			// with emptyIfNull. The help text gives blank the meaning of as many values as fit the
			// Soql size.
			this.properties.setString("values_per_query", Dtils.nullIfEmpty(this.maxValuesText.getText()));
			this.properties.setBoolean("values_quoted", this.singleQuoteButton.getSelection());
		}
	}
	
}

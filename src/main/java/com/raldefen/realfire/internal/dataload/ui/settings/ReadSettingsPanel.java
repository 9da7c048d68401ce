/*
 * Edits the settings for reading records from Salesforce: API type, batch size, whether deleted
 * records are included, PK chunking and, for load types that support export by values, a CSV file
 * of placeholder values. Widgets are built inside an inner two-column composite and filled from
 * the properties by load. They are copied back only when save is called, so edits stay in the
 * widgets until then. load and save both test the same dataloadType flag the constructor used,
 * which keeps them from touching the values-file chooser when it was never created.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.realfire.internal.focus.UiHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ReadSettingsPanel extends SubscribedComposite {
	private ApiTypeCombo apiTypeCombo;
	private Button pkChunkingCheck;
	private Button includeDeletedCheck;
	private Text batchSizeText;
	private PropertiesBase<?> props;
	private FilePathChooser valuesFileInput;
	/**
	 * Decides once, in the constructor, whether the values-file row exists; load and save rely on
	 * it giving the same answer later.
	 */
	private DataloadType dataloadType;
	
	public ReadSettingsPanel(Composite parent, DataloadType dataloadType, PropertiesBase<?> props) {
		super(parent);
		this.dataloadType = dataloadType;
		this.props = props;

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(composite, "API Type", "The API type to use while reading records from Salesforce");
		apiTypeCombo = new ApiTypeCombo(composite, null);
		GridData gdCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdCombo.widthHint = 100;
		apiTypeCombo.setLayoutData(gdCombo);

		new HelpLabel(composite, "Batch Size",
				"Number of records to read per batch. Depends on the API. Salesforce may or may not honor this value.");
		batchSizeText = new Text(composite, SWT.BORDER);
		GridData gdText = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdText.widthHint = 100;
		batchSizeText.setLayoutData(gdText);

		new HelpLabel(composite, "Include Deleted Records", "If checked, then deleted records will be included in records.");
		includeDeletedCheck = new Button(composite, SWT.CHECK);

		new HelpLabel(composite, "Bulk API: Enable PK Chunking",
				"[Bulk API Only] If checked, PK chunking will be enabled while reading records using Bulk API. This is helpful if you have massive number of records to be exported.")
				.addMouseListener(UiHelper.mouseListener(e -> {
					// Clicking the label flips the checkbox. The lambda runs only on a click, by
					// which time pkChunkingCheck below has been assigned.
					pkChunkingCheck.setSelection(!pkChunkingCheck.getSelection());
				}));
		pkChunkingCheck = new Button(composite, SWT.CHECK);

		if(dataloadType.isSupportsExportByValues()) {
			new HelpLabel(composite, "Placeholder Input File", "Input file that must be used replace the placeholders while querying records");
			valuesFileInput = new FilePathChooser(composite, new FileChooserOptions().setExtension("csv").setDialogMode(OpenSaveMode.open).setSelectionMode(PathTarget.file));
			valuesFileInput.setLayoutData(UiHelper.fillGridData());
		}
		
		load();
	}
	
	public void load() {
		// A missing or blank stored type falls back to batch, so a new configuration opens with
		// the batch API selected.
		var apiType = Dtils.firstNotBlank(props.getString("read_api_type"), SfdcApiType.batch.toString());
		apiTypeCombo.setText(apiType);
		includeDeletedCheck.setSelection(props.getBoolean("include_deleted_records"));
		pkChunkingCheck.setSelection(props.getBoolean("bulk_api_pk_chunking_enabled"));
		// read_batch_size is read with the arguments 2000, 1 and 2000, and the int is shown as
		// plain text, so a stored 500 shows as "500".
		batchSizeText.setText("" + props.getInt("read_batch_size", 2000, 1, 2000));
		
		if(dataloadType.isSupportsExportByValues()) {
			valuesFileInput.setValue(props.getString("values_file"));
		}
	}
	
	public void save() {
		props.setString("read_api_type", apiTypeCombo.getText());
		props.setBoolean("include_deleted_records", includeDeletedCheck.getSelection());
		props.setBoolean("bulk_api_pk_chunking_enabled", pkChunkingCheck.getSelection());
		// The typed text goes through parseInt with 2000 as its second argument, the same number
		// load passes for this key.
		props.setInt("read_batch_size", Dtils.parseInt(batchSizeText.getText(), 2000));
		
		if(dataloadType.isSupportsExportByValues()) {
			props.setString("values_file", valuesFileInput.getPath());
		}
	}
	
}

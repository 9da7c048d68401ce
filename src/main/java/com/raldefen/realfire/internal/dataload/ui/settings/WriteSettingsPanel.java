/*
 * Edits the settings for writing records to Salesforce: API type, batch size, thread count, null
 * handling, Bulk API mode, result write-back, skipping processed records and assignment rules. The
 * constructor lays the rows out in a two-column inner composite and calls load, which reads the
 * properties, and save writes them back. save performs no checks of its own, leaving rules such as
 * the write-back requirement to validate. The assignment rule rows are a separate composite built
 * on the same properties, and load, validate and save each hand off to it in turn.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.realfire.internal.dataload.ui.BulkModeCombo;
import com.raldefen.realfire.internal.dataload.ui.datasource.AssignmentRuleComposite;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import com.raldefen.realfire.internal.focus.UiHelper;

public class WriteSettingsPanel extends SubscribedComposite {
	private ApiTypeCombo apiTypeCombo;
	private BulkModeCombo processingModeCombo;
	private Button processNullsCheck;
	private Text batchSizeText;
	private Button writeStatusCheck;
	private Button ignoreProcessedCheck;
	private AssignmentRuleComposite assignmentRuleEditor;
	private PropertiesBase<?> props;
	private Text threadsText;
	
	public WriteSettingsPanel(Composite parent, SalesforceConnection conn, PropertiesBase<?> props) {
		super(parent);
		this.props = props;
		

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(composite, "API Type",
				"Salesforce API type to use while saving records in Salesforce. Depending on the selection dataloader will use Batch or Bulk API.");
		apiTypeCombo = new ApiTypeCombo(composite, null);
		// Switching the API type resets the batch size to that API's default, discarding what was
		// typed: exactly "bulk" gives 10000 and any other text gives 200. The listener reads
		// batchSizeText only when it fires, after that field exists.
		apiTypeCombo.addModifyListener(e -> {
			if(apiTypeCombo.getText().equals("bulk")) {
				batchSizeText.setText("10000");
			} else {
				batchSizeText.setText("200");
			}
		});

		new HelpLabel(composite, "Write Batch Size",
				"Batch size to use while saving records. This is applicable only if API Type is 'Batch'. If you leave it blank, default batch size (200) will be used.");
		batchSizeText = new Text(composite, SWT.BORDER);
		GridData gdText1 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdText1.widthHint = 100;
		batchSizeText.setLayoutData(gdText1);
		
		new HelpLabel(composite, "Write Threads",
				"Number of threads to use to import data into Salesforce. Should be between 1 and 100. Threads * Batch Size indicates the number of records Realfire will try to import at a time. This is applicable only if API Type is 'Batch'. If you leave it blank, default threads (1) will be used.");
		threadsText = new Text(composite, SWT.BORDER);
		GridData gdText2 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdText2.widthHint = 100;
		threadsText.setLayoutData(gdText2);

		
		new HelpLabel(composite, "Process Null Values", "If checked, empty values in the input file will be saved to Salesforce. If unchecked, only non-blank values will be saved.")
		.addMouseListener(UiHelper.mouseListener(e -> {
			processNullsCheck.setSelection(!processNullsCheck.getSelection());
		}));
		processNullsCheck = new Button(composite, SWT.CHECK);
		
		new HelpLabel(composite, "Bulk API Mode",
				"Bulk API Processing mode. If parallel, various records may be inserted in parallel.");
		processingModeCombo = new BulkModeCombo(composite, null);
		
		new HelpLabel(composite, "Write results to Input Source", "If checked, record processing results (including id for insert) will be written to input file.");
		writeStatusCheck = new Button(composite, SWT.CHECK);
		
		new HelpLabel(composite, "Ignore processed Records", "If checked, input records which are already processed will be ignored. For insert, if id is populated. For update, if realfire_status != updated. For upsert, if realfire_status != upserted. " +
				"For delete, if realfire_status != deleted. This allows you to re-process only errored or non-processed records.");
		ignoreProcessedCheck = new Button(composite, SWT.CHECK);
		
		new HelpLabel(composite, "Assignment Rule", "Batch API Only: Select the required Assignment Rule options");
		assignmentRuleEditor = new AssignmentRuleComposite(composite, conn, props);
		
		load();
	}
	
	private void load() {
		// A blank stored type defaults to batch.
		var apiType = Dtils.firstNotBlank(props.getString("write_api_type"), SfdcApiType.batch.toString());
		apiTypeCombo.setText(apiType);
		
		// Batch reads write_batch_size with 200, 1, 200 and write_threads with 1, 1, 100, matching
		// the defaults and thread range in the help text. Any other type uses 10000, 1, 10000 and
		// leaves threads blank. These assignments come after the API type is set, so the stored
		// values replace any default the combo listener wrote.
		if(apiType.equalsIgnoreCase(SfdcApiType.batch.toString())) {
			batchSizeText.setText("" + props.getInt("write_batch_size", 200, 1, 200));
			threadsText.setText("" + props.getInt("write_threads", 1, 1, 100));
		} else {
			batchSizeText.setText("" + props.getInt("write_batch_size", 10000, 1, 10000));
			threadsText.setText("");
		}
		
		processingModeCombo.setText(props.getString("bulk_api_processing_mode"));
		// Null processing, write-back and skipping processed records are read with true as the
		// second argument to getBoolean.
		processNullsCheck.setSelection(props.getBoolean("process_null_values", true));
		writeStatusCheck.setSelection(props.getBoolean("write_idstatus_to_input_source", true));
		ignoreProcessedCheck.setSelection(props.getBoolean("ignore_processed_records", true));
		// The rule composite loads from the props it was given in the constructor.
		assignmentRuleEditor.loadRule();
	}

	public boolean validate(Consumer<StatusMessage> errorConsumer) {
		// The assignment rule check runs first; when it fails, its message is the one reported and
		// the write-back check is skipped.
		if(!assignmentRuleEditor.validate(errorConsumer))
			return false;
		
		// Ignoring processed records needs the results written back to the input. Ignore checked
		// with write-back unchecked is rejected, and the other three combinations pass.
		if(! writeStatusCheck.getSelection() && ignoreProcessedCheck.getSelection()) {
			errorConsumer.accept(StatusMessage.error("To be able to ignore processed records, we need to write results back into input file. So either select 'Write results to Input Source' or uncheck 'Ignore processed Records'"));
			return false;
		}
		
		return true;
	}
	
	public void save() {
		props.setString("write_api_type", apiTypeCombo.getText());
		props.setString("bulk_api_processing_mode", processingModeCombo.getText());
		props.setBoolean("process_null_values", processNullsCheck.getSelection());
		// A blank thread field, as load leaves it for bulk, goes to parseInt together with 1, and
		// the batch size text goes with 200, the defaults the help labels give for blank fields.
		props.setInt("write_batch_size", Dtils.parseInt(batchSizeText.getText(), 200));
		props.setInt("write_threads", Dtils.parseInt(threadsText.getText(), 1));
		props.setBoolean("write_idstatus_to_input_source", writeStatusCheck.getSelection());
		props.setBoolean("ignore_processed_records", ignoreProcessedCheck.getSelection());
		// Rule settings are written last, through the composite, into the same props.
		assignmentRuleEditor.saveRule();
	}
}

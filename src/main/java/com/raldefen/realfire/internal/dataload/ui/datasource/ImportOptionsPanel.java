/*
 * Builds a two-column grid of labelled write settings (API type, batch size, threads, null
 * handling, bulk mode, result write-back, skipping processed records, assignment rule and
 * attachments folder) and binds them to one shared properties object. The constructor creates
 * every widget and then calls load, which fills them from the properties with defaults. validate
 * stops at the first failing check and reports it through the given consumer. save writes the
 * widget values back into the same properties, and the dialog below calls validate before save.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.GlobalPathWidget;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.PathSelectionOptions;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataload.ui.ApiTypeCombo;
import com.raldefen.realfire.internal.dataload.ui.BulkModeCombo;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Keeps the properties instance it was given rather than a copy, so load reads from it and save
 * writes straight into it.
 */
public class ImportOptionsPanel extends SubscribedComposite {

	private Text threadsText;
	private Text batchSizeText;
	private Button processNullValuesButton;
	private Button ignoreProcessedButton;
	private Button writeResultsButton;
	private AssignmentRuleComposite assignmentRule;
	private PropertiesBase<?> properties;
	private ApiTypeCombo apiTypeCombo;
	private BulkModeCombo bulkModeCombo;
	private GlobalPathWidget attachmentsFolder;

	/**
	 * Create the composite.
	 */
	public ImportOptionsPanel(Composite parent, SalesforceConnection salesforceConnection, PropertiesBase<?> properties) {
		super(parent);
		this.properties = properties;
		Composite optionsPanel = new Composite(this, SWT.NONE);
		optionsPanel.setLayout(new GridLayout(2, false));
		optionsPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(optionsPanel, "API Type",
				"Salesforce API type to use while saving records in Salesforce. Depending on the selection dataloader will use Batch or Bulk API.");

		apiTypeCombo = new ApiTypeCombo(optionsPanel, null);
		// Any change of API type overwrites the batch size, including a typed value: the exact,
		// case-sensitive text "bulk" gives 10000 and anything else gives 200. The lambda reads
		// batchSizeText only when it runs, so it relies on that field being assigned further down
		// before any modify event fires.
		apiTypeCombo.addModifyListener(e -> {
			if(apiTypeCombo.getText().equals("bulk")) {
				batchSizeText.setText("10000");
			} else {
				batchSizeText.setText("200");
			}
		}
		);
		new HelpLabel(optionsPanel, "Write Batch Size",
				"Batch size to use while saving records. This is applicable only if API Type is 'Batch'. If you leave it blank, default batch size (200) will be used.");

		batchSizeText = new Text(optionsPanel, SWT.BORDER);
		GridData batchSizeTextGd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		batchSizeTextGd.widthHint = 100;
		batchSizeText.setLayoutData(batchSizeTextGd);

		new HelpLabel(optionsPanel, "Write Threads",
				"Number of threads to use to import data into Salesforce. Should be between 1 and 100. Threads * Batch Size indicates the number of records Realfire will try to import at a time. This is applicable only if API Type is 'Batch'. If you leave it blank, default threads (1) will be used.");

		threadsText = new Text(optionsPanel, SWT.BORDER);
		GridData threadsTextGd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		threadsTextGd.widthHint = 100;
		threadsText.setLayoutData(threadsTextGd);

		// clicking the label toggles the checkbox
		new HelpLabel(optionsPanel, "Process Null Values", "If checked, empty values in the input file will be saved to Salesforce. If unchecked, only non-blank values will be saved.").addMouseListener(Utils.createMouseAdapter(e-> processNullValuesButton.setSelection(!processNullValuesButton.getSelection())));

		// The label listener above reads this field only on click, so creating the button after
		// the label is fine.
		processNullValuesButton = new Button(optionsPanel, SWT.CHECK);
		
		new HelpLabel(optionsPanel, "Bulk API Mode", "Bulk API Processing mode. If parallel, various records may be inserted in parallel.");

		bulkModeCombo = new BulkModeCombo(optionsPanel, null);
		
		new HelpLabel(optionsPanel, "Write results to Input Source",
				"If checked, record processing results (including id for insert) will be written to input file.");
		writeResultsButton = new Button(optionsPanel, SWT.CHECK);
		
		new HelpLabel(optionsPanel, "Ignore processed Records",
				"If checked, input records which are already processed will be ignored. For insert, if id is populated. For update, if realfire_status != updated. For upsert, if realfire_status != upserted. For delete, if realfire_status != deleted. This allows you to re-process only errored or non-processed records.");

		ignoreProcessedButton = new Button(optionsPanel, SWT.CHECK);
		
		new HelpLabel(optionsPanel, "Assignment Rule", "Batch API Only: Select the required Assignment Rule options");
		
		// Gets the same properties; its loadRule and saveRule are driven from load and save below.
		assignmentRule = new AssignmentRuleComposite(optionsPanel, salesforceConnection, properties);

		new HelpLabel(optionsPanel, "Attachments Import Details",
				"If you are importing any binary content, then specify the base folder of those attachments. Specified location below will be prefixed to the file name specified in the input file. If it is blank and any binary fields are mapped, then it is assumed to be File System folder of input file.");

		attachmentsFolder = new GlobalPathWidget(optionsPanel, new PathSelectionOptions().setType(PathTarget.folder));

		// Must run last, because load writes into every widget created above.
		load();
	}

	private void load() {
		// A missing or blank write_api_type falls back to the batch type's string.
		String writeApiType = Dtils.firstNotBlank(properties.getString("write_api_type"), SfdcApiType.batch.toString());
		// If setting the text fires the API type listener, that listener's batch size is replaced
		// by the stored value on the next lines, because the batch size is set after the type.
		apiTypeCombo.setText(writeApiType);
		// Batch mode reads the size with fallback 200 and range 1 to 200, and threads with
		// fallback 1 and range 1 to 100. Any other type reads the size with fallback 10000 and
		// range 1 to 10000, and leaves threads blank because threads apply only to batch.
		if(writeApiType.equalsIgnoreCase(SfdcApiType.batch.toString())) {
			batchSizeText.setText(properties.getInt("write_batch_size", 200, 1, 200) + "");
			threadsText.setText(properties.getInt("write_threads", 1, 1, 100) + "");
		} else {
			batchSizeText.setText(properties.getInt("write_batch_size", 10000, 1, 10000) + "");
			threadsText.setText("");
		}
		
		bulkModeCombo.setText(properties.getString("bulk_api_processing_mode"));
		
		// Each of the three checkboxes starts checked when its property is absent.
		processNullValuesButton.setSelection(properties.getBoolean("process_null_values", true));
		writeResultsButton.setSelection(properties.getBoolean("write_idstatus_to_input_source", true));
		ignoreProcessedButton.setSelection(properties.getBoolean("ignore_processed_records", true));
		attachmentsFolder.loadFrom(properties);
		
		assignmentRule.loadRule();

	}

	/**
	 * The checks run in order: assignment rule, then the write-back/ignore pairing, then the
	 * folder. Only the first failure is reported, and the method returns false at once.
	 */
	public boolean validate(Consumer<StatusMessage> errorMessage) {
		if(!assignmentRule.validate(errorMessage)) {
			return false;
		}
		// Skipping processed records depends on status written back into the input, so ignore
		// checked with write-back unchecked is rejected.
		if(!writeResultsButton.getSelection() && ignoreProcessedButton.getSelection()) {
			errorMessage.accept(StatusMessage.of("To be able to ignore processed records, we need to write results back into input file. So either select 'Write results to Input Source' or uncheck 'Ignore processed Records'"));
			return false;
		}

		if(!attachmentsFolder.isValid(errorMessage)) {
			return false;
		}

		return true;
	}

	/**
	 * Performs no validation of its own, so callers run validate first.
	 */
	public void save() {
		properties.setString("write_api_type", apiTypeCombo.getText());
		properties.setString("bulk_api_processing_mode", bulkModeCombo.getText());

		properties.setBoolean("process_null_values", processNullValuesButton.getSelection());
		// Blank text falls back to 200, and blank threads to 1. In bulk mode load leaves threads
		// blank, so saving unchanged stores write_threads as 1. No range check is applied here.
		properties.setInt("write_batch_size", Dtils.parseInt(batchSizeText.getText(), 200));
		properties.setInt("write_threads", Dtils.parseInt(threadsText.getText(), 1));
		
		properties.setBoolean("write_idstatus_to_input_source", writeResultsButton.getSelection());
		properties.setBoolean("ignore_processed_records", ignoreProcessedButton.getSelection());
		attachmentsFolder.saveTo(properties);
		
		assignmentRule.saveRule();
	}

}

/*
 * Lets the user choose how an assignment rule is applied: none, the default rule, or a specific
 * rule id, all stored under the assignment_rule property. The constructor builds three radio
 * buttons, an id text field and a lookup toolbar, then calls loadRule to show the stored value.
 * The lookup queries AssignmentRule records over the connection once, caches them, and shows them
 * in a single-selection dialog. Picking a record fills the id field and checks Selected. validate
 * rejects Selected with a blank id, and saveRule writes the current choice back to the same
 * property.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.RecordSelectionDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AssignmentRuleComposite extends SubscribedPanel {

	private SalesforceConnection connection;
	private Text assignmentIdText;
	private Toolbar refresher;
	/**
	 * Query results kept after the first lookup and reused by every later lookup in this panel
	 * without querying again.
	 */
	private List<SfdcRecord> records;
	
	private PropertiesBase<?> properties;
	private Button noneButton;
	private Button defaultButton;
	private Button selectedButton;

	public AssignmentRuleComposite(Composite parent, SalesforceConnection connection, PropertiesBase<?> properties) {
		super(parent);
		this.properties = properties;
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		((GridLayout) getLayout()).numColumns = 5;

		this.connection = connection;
		
		noneButton = new Button(this, SWT.RADIO);
		noneButton.setText("None");
		
		defaultButton = new Button(this, SWT.RADIO);
		defaultButton.setText("Default");
		
		selectedButton = new Button(this, SWT.RADIO);
		selectedButton.setText("Selected");
		
		assignmentIdText = new Text(this, SWT.BORDER);
		assignmentIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		refresher = new Toolbar(this);
		refresher.addLookupItem(() -> {
			chooseAssignmentRule();
		});

		loadRule();
	}
	
	/**
	 * Maps the stored value to a radio choice. Blank selects None, and "default" in any letter
	 * case selects Default. Anything else is taken as a rule id, trimmed into the text field with
	 * Selected checked. Does nothing when no properties were supplied.
	 */
	public void loadRule() {
		if (properties == null) {
			return;
		}
		
		String ruleOption = properties.getString("assignment_rule");
		if (Dtils.isBlank(ruleOption)) {
			noneButton.setSelection(true);
		} else if ("default".equalsIgnoreCase(ruleOption)) {
			defaultButton.setSelection(true);
		} else {
			selectedButton.setSelection(true);
			assignmentIdText.setText(ruleOption.trim());
		}
	}
	
	/**
	 * Inverse of loadRule: null for None, "default" for Default, otherwise the raw id text,
	 * untrimmed. If no radio button is checked, the else branch still saves the text field.
	 */
	public void saveRule() {
		String id = null;
		if (noneButton.getSelection()) {
		} else if (defaultButton.getSelection()) {
			id = "default";
		} else {
			id = assignmentIdText.getText();
		}
		properties.setString("assignment_rule", id);
	}

	/**
	 * Only Selected with a blank id fails; the error goes to errorConsumer and false is returned,
	 * while None and Default always pass.
	 */
	public boolean validate(Consumer<StatusMessage> errorConsumer) {
		if (selectedButton.getSelection() && Dtils.isBlank(assignmentIdText.getText())) {
			errorConsumer.accept(StatusMessage.error("Please select an assignment id or specify None or Default"));
			return false;
		}
		
		return true;
	}
	
	private void chooseAssignmentRule() {
		if (records == null) {
			String sobject = properties.getString("sobject");
			// When the sobject property is set, the query is limited to rules for that object
			// type, so Lead adds where sobjecttype = 'Lead'. Otherwise rules for every type are
			// listed, ordered by name.
			String soql = "select Active, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate, Name, Id, SobjectType "
					+ " from AssignmentRule " 
					+ (Dtils.isBlank(sobject) ? "" : "where sobjecttype = '" + sobject + "'")
					+ " order by Name";
			// The query runs under a progress monitor of unknown length, and the callback assigns
			// its result to the cache.
			Utils.runWithProgress("Loading Assignment Rules...", IProgressMonitor.UNKNOWN, monitor -> {
				records = connection.queryAllRows(soql, monitor).getRecords();
			});
		}
		
		// Each column reads one field of the queried record, so these field paths must match the
		// select list above.
		DataTableBuilder<SfdcRecord> builder = new DataTableBuilder<>();
		builder.addColumn("Sobject", ColumnType.text, 100, r -> r.getString("SobjectType"));
		builder.addColumn("Name", ColumnType.text, 100, r -> r.getString("Name"));
		builder.addColumn("Active", ColumnType.boolean_, 100, r -> r.getBoolean("Active"));
		builder.addColumn("Created By", ColumnType.text, 150, r -> r.getString("CreatedBy.Name"));
		builder.addColumn("Created Date", ColumnType.datetime, 200, r -> r.getDatetime("CreatedDate"));
		builder.addColumn("Modified By", ColumnType.text, 150, r -> r.getString("LastModifiedBy.Name"));
		builder.addColumn("Modified Date", ColumnType.datetime, 200, r -> r.getDatetime("LastModifiedDate"));
		builder.setSingleSelection(true);
		
		RecordSelectionDialog dialog = new RecordSelectionDialog(Utils.getModalShell(),
				"Select Assignment Rule", 
				"Select an assignment rule and click Ok. You can also double click assignment rule to select it.",
				builder, records);
		
		// A zero return code means the dialog was confirmed, and the first selected record's id is
		// used. All three radio buttons are set explicitly because selecting one from code does
		// not clear its siblings.
		if (Utils.isZero(dialog.open())) {
			assignmentIdText.setText(dialog.getSelectedRecords().get(0).getId());
			noneButton.setSelection(false);
			defaultButton.setSelection(false);
			selectedButton.setSelection(true);
		}
	}

	/**
	 * Empty override turns off SWT's subclassing check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}

}

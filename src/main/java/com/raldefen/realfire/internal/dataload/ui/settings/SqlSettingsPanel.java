/*
 * Edits an SQL DML statement for delete, update, purge or undelete loads, stored under the sql
 * key, and offers three checks on it. buildSoql does the central work: it replaces placeholders
 * when a values file is configured, then converts the statement to SOQL with the converter
 * matching dataloadType. isValid runs that conversion and reports its exception message. Each
 * button handler calls isValid first, so validating, showing the SOQL and counting records all
 * stop at the first conversion error. The count and validate actions send the SOQL over the
 * Salesforce connection under a progress dialog.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SqlSettingsPanel extends SettingsPanel {
	private TextViewerWidget sqlEditor;
	private SalesforceConnection connection;
	private PropertiesBase<?> props;
	private DataloadType dataloadType;
	/**
	 * Checks formula values during UPDATE conversion; buildSoql passes its validate method to the
	 * update converter.
	 */
	private FormulaService formulaService = new FormulaServiceImpl();
	
	public SqlSettingsPanel(Composite parent, SalesforceConnection connection, DataloadType dataloadType, PropertiesBase<?> props, Runnable linkListener, Consumer<StatusMessage> errorConsumer) {
		super(parent, props, linkListener, errorConsumer);
		this.connection = connection;
		this.dataloadType = dataloadType;
		this.props = props;
		
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		Label lblDirectory = new Label(this, SWT.NONE);
		lblDirectory.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblDirectory.setText("Sql");
		
		sqlEditor = new TextViewerWidget(this);
		sqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		// This empty label fills the first column of the second row, so the three buttons sit
		// under the editor, which spans columns two to four.
		new Label(this, SWT.NONE);

		Button btnImpactedCount = new Button(this, SWT.NONE);
		btnImpactedCount.setText("Validate Sql");
		btnImpactedCount.addSelectionListener(UiHelper.selectionListener(e -> validateSql())); 

		Button btnView = new Button(this, SWT.NONE);
		btnView.setText("View Generated Soql");
		btnView.addSelectionListener(UiHelper.selectionListener(e -> showGeneratedSoql())); 

		Button btnCount = new Button(this, SWT.NONE);
		btnCount.setText("View Impacted Records Count");
		btnCount.addSelectionListener(UiHelper.selectionListener(e -> showImpactCount())); 

		loadSql();
	}
	
	private void showImpactCount() {
		if(!isValid())
			return;
		
		long recordCount = 0;
		// With a values file, the count is the number of CSV records (150 rows gives 150) and no
		// query is sent; otherwise Salesforce counts the records the SOQL matches.
		if(hasValuesFile()) {
			recordCount = CsvUtils.readFile(props.getString("values_file")).getRecords().size();
		} else {
			String queryString = buildSoql();
			recordCount = UiHelper.runWithProgress("Estimating Record Count...", IProgressMonitor.UNKNOWN, mon -> {
				// Deleted records are included in the count only for purge and undelete.
				return connection.countRecordsWithDeleted(queryString, dataloadType.isDmlPurge() || dataloadType.isDmlUndelete(), mon);
			});
		}
		
		errorConsumer.accept(StatusMessage.info("Specified " + dmlVerb() + " statement would impact about " + recordCount + " records"));
	}

	/**
	 * The value returned by countRecordsWithDeleted is not used. Reaching the next line is what gets
	 * reported as success.
	 */
	private void validateSql() {
		if(!isValid())
			return;
		
		String queryString = buildSoql();
		UiHelper.runWithProgress("Validating Sql and generated Soql...", IProgressMonitor.UNKNOWN, mon -> {
			return connection.countRecordsWithDeleted(queryString, dataloadType.isDmlPurge() || dataloadType.isDmlUndelete(), mon);
		});
		
		errorConsumer.accept(StatusMessage.info("Sql validated successfully"));
	}

	private void showGeneratedSoql() {
		if(!isValid())
			return;
		UiHelper.showText("Generated Soql", buildSoql());
	}
	
	/**
	 * Blank text is returned unchanged before any conversion, so an empty editor never reaches the
	 * converters.
	 */
	private String buildSoql() {
		String queryString = sqlEditor.getText();
		if(StringUtils.isBlank(queryString))
			return queryString;
		
		queryString = substituteVars(queryString);
		
		// The type predicates are tested in this order and the first true one picks the converter,
		// so a type that answers true to more than one is converted by the earliest match. A type
		// matching none throws, and isValid reports that as an error.
		if(dataloadType.isDmlDeleteType()) {
			return SfSqlUtils.convertDeleteToSoqlStmt(queryString);
		} else if(dataloadType.isDmlUpdate()) {
			return SfSqlUtils.convertUpdateToSoqlStmt(queryString, v -> formulaService.validate(v));
		} else if(dataloadType.isDmlPurge()) {
			return SfSqlUtils.convertPurgeToSoqlStmt(queryString);
		} else if(dataloadType.isDmlUndelete()) {
			return SfSqlUtils.convertUndeleteToSoqlStmt(queryString);
		} else {
			throw new UnsupportedOperationException("Unsupported dl type to view soql " + dataloadType);
		}
	}

	private void loadSql() {
		sqlEditor.setContent(EditorLanguage.sfsql, Dtils.emptyIfNull(props.getString("sql")));
	}
	
	@Override
	protected void checkSubclass() {
//		non-op
	}

	@Override
	protected void saveSettings() {
		// An empty editor is stored through nullIfEmpty rather than as the raw empty text.
		props.setString("sql", Dtils.nullIfEmpty(sqlEditor.getText()));
	}
	
	@Override
	public boolean isValid() {
		if(StringUtils.isBlank(sqlEditor.getText())) {
			errorConsumer.accept(StatusMessage.error("Please enter a valid sql " + dmlVerb() + " statement"));
			sqlEditor.setFocus();
			return false;
		}
		
		try {
			buildSoql();
		} catch(Exception ex) {
			errorConsumer.accept(StatusMessage.error(ex.getMessage()));
			sqlEditor.setFocus();
			return false;
		}

		return true;
	}
	
	private String dmlVerb() {
		// Only delete types are worded as "delete"; every other type reads as "update" in the
		// messages.
		return dataloadType.isDmlDeleteType() ?  "delete" : "update";
	}
	
	private String substituteVars(String queryString) {
		// Without a values file the query is returned untouched. With one, every variable that
		// extractVars finds is replaced by '' so the statement can be converted before real values
		// exist; a placeholder compared to Name, for example, becomes Name = ''.
		if(hasValuesFile()) {
			List<String> keys = Dtils.extractVars(queryString);
			
			for(String key: keys) {
				queryString = Dtils.replaceVar(queryString, key, "''");
			}			
		}
		return queryString;
	}

	private boolean hasValuesFile() {
		return Dtils.isNotBlank(props.getString("values_file"));
	}
}

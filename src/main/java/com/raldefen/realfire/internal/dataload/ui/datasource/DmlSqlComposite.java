/*
 * Options panel for SQL-style DML loads (delete, update, purge and undelete), whose statement is
 * kept under the sql property. buildSoql does the core work. It substitutes values from an
 * optional CSV input file into the statement's variables, then converts the statement to a SOQL
 * query according to the dataload type. isValid calls buildSoql to catch errors. The three buttons
 * validate the DML, show the generated SOQL, or count impacted records; remote work runs under the
 * connection's progress monitor, and results are posted back on the UI thread.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DmlSqlComposite extends AbstractOptionsPanel {
	private TextViewerWidget sqlText;
	private SalesforceConnection connection;
	private PropertiesBase<?> properties;
	private DataloadType dataloadType;
	/**
	 * Used by the update conversion, which checks each expression in the statement as a formula.
	 */
	private FormulaService formulaService = new FormulaServiceImpl();
	
	public DmlSqlComposite(Composite parent, SalesforceConnection connection, DataloadType dataloadType, 
			PropertiesBase<?> properties, Runnable changeListener, Consumer<StatusMessage> errorConsumer) {
		super(parent, properties, changeListener, errorConsumer);
		
		this.connection = connection;
		this.dataloadType = dataloadType;
		this.properties = properties;

		// Four columns: one for labels and three for buttons; the editor spans the last three on
		// its row.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		label.setText("Sql");

		sqlText = new TextViewerWidget(this);
		sqlText.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// An empty label fills the first column so the buttons line up under the editor.
		new Label(this, SWT.NONE);
		Button validateDmlBtn = new Button(this, SWT.NONE);
		validateDmlBtn.setText("Validate DML");
		validateDmlBtn.addSelectionListener(Utils.createSelectionAdapter(e -> validateDml()));

		Button viewSoqlBtn = new Button(this, SWT.NONE);
		viewSoqlBtn.setText("View Generated Soql");
		viewSoqlBtn.addSelectionListener(Utils.createSelectionAdapter(e -> {
			viewGeneratedSoql();
		}));
		
		Button impactedCountBtn = new Button(this, SWT.NONE);
		impactedCountBtn.setText("View Impacted Records Count");
		impactedCountBtn.addSelectionListener(Utils.createSelectionAdapter(e -> showImpactedRecordsCount()));

		loadSql();
	}

	/**
	 * With an input file, the message says the impact cannot be assessed; otherwise the generated
	 * SOQL is counted on the server. The SOQL is built before the progress run starts, since
	 * buildSoql reads the editor widget.
	 */
	private void showImpactedRecordsCount() {
		if (!isValid()) {
			return;
		}
		
		String soql = hasInputFile() ? null : buildSoql();
		connection.runWithProgress("Getting records count...", monitor -> {
			long count = 0;
			String message = null;
			
			if (hasInputFile()) {
				String csvFileName = properties.getString("values_input_file");
				count = CsvUtils.readFile(csvFileName).getRecords().size();
				
				message = "It is not possible to asses how many records would be impacted because"
						+ " this DML uses input file [" + properties.getString("values_input_file") + "]";
			} else {
				// For purge and undelete, the count is asked to include deleted records.
				count = connection.countRecordsWithDeleted(soql, 
						dataloadType.isDmlPurge() || dataloadType.isDmlUndelete(), monitor);
				
				message = "Specified " + dmlVerb() + " statement would impact about " + count + " records";
			}
			
			// Effectively final copy so the lambda can capture it; the info dialog is shown on the
			// UI thread.
			final String finalMessage = message;
			Utils.runInUiThread(() -> {
				Utils.showInfo("Impacted Records Count", finalMessage);
			});
		});
	}
	
	/**
	 * The statement must first convert to SOQL, which isValid checks, and then the server must
	 * accept a count query built from it. The count itself is thrown away.
	 */
	private void validateDml() {
		if (!isValid()) {
			return;
		}
		
		String soql = buildSoql();
		connection.runWithProgress("Validating DML", monitor -> {
			connection.countRecordsWithDeleted(soql, dataloadType.isDmlPurge() || dataloadType.isDmlUndelete(), monitor);

			Utils.runInUiThread(() -> {
				Utils.showInfo("DML Validated", "Specified DML is valid. When run it will execute soql [" + soql + "]");
			});
		});
	}
	
	/**
	 * Checks only for blank text; a conversion error from buildSoql is reported through
	 * handleError, not the error consumer.
	 */
	private void viewGeneratedSoql() {
		if (StringUtils.isBlank(sqlText.getText())) {
			errorConsumer.accept(StatusMessage.error("Please enter a valid sql " + dmlVerb() + " statement"));
			return;
		}

		try {
			Utils.showInfo("Generated Soql", buildSoql());
		} catch (Exception e) {
			Utils.handleError(e);
		}
	}

	/**
	 * Blank input is returned unchanged. Otherwise variables are substituted and the statement is
	 * converted by type, with the delete check first; any type not covered throws. Conversion
	 * errors reach the caller.
	 */
	private String buildSoql() {
		String sqlDml = sqlText.getText();
		if (StringUtils.isBlank(sqlDml)) {
			return sqlDml;
		}
		
		sqlDml = substituteValues(sqlDml);
		if (dataloadType.isDmlDeleteType()) {
			return SfSqlUtils.convertDeleteToSoqlStmt(sqlDml);
		} else if (dataloadType.isDmlUpdate()) {
			return SfSqlUtils.convertUpdateToSoqlStmt(sqlDml, expr -> formulaService.validate(expr));
		} else if (dataloadType.isDmlPurge()) {
			return SfSqlUtils.convertPurgeToSoqlStmt(sqlDml);
		} else if (dataloadType.isDmlUndelete()) {
			return SfSqlUtils.convertUndeleteToSoqlStmt(sqlDml);
		} else {
			throw new UnsupportedOperationException("Unsupported dl type to view soql " + dataloadType);
		}
	}

	private void loadSql() {
		sqlText.setContent(EditorLanguage.sfsql, Dtils.emptyIfNull(properties.getString("sql")));
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	protected void save() {
		properties.setString("sql", Dtils.nullIfEmpty(sqlText.getText()));
	}
	

	/**
	 * Blank text and any exception from building the SOQL both fail and move focus to the editor.
	 * Blank text is reported through errorConsumer, and conversion errors go to handleError.
	 */
	@Override
	public boolean isValid() {
		if (StringUtils.isBlank(sqlText.getText())) {
			errorConsumer.accept(StatusMessage.error("Please enter a valid sql " + dmlVerb() + " statement"));
			sqlText.setFocus();
			return false;
		}
		
		try {
			buildSoql();
		} catch (Exception e) {
			// validate expression will throw an exception
			Utils.handleError(e);
			sqlText.setFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Any type that is not a delete type is called "update" in messages.
	 */
	private String dmlVerb() {
		return dataloadType.isDmlDeleteType() ? "delete" : "update";
	}
	
	/**
	 * With an input file, each variable found in the statement is replaced by a comma-separated
	 * list of that column's values from every CSV row. With quoting on, a column holding a and b
	 * becomes 'a', 'b'. Without a file, the statement is returned unchanged.
	 */
	private String substituteValues(String sql) {
		if (hasInputFile()) {
			List<String> vars = Dtils.extractVars(sql);
			CsvContent content = CsvUtils.readFile(properties.getString("values_input_file"), 
					properties.getInt("values_per_query", 2, 1, 2));
			
			for (String var: vars) {
				String values = joinValues(content.getRecords(), var);
				sql = Dtils.replaceVar(sql, var, values);
			}
			
			return sql;
		} else {
			return sql;
		}
	}
	
	/**
	 * Values are joined with a comma and a space, in row order; a file with no rows gives an empty
	 * string.
	 */
	private String joinValues(List<Record> records, String field) {
		return records.stream().map(r -> quoteValue(r.getString(field))).collect(Collectors.joining(", "));
	}
	
	private String quoteValue(String value) {
		// Quoting defaults to on and wraps each value in single quotes, with its backslashes and
		// single quotes escaped as in any quoted SOQL string, so O'Brien becomes 'O\'Brien'.
		return properties.getBoolean("values_quoted", true)
				? "'" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'") + "'"
				: value;
	}
	
	/**
	 * A blank or missing values_input_file turns off substitution, and impacted records are then
	 * counted on the server.
	 */
	private boolean hasInputFile() {
		return Dtils.isNotBlank(properties.getString("values_input_file"));
	}
}

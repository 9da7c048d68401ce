/*
 * Finds the field list of a data load step's source, dispatching on the source type to Salesforce,
 * file or Google Sheets handling. For Salesforce sources, input mode parses the step's SOQL and
 * output mode describes the target object. Both open the named connection through connect, which
 * looks it up and connects under a progress dialog when needed. File and sheet sources yield
 * fields only in input mode. describeSobject returns object details for a Salesforce source with
 * an sobject set, and null in every other case.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.editor.csveditor2.CsvOptions;
import com.raldefen.realfire.internal.editor.csv.CsvFileReader;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class SourceFieldDiscovery {

	/**
	 * Throws BusinessException when no connection has the given name. A failed connect is only
	 * logged, so the connection is returned even if it is still not connected.
	 */
	public SalesforceConnection connect(String connectionName) {
		SalesforceConnection connection = ConnectionService.INSTANCE.findByName(connectionName);
		if (connection == null) {
			throw new BusinessException("Salesforce connection with name [" + connectionName + "] doesn't exist."
					+ " Please create connection with that name and try again.");
		}
		
		if (!connection.isConnected()) {
			try {
				Utils.runWithProgress("Connecting to " + connection.getName() + "...", IProgressMonitor.UNKNOWN, connection::connect);
			} catch (Exception e) {
				Utils.logError(e);
			}
		}
		
		return connection;
	}
	
	/**
	 * A null source gives an empty list, and a source type other than Salesforce, file or sheet
	 * throws UnsupportedOperationException. dataloadType and fullDescribe are used only for
	 * Salesforce sources.
	 */
	public List<Field> discoverFields(DataloadType dataloadType, StepSourceMode mode,
			StepSource dataSource, boolean fullDescribe) {
		
		List<Field> fields = null;
		if (dataSource == null) {
			fields = new ArrayList<>();
		} else if (dataSource.getType().isSfdc()) {
			fields = discoverSfdcFields(dataloadType, mode, dataSource, fullDescribe);
		} else if (dataSource.getType().isFile()) {
			fields = discoverFileFields(dataloadType, mode, dataSource, fullDescribe);
		} else if (dataSource.getType().isGsheet()) {
			fields = discoverGsheetFields(dataloadType, mode, dataSource, fullDescribe);
		} else {
			throw new UnsupportedOperationException("Discovering fields is not supported for source " + dataSource);
		}
		
		return fields;
	}
	
	/**
	 * Checked exceptions from reading the file pass through unchecked. Any missing piece gives an
	 * empty list: not input mode, a blank URL, an absent file, or an Excel file with no sheet
	 * name.
	 */
	@SneakyThrows
	private List<Field> discoverFileFields(DataloadType dataloadType, StepSourceMode mode,
			StepSource dataSource, boolean fullDescribe) {
		List<Field> fields = new ArrayList<>();
		if (mode.isInput() && StringUtils.isNotBlank(dataSource.getUrl())) {
			Url url = dataSource.getUrlObj();
			
			File file = new File(url.getPath());
			if (file.exists()) {
				// The format defaults to auto, in which case it is detected from the file name.
				FileFormat fileFormat = FileFormat.valueOf(dataSource.getString("file_format", "auto"));
				if (fileFormat.isAuto()) {
					fileFormat = FileFormat.detectFileFormat(file.getName());
				}
				
				if (fileFormat.isExcel()) {
					String selectedSheetName = dataSource.getString("excel_sheet_name");
					if (StringUtils.isNotBlank(selectedSheetName)) {
						// Only the chosen sheet is read, and try-with-resources closes the reader.
						try (ExcelStreamReader reader = new ExcelStreamReader(file)) {
							reader.readSheet(selectedSheetName);
							fields = reader.getFields();
						}
					}
				} else {
					// Non-Excel formats are read as delimited text, using the step's delimiter and
					// default CSV options.
					CsvFileReader csvFileReader = new CsvFileReader(fileFormat, 
							dataSource.getString("file_delimiter"), file,
							new CsvOptions());
					fields = csvFileReader.getFields();
				}
			}
		}
		return fields;
	}

	/**
	 * Looks up the data account named by the URL and opens the sheet with that account's
	 * credentials. The sheet is closed in finally, even if reading the fields fails.
	 */
	private List<Field> discoverGsheetFields(DataloadType dataloadType, StepSourceMode mode,
			StepSource dataSource, boolean fullDescribe) {
		List<Field> fields = new ArrayList<>();
		if (mode.isInput() && StringUtils.isNotBlank(dataSource.getUrl())) {
			Url url = dataSource.getUrlObj();
		
			DataAccount account = AccountRegistry.instance.findByName(url.getName());
			Gsheet gs = new Gsheet(GoogleAuthService.instance.getCredentials(account.getName(), account.getId()),
					dataSource.getString("gsheet_url"), dataSource.getString("gsheet_sheet_name"), false);
			try {
				fields = gs.getFields();
			} finally {
				gs.close();
			}
		}
		return fields;
	}
	
	private boolean hasValuesInputFile(StepSource dataSource) {
		return StringUtils.isNotBlank(dataSource.getString("values_input_file"));
	}

	/**
	 * Input mode lists the fields selected by the step's SOQL. Output mode lists the fields of the
	 * target object's describe for this dataload type, with Salesforce types mapped to data field
	 * types. The output check runs second, so if a mode reports both, the output list wins.
	 */
	private List<Field> discoverSfdcFields(DataloadType dataloadType, StepSourceMode mode, StepSource dataSource,
			boolean fullDescribe) {
		List<Field> fields = new ArrayList<>();
		if (mode.isInput()) {
			String soql = dataSource.getString("soql");
			if (StringUtils.isNotBlank(soql)) {
				// With a values input file, the SOQL holds variables; each is replaced by an empty
				// quoted string, '', so the statement can be parsed without the file's values.
				if (hasValuesInputFile(dataSource)) {
					List<String> vars = Dtils.extractVars(soql);
					for (String var: vars) {
						soql = Dtils.replaceVar(soql, var, "''");
					}
				}

				// The SOQL is expanded against the connection before parsing, and each field is
				// reported by the name it takes in the SOQL response.
				SfSqlVisitor visitor = SfSqlUtils.parse(ScriptExecutor.instance.expandSoql(connect(
						dataSource.getUrlObj().getName()), soql));
				// A script with no SOQL statement gives an empty list.
				if (visitor.getSoqlStatements().size() > 0) {
					fields = visitor.getSelectedFields().stream()
							.map(f -> new Field(f.getSoqlResponseName())).collect(Collectors.toList());
				}
			}
		}
		
		if (mode.isOutput()) {
			String sobjectName = dataSource.getString("sobject");
			if (StringUtils.isNotBlank(sobjectName)) {
				SalesforceConnection connection = connect(dataSource.getUrlObj().getName());
				fields = connection.describeObject(sobjectName, fullDescribe).getFields(dataloadType).stream()
										.map(f -> new Field(f.getName(), SfdcFieldType.toDataFieldType(SfdcFieldType.fromCode(f.getType()))))
										.collect(Collectors.toList());
			}
		}
		
		return fields;
	}
	
	/**
	 * Returns null for a null source, an untyped source, a non-Salesforce source, or a blank
	 * sobject; otherwise it connects and returns that object's details.
	 */
	public SobjectDetails describeSobject(DataloadType dataloadType, StepSourceMode mode,
			StepSource dataSource) {
		if (dataSource == null || dataSource.getType() == null || dataSource.getType().isSfdc() == false) {
			return null;
		}

		String sobjectName = dataSource.getString("sobject");
		if (Dtils.isBlank(sobjectName)) {
			return null;
		}
		
		SalesforceConnection connection = connect(dataSource.getUrlObj().getName());
		return connection.getObjectDetails(sobjectName);
	}
}

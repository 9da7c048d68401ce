/*
 * Caches the User records of one connection, queried once under a progress dialog and dropped by
 * reset. selectUsers offers the cached list in a searchable selection dialog. importUsers parses a
 * CSV file and turns each data row into a new or existing User record. It then sends the records
 * in batches under a progress dialog and resets the cache, so the next getUsers queries again.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.Utils;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The users of one connection: loaded once and kept until reset, picked in a dialog, imported
 * from a CSV file whose header row names User fields.
 */
public class UserManager {
	private SalesforceConnection connection;
	/**
	 * Null until the first getUsers and again after reset.
	 */
	private List<UserRecord> users;

	public UserManager(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void reset() {
		users = null;
	}

	public List<UserRecord> getUsers() {
		if (users == null) {
			// Each returned record is cast to UserRecord; a record of another class would throw
			// ClassCastException.
			users = Utils.runWithProgressDialog("Getting Users...", IProgressMonitor.UNKNOWN, monitor -> connection.queryAllRows(
					"select Id, Name, Username, Email, UserType, IsActive, ProfileId, Profile.Name, Title, Department, Division, "
							+ "UserRole.Name, Manager.Name, Profile.UserLicense.Name from User order by Name", monitor)
					.getRecords().stream().map(r -> (UserRecord) r).collect(Collectors.toList()));
		}
		return users;
	}

	/**
	 * An empty list when cancelled.
	 */
	public List<UserRecord> selectUsers(String title, boolean single) {
		DatatableBuilder<UserRecord> builder = new DatatableBuilder<UserRecord>()
				.setItems(getUsers()).setSearchable(true).setMultiSelect(!single);
		SelectionDialog<UserRecord> dialog = new SelectionDialog<>(Utils.getModalShell(), title,
				single ? "Select a User" : "Select one or more Users", builder);
		// Any return code other than zero, such as Cancel, counts as no selection.
		if (!Utils.isZero(dialog.open())) {
			return new ArrayList<>();
		}
		return dialog.getSelection();
	}

	public void importUsers(File file, ImportOptions options) {
		CsvParserSettings settings = new CsvParserSettings();
		// The header row is kept as the first parsed row, so its field names line up with the data
		// columns by position.
		settings.setHeaderExtractionEnabled(false);
		settings.setSkipEmptyLines(true);
		List<String[]> rows = new CsvParser(settings).parseAll(file, StandardCharsets.UTF_8);
		// An empty file, or one with only a header, has nothing to import.
		if (rows.size() < 2) {
			throw new BusinessException("The file has no Users to import");
		}
		String[] header = rows.get(0);
		// Any operation other than "update", ignoring case, inserts: "UPDATE" updates, while
		// "upsert" inserts.
		boolean insert = !"update".equalsIgnoreCase(options.getOperation());
		List<SfdcRecord> records = new ArrayList<>();
		for (String[] row : rows.subList(1, rows.size())) {
			SfdcRecord record = new SfdcRecord().setNew(insert);
			// Stops at the shorter of header and row, so extra cells and missing trailing cells
			// are ignored.
			for (int i = 0; i < header.length && i < row.length; i++) {
				String value = row[i];
				// A blank cell leaves the field unset rather than clearing it, and a column with a
				// blank header is skipped.
				if (Dtils.isBlank(value) || Dtils.isBlank(header[i])) {
					continue;
				}
				if ("Id".equalsIgnoreCase(header[i])) {
					// On insert the Id column is ignored.
					if (!insert) {
						record.setId(value);
					}
				} else if ("Username".equalsIgnoreCase(header[i]) && Dtils.isNotBlank(options.getUsernameSuffix())) {
					record.updateField(header[i], value + options.getUsernameSuffix());
				} else {
					record.updateField(header[i], value);
				}
			}
			if (!insert && Dtils.isBlank(record.getId())) {
				// Row numbers count the file's lines with the header as row 1: the first data row
				// is seen when records is empty, giving 0 + 2 = 2.
				throw new BusinessException("Row " + (records.size() + 2) + " has no Id: an update needs the Id of each User");
			}
			records.add(record);
		}
		List<String> errors = Utils.runWithProgressDialog("Importing Users...", records.size(), monitor -> {
			SobjectDetails details = connection.getObjectDetailsCached("User", monitor);
			List<String> list = new ArrayList<>();
			// A batch size of zero or less is treated as 1, so the loop always advances.
			int size = Math.max(1, options.getBatchSize());
			// Cancelling stops before the next batch; batches already sent are not undone here.
			for (int from = 0; from < records.size() && !monitor.isCanceled(); from += size) {
				List<SfdcRecord> batch = records.subList(from, Math.min(records.size(), from + size));
				// Copied so the record set does not hold a view backed by records.
				SfdcRecordSet set = new SfdcRecordSet(details, new ArrayList<>(batch));
				if (insert) {
					connection.insertRecords(set, monitor);
				} else {
					connection.updateRecords(set, monitor);
				}
				for (int i = 0; i < batch.size(); i++) {
					if (batch.get(i).isErrored()) {
						// For example, with a batch size of 200 the fourth record of the second
						// batch is row 200 + 3 + 2 = 205.
						list.add("Row " + (from + i + 2) + ": " + Dtils.toSpacedCsv(batch.get(i).getErrors()));
					}
				}
				monitor.worked(batch.size());
			}
			return list;
		});
		// Reached whenever the batch loop returns, including when rows failed, so the cache is
		// rebuilt to show the saved Users.
		reset();
		if (!errors.isEmpty()) {
			// Every failed row is listed in the single message.
			throw new BusinessException(errors.size() + " of " + records.size() + " Users failed. " + String.join("; ", errors));
		}
	}
}

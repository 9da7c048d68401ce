/*
 * Fills a context menu with copy and export actions over a grid's fields and records. The
 * top-level Copy and Export items act on the selection at once. The Copy Other and Export Other
 * submenus offer CSV, TSV, Excel and Gsheet variants for selected columns, selected records or all
 * records, plus a dialog entry. Records come as suppliers, so they are read only when an item
 * runs. Every action builds ExportSettings and hands them to runExportWithProgress, which exports
 * in a job and then shows file or URL actions on the UI thread; Excel and Gsheet items appear only
 * under the EssentialPlus license.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ExportMenu {

	public ExportMenu() {
		super();
	}

	// ------------------------------------------------------------------------
	// Public Interface
	// ------------------------------------------------------------------------
	public void addMenuItems(String title, MenuBuilder menuBuilder, List<Field> selectedFields, List<Field> allFields,
			int selectedCount, int totalCount, Supplier<List<Record>> selectedRecords,
			Supplier<List<Record>> allRecords, Consumer<MenuBuilder> copyOtherMore, Consumer<MenuBuilder> exportOtherMore) {

		// Copy Menu
		menuBuilder.addItem("Copy", () -> {
			// Plain copy uses TEXT with no header row and no Excel mode, covering the selected
			// fields of the selected records.
			exportToDestination(title, ExportFormat.TEXT, ExportDestination.clipboard, false, selectedFields,
					selectedRecords, null);
		});

		// Copy other Menu
		menuBuilder.addNamedMenu("Copy Other", (copyOtherMenuBuilder) -> {

			// See if any menu items need to be inserted before default items
			if (copyOtherMore != null) {
				// Caller-supplied items go first, split from the defaults by a separator; a null
				// callback adds neither.
				copyOtherMore.accept(copyOtherMenuBuilder);
				copyOtherMenuBuilder.addSeparator();
			}

			// Copy Header of all Columns
			copyOtherMenuBuilder.addItem("Copy Header as CSV",
					() -> exportToDestination(title, ExportFormat.CSV, ExportDestination.clipboard, true, allFields, null, null));
			// Like the CSV item above, it passes no record supplier, so only the column list and
			// the header flag go to the export.
			copyOtherMenuBuilder.addItem("Copy Header as TSV",
					() -> exportToDestination(title, ExportFormat.TSV, ExportDestination.clipboard, true, allFields, null, null));

			// Copy Selected Columns
			if (selectedFields != null && !selectedFields.isEmpty()) {
				copyOtherMenuBuilder.addSeparator();
				copyOtherMenuBuilder.addItem("Copy selected Columns as CSV", () -> exportToDestination(title,
						ExportFormat.CSV, ExportDestination.clipboard, true, selectedFields, allRecords, null));
				copyOtherMenuBuilder.addItem("Copy selected Columns as TSV", () -> exportToDestination(title,
						ExportFormat.TSV, ExportDestination.clipboard, true, selectedFields, allRecords, null));
			}

			// Copy Selected Records
			if (selectedCount > 0) {
				copyOtherMenuBuilder.addSeparator();
				copyOtherMenuBuilder.addItem("Copy selected (" + selectedCount + ") Records as CSV", () -> exportToDestination(
						title, ExportFormat.CSV, ExportDestination.clipboard, true, allFields, selectedRecords, null));
				copyOtherMenuBuilder.addItem("Copy selected (" + selectedCount + ") Records as TSV", () -> exportToDestination(
						title, ExportFormat.TSV, ExportDestination.clipboard, true, allFields, selectedRecords, null));
			}

			// Copy all Records in Data Grid
			String title1 = "Copy all (" + totalCount + ") Records in Data Grid as";
			// The all-records items are always added, even when totalCount is zero.
			copyOtherMenuBuilder.addSeparator();
			copyOtherMenuBuilder.addItem(title1 + " CSV", () -> exportToDestination(title, ExportFormat.CSV,
					ExportDestination.clipboard, true, allFields, allRecords, null));
			copyOtherMenuBuilder.addItem(title1 + " TSV", () -> exportToDestination(title, ExportFormat.TSV,
					ExportDestination.clipboard, true, allFields, allRecords, null));

			// Copy...
			copyOtherMenuBuilder.addSeparator();
			copyOtherMenuBuilder.addItem("Copy...", () -> {
				// The dialog is seeded with TSV, the clipboard target and the selected fields and
				// records.
				openExportDialog(title, ExportFormat.TSV, ExportDestination.clipboard, selectedFields, allFields,
						selectedCount, totalCount, selectedRecords, allRecords);
			});

		});

		// ------------------------------------------------------------------------
		// Export
		// ------------------------------------------------------------------------

		// Export Menu
		menuBuilder.addItem("Export", () -> {
			// Export goes straight to a save-file prompt and writes CSV with a header for the
			// selected fields and records.
			exportToDestination(title, ExportFormat.CSV, ExportDestination.file, true, selectedFields,
					selectedRecords, null);
		});

		// Export other Menu
		menuBuilder.addNamedMenu("Export Other", (exportOtherMenuBuilder) -> {

			// See if any menu items need to be inserted before default items
			if (exportOtherMore != null) {
				// Same ordering as in Copy Other: caller items first, then a separator.
				exportOtherMore.accept(exportOtherMenuBuilder);
				exportOtherMenuBuilder.addSeparator();
			}

			// Google Sheet menu for selected Columns
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				// Offers one entry per configured data account; the chosen entry exports the
				// selected columns over all records.
				addGsheetItem(exportOtherMenuBuilder, "Export selected Columns as Gsheet",
						(d) -> exportToGsheet(title, selectedFields, allRecords, d));
			}

			if (selectedFields != null && !selectedFields.isEmpty()) {
				// Excel Menu
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					// Excel exports pass add_sheet as the Excel option and are offered only under
					// EssentialPlus.
					exportOtherMenuBuilder.addItem("Export selected Columns as Excel",
							() -> exportToDestination(title, ExportFormat.Excel, ExportDestination.file, true, selectedFields,
									allRecords, ExcelWriteMode.add_sheet));
				}

				// CSV and TSV Menu
				exportOtherMenuBuilder.addItem("Export selected Columns as CSV", () -> exportToDestination(title,
						ExportFormat.CSV, ExportDestination.file, true, selectedFields, allRecords, null));
				exportOtherMenuBuilder.addItem("Export selected Columns as TSV", () -> exportToDestination(title,
						ExportFormat.TSV, ExportDestination.file, true, selectedFields, allRecords, null));
				exportOtherMenuBuilder.addSeparator();
			}

			// Export Selected Records
			String title1 = "Export selected (" + selectedCount + ") Records as";
			// The label prefix is built even when nothing is selected, but these items appear only
			// for at least one selected record.
			if (selectedCount > 0) {
				// Google Sheet menu for selected Records
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					addGsheetItem(exportOtherMenuBuilder, title1 + " Gsheet",
							(d) -> exportToGsheet(title, allFields, selectedRecords, d));
				}

				// Excel Menu
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					exportOtherMenuBuilder.addItem(title1 + " Excel", () -> exportToDestination(title, ExportFormat.Excel,
							ExportDestination.file, true, allFields, selectedRecords, ExcelWriteMode.add_sheet));
				}
				
				

				// CSV and TSV Menu
				exportOtherMenuBuilder.addItem(title1 + " CSV", () -> exportToDestination(title, ExportFormat.CSV,
						ExportDestination.file, true, allFields, selectedRecords, null));
				exportOtherMenuBuilder.addItem(title1 + " TSV", () -> exportToDestination(title, ExportFormat.TSV,
						ExportDestination.file, true, allFields, selectedRecords, null));
				exportOtherMenuBuilder.addSeparator();
			}

			// Export all Records in Data Grid
			title1 = "Export all (" + totalCount + ") Records in Data Grid as";

			// title1 now holds the all-records prefix, e.g. 120 rows give "Export all (120)
			// Records in Data Grid as".
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				addGsheetItem(exportOtherMenuBuilder, title1 + " Gsheet",
						(d) -> exportToGsheet(title, allFields, allRecords, d));
			}

			// Excel Menu
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				exportOtherMenuBuilder.addItem(title1 + " Excel", () -> exportToDestination(title, ExportFormat.Excel,
						ExportDestination.file, true, allFields, allRecords, ExcelWriteMode.add_sheet));
			}

			// CSV and TSV exports of all records need no license check.
			exportOtherMenuBuilder.addItem(title1 + " CSV", () -> exportToDestination(title, ExportFormat.CSV,
					ExportDestination.file, true, allFields, allRecords, null));

			exportOtherMenuBuilder.addItem(title1 + " TSV", () -> exportToDestination(title, ExportFormat.TSV,
					ExportDestination.file, true, allFields, allRecords, null));

			// Export...
			exportOtherMenuBuilder.addSeparator();
			exportOtherMenuBuilder.addItem("Export...", () -> {
				// The dialog is seeded with TSV and the file target, and openExportDialog runs
				// whatever the dialog returns.
				openExportDialog(title, ExportFormat.TSV, ExportDestination.file, selectedFields, allFields, selectedCount,
						totalCount, selectedRecords, allRecords);
			});

		});

	}

	/**
	 * Reads the registered accounts once, when the menu is built. With none, the item only
	 * explains how to add a Google account. Otherwise it opens a submenu with one entry per
	 * account name, and each entry passes its own account to the action.
	 */
	private void addGsheetItem(MenuBuilder menuBuilder, String label, Consumer<DataAccount> action) {
		List<DataAccount> accounts = AccountRegistry.instance.getAll();
		if (accounts.isEmpty()) {
			menuBuilder.addItem(label, () -> showGoogleAccountMissing());
		} else {
			menuBuilder.addNamedMenu(label, (googleAccountsBuilder) -> {
				for (DataAccount d : accounts) {
					googleAccountsBuilder.addItem(d.getName(), () -> action.accept(d));
				}
			});
		}
	}
	
	private void showGoogleAccountMissing() {
		// Only reports the missing account; no export runs.
		Utils.showError("Google Account not Configured", "To Export to Gsheet, Google Acccount needs to be added and authorized. "
				+ "You can add a Google Account from 'Data Accounts' view which can be opened via [Window Menu -> Show View -> Data Accounts].");
	}

	/**
	 * Opens the export dialog and, on a zero return code, runs the export with the settings the
	 * dialog hands back; any other code ends here without exporting.
	 */
	private void openExportDialog(String title, ExportFormat format, ExportDestination destination,
			List<Field> selectedFields, List<Field> allFields, int selectedCount, int totalCount,
			Supplier<List<Record>> selectedRecords, Supplier<List<Record>> allRecords) {

		// These settings only seed the dialog, which writes the user's choices into them.
		ExportSettings initialSettings = new ExportSettings().setName(title).setFields(selectedFields)
				.setRecords(selectedRecords).setFormat(format).setTarget(destination).setHeader(true);

		ExportDialog exportDialog = new ExportDialog(Utils.getModalShell(), title, selectedFields, allFields,
				selectedCount, totalCount, selectedRecords, allRecords, initialSettings);

		int rt = exportDialog.open();
		if (!Utils.isZero(rt)) {
			return;
		}

		ExportSettings settings = exportDialog.getSettings();
		// Only file targets have their path run through ensureSuffixIgnoreCase with the format
		// held by the returned settings.
		if (settings.getTarget().isFile()) {
			settings.setFilePath(
					Dtils.ensureSuffixIgnoreCase(settings.getFilePath(), settings.getFormat().getExtension()));
		}

		runExportWithProgress(settings);
	}

	// ------------------------------------------------------------------------
	// Internal Functions
	// ------------------------------------------------------------------------
	private void exportToDestination(String title, ExportFormat format, ExportDestination destination,
			boolean printHeader, List<Field> columns, Supplier<List<Record>> recordSupplier,
			ExcelWriteMode writeMode) {
		// File targets first ask for a path, proposing the title plus the format's extension, or
		// "data-export" when the title is blank; a blank choice cancels the export.
		String filePath = null;
		if (destination.isFile()) {
			String fileName = Dtils.ensureSuffixIgnoreCase(
					Dtils.firstNotBlank(title, "data-export"), format.getExtension());
			
			String selectedFile = Utils.chooseSaveFile(fileName, Dtils.listOf());
			if (Dtils.isBlank(selectedFile)) {
				return;
			}
			// The suffix is ensured again because the path returned by the save dialog may have
			// dropped it.
			filePath = Dtils.ensureSuffixIgnoreCase(selectedFile, format.getExtension());
		}

		// Non-file targets keep a null path; the sheet name falls back to "data-export" like the
		// file name.
		ExportSettings settings = new ExportSettings().setName(title).setFields(columns)
				.setRecords(recordSupplier).setFormat(format).setTarget(destination)
				.setExcelOption(writeMode).setHeader(printHeader).setFilePath(filePath)
				.setSheetName(Dtils.firstNotBlank(title, "data-export"));

		runExportWithProgress(settings);
	}
	
	/**
	 * Gsheet exports set no format and always ask for a header row; the account picked in the
	 * submenu is carried in the settings.
	 */
	private void exportToGsheet(String title, List<Field> selectedFields, Supplier<List<Record>> allRecords, DataAccount account) {
		ExportSettings settings = new ExportSettings().setName(title).setFields(selectedFields)
				.setRecords(allRecords).setTarget(ExportDestination.gsheet)
				.setAccount(account)
				.setHeader(true).setSheetName(Dtils.firstNotBlank(title, "data-export"));

		runExportWithProgress(settings);
	}

	private void runExportWithProgress(ExportSettings settings) {
		// The export runs inside the job from Utils.createJob, and its notices are posted back
		// through Utils.runInUiThread.
		Utils.createJob("Exporting Records...", (m) -> {
			ExportResult result = ExportService.instance.export(settings, m);

			Utils.runInUiThread(() -> {
				// Only file and Gsheet targets get a follow-up notice; clipboard exports end here
				// with no message.
				if (settings.getTarget().isFile()) {
					ActionsManager.INSTANCE.showFileActions(new File(settings.getFilePath()), "Records Exported",
							"Records have been exported to file at " + new File(settings.getFilePath()).getAbsolutePath());
				}

				if (settings.getTarget().isGsheet()) {
					ActionsManager.INSTANCE.showUrlActions(result.getUrl(), "Records Exported",
							"Records have been exported to Gsheet Url " + result.getUrl());
				}

			});
		});
	}

}

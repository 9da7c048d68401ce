/*
 * Builds the Copy and Export menus for one result set and turns each entry into an export run.
 * Each entry goes down one of three paths: exportDirect for a fixed format and target,
 * exportToGsheet for a chosen Google account, or openExportDialog, which lets the user edit the
 * settings in ExportDialog first. Each path fills a fresh ExportSettings and hands it to
 * runExport. runExport calls ExportService under a progress monitor and then shows file or URL
 * actions. Which entries appear depends on the field selection, the selected record count and the
 * license flag checked on LicenseFeatures.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Fills an MenuBuilder with Copy and Export entries for one result set.
 */
public class ExportMenus {

	/**
	 * selectedFields and selectedRecordsSupplier describe the user's current selection, while
	 * fields and recordsSupplier cover the whole result set. selectedCount decides whether the
	 * record-selection entries appear; totalCount is only passed on to ExportDialog. Either
	 * extra-actions consumer may be null, and then its block and separator are skipped. The
	 * top-level Copy entry writes TEXT without a header to the clipboard from the selection.
	 */
	public void addExportMenus(String name, MenuBuilder menu, 
			List<Field> selectedFields, List<Field> fields, 
			int selectedCount, int totalCount, Supplier<List<Record>> selectedRecordsSupplier, Supplier<List<Record>> recordsSupplier,
			Consumer<MenuBuilder> extraCopyActions, Consumer<MenuBuilder> extraExportActions) {
		
		// Copy actions
		menu.add("Copy", () -> exportDirect(name, ExportFormat.TEXT, ExportDestination.clipboard, false, selectedFields, selectedRecordsSupplier, null));
		
		menu.addSubMenu("Copy Other", m -> {
			
			// Caller-supplied actions go first, followed by a separator.
			if (extraCopyActions != null) {
				extraCopyActions.accept(m);
				m.addSeparator();
			}
			// No record supplier is passed, so these two entries give ExportService only the full
			// field list with the header flag set.
			m.add("Copy Header as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.clipboard, true, fields, null, null));
			m.add("Copy Header as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.clipboard, true, fields, null, null));
			
			// Column entries appear only with a non-empty field selection. They pair the selected
			// fields with all records.
			if (selectedFields != null && !selectedFields.isEmpty()) {
				m.addSeparator();
				m.add("Copy selected Columns as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.clipboard, true, selectedFields, recordsSupplier, null));
				m.add("Copy selected Columns as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.clipboard, true, selectedFields, recordsSupplier, null));
			}
			
			// Record-selection entries appear only when selectedCount > 0. They use all fields with
			// the selected records.
			if (selectedCount > 0) {
				m.addSeparator();
				m.add("Copy selected Records as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.clipboard, true, fields,
						selectedRecordsSupplier, null));
				m.add("Copy selected Records as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.clipboard, true, fields,
						selectedRecordsSupplier, null));
			}
			
			m.addSeparator();
			// These use every field and every record, whatever the current selection is.
			m.add("Copy all Records as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.clipboard, true, fields, recordsSupplier, null));
			m.add("Copy all Records as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.clipboard, true, fields, recordsSupplier, null));
			
			m.addSeparator();
			// Starts the dialog with TSV and the clipboard target. ExportDialog.restoreSelections
			// reads that target to preselect the Clipboard radio.
			m.add("Copy...", () -> openExportDialog(name, ExportFormat.TSV, ExportDestination.clipboard, selectedFields, fields, selectedCount, totalCount, selectedRecordsSupplier, recordsSupplier));
		});
		
		// Export actions
		menu.add("Export", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.file, true, selectedFields, selectedRecordsSupplier, null));

		menu.addSubMenu("Export Other", m -> {
			
			if (extraExportActions != null) {
				extraExportActions.accept(m);
				m.addSeparator();
			}
			
			// Gsheet and Excel entries are added only when the license feature flags allow them.
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				// This entry sits outside the field-selection check below, so it appears whenever
				// the license flag allows. It pairs selectedFields with all records.
				addGsheetMenu(m, "Export selected Columns as Gsheet", a -> {
					exportToGsheet(name, selectedFields, recordsSupplier, a);
				});
			}
			
			if (selectedFields != null && !selectedFields.isEmpty()) {
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					// Excel entries pass ExcelWriteMode.add_sheet, while the CSV and TSV entries
					// pass null as the Excel option.
					m.add("Export selected Columns as Excel",
							() -> exportDirect(name, ExportFormat.Excel, ExportDestination.file, true, 
									selectedFields, recordsSupplier, ExcelWriteMode.add_sheet));
				}
				
				m.add("Export selected Columns as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.file, true, 
						selectedFields, recordsSupplier, null));
				m.add("Export selected Columns as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.file, true, 
						selectedFields, recordsSupplier, null));
				
				m.addSeparator();
			}

			// Mirrors the selected-records block of Copy Other: all fields with the selected
			// records, followed by a separator.
			if (selectedCount > 0) {
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					addGsheetMenu(m, "Export selected Records as Gsheet", a -> {
						exportToGsheet(name, fields, selectedRecordsSupplier, a);
					});
				}
				
				if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
					m.add("Export selected Records as Excel", () -> exportDirect(name, ExportFormat.Excel, ExportDestination.file, true, fields, 
						selectedRecordsSupplier, ExcelWriteMode.add_sheet));
				}
				
				m.add("Export selected Records as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.file, true, fields,
						selectedRecordsSupplier, null));
				m.add("Export selected Records as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.file, true, fields,
						selectedRecordsSupplier, null));
				m.addSeparator();
			}

			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				addGsheetMenu(m, "Export all Records as Gsheet", a -> {
					exportToGsheet(name, fields, recordsSupplier, a);
				});
			}
			if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
				m.add("Export all Records as Excel", () -> exportDirect(name, ExportFormat.Excel, ExportDestination.file, 
						true, fields, recordsSupplier, ExcelWriteMode.add_sheet));
			}
			m.add("Export all Records as CSV", () -> exportDirect(name, ExportFormat.CSV, ExportDestination.file, true, fields, recordsSupplier, null));
			m.add("Export all Records as TSV", () -> exportDirect(name, ExportFormat.TSV, ExportDestination.file, true, fields, recordsSupplier, null));

			m.addSeparator();
			// Same dialog as Copy..., but with the file target, so the File radio and its path
			// chooser are shown first.
			m.add("Export...", () -> openExportDialog(name, ExportFormat.TSV, ExportDestination.file, selectedFields, fields,
					selectedCount, totalCount, selectedRecordsSupplier, recordsSupplier));
		});
		
	}

	/**
	 * The account list is read when this method runs, not when an item is chosen. Each item's
	 * callback captures its own loop account and passes it to action.
	 */
	private void addGsheetMenu(MenuBuilder m, String menuLabel, Consumer<DataAccount> action) {
		List<DataAccount> accounts = AccountRegistry.instance.getAll();
		// With no accounts, the entry only explains how to add one. Otherwise each account gets
		// its own item in a submenu.
		if (accounts.isEmpty()) {
			m.add(menuLabel, this::showGsheetNotConfigured);
		} else {
			m.addSubMenu(menuLabel, sm -> {
				for (DataAccount a : accounts) {
					sm.add(a.getName(), () -> {
						action.accept(a);
					});
				}
			});
		}
	}

	/**
	 * Shown in place of an account submenu when AccountRegistry returns no accounts.
	 */
	private void showGsheetNotConfigured() {
		UiHelper.showWarning("Google Account not Configured",
				"To Export to Gsheet, Google Acccount needs to be added and authorized. You can add a Google Account from 'Data Accounts' view which can be opened via [Window Menu -> Show View -> Data Accounts].");

	}

	/**
	 * format and target only seed the dialog, and the user may change both. ExportDialog edits
	 * this same settings object on OK and returns it through getSettings, so nothing needs copying
	 * back.
	 */
	private void openExportDialog(String name, ExportFormat format, ExportDestination target, 
			List<Field> selectedFields, List<Field> fields, 
			int selectedCount, int totalCount, Supplier<List<Record>> selectedRecordsSupplier,
			Supplier<List<Record>> recordsSupplier) {

		// The dialog starts from the selected fields and records, with a header row.
		ExportSettings settings = new ExportSettings()
				.setName(name)
				.setFields(selectedFields)
				.setRecords(selectedRecordsSupplier)
				.setFormat(format)
				.setTarget(target)
				.setHeader(true);
		
		ExportDialog d = new ExportDialog(UiHelper.getShell(), name, 
				selectedFields, fields, 
				selectedCount, totalCount, selectedRecordsSupplier, recordsSupplier, settings);
        // Cancel exports nothing.
        if (!UiHelper.isOk(d.open())) {
        	return;
        }
        
        // For clipboard targets the dialog set the file path to null. For Gsheet it filled in the
        // spreadsheet id, name, account and tab instead.
        ExportSettings exportSettings = d.getSettings();
        // The dialog may change the format, so the file path is given that format's extension
        // again.
        if (exportSettings.getTarget().isFile()) {
        	exportSettings.setFilePath(Dtils.ensureSuffixIgnoreCase(exportSettings.getFilePath(), exportSettings.getFormat().getExtension()));
        }
        
        runExport(exportSettings);
	}

	/**
	 * header controls the header row. excelOption is non-null only for the Excel entries. For a
	 * file target the user is asked for a name before any settings are built.
	 */
	private void exportDirect(String name, ExportFormat format, ExportDestination target, boolean header, 
			List<Field> fields, Supplier<List<Record>> recordsSupplier, 
			ExcelWriteMode excelOption) {
		
		// Stays null for clipboard targets, so their settings carry no file path.
		String fileName = null;
		if (target.isFile()) {
			// Suggests the query name, or "data-export", with the format's extension. A blank
			// answer aborts the export.
			String tmpName = UiHelper.askFileName(
					Dtils.ensureSuffixIgnoreCase(Dtils.firstNotBlank(name, "data-export"), format.getExtension()),
					Dtils.listOf());
			
			if (Dtils.isBlank(tmpName)) {
				return;
			}

			// The extension is applied again in case the chosen name dropped it.
			fileName = Dtils.ensureSuffixIgnoreCase(tmpName, format.getExtension());
		}
		
		// The sheet name is set for every format, not only Excel, from the query name or
		// "data-export".
		ExportSettings settings = new ExportSettings()
				.setName(name)
				.setFields(fields)
				.setRecords(recordsSupplier)
				.setFormat(format)
				.setTarget(target)
				.setExcelOption(excelOption)
				.setHeader(header)
				.setFilePath(fileName)
				.setSheetName(Dtils.firstNotBlank(name, "data-export"));

		runExport(settings);
	}

	/**
	 * Called from the per-account Gsheet items built by addGsheetMenu.
	 */
	private void exportToGsheet(String name, List<Field> fields, Supplier<List<Record>> recordsSupplier, DataAccount a) {
		// No format is set for a Gsheet export, and the target account is passed explicitly.
		ExportSettings settings = new ExportSettings()
				.setName(name)
				.setFields(fields)
				.setRecords(recordsSupplier)
				.setTarget(ExportDestination.gsheet)
				.setAccount(a)
				.setHeader(true)
				.setSheetName(Dtils.firstNotBlank(name, "data-export"));
		
		runExport(settings);
	}
	
	/**
	 * exportDirect, exportToGsheet and openExportDialog all end here. A file target needs a
	 * non-null file path at this point, which exportDirect and the dialog supply.
	 */
	private void runExport(ExportSettings settings) {
		// The export runs under a progress monitor. Notifications are posted afterwards through
		// UiHelper.runLater.
		UiHelper.runWithProgress("Exporting Records...", m -> {
			// The result is read only by the Gsheet notification below, for its URL.
			ExportResult result = ExportService.instance.export(settings, m);
			UiHelper.runLater(() -> {
				if (settings.getTarget().isFile()) {
					// The message resolves the path with getAbsolutePath, so a relative name is
					// shown in full.
					ActionsManager.INSTANCE.showFileActions(new File(settings.getFilePath()), "Records Exported", "Records have been exported to file at " + new File(settings.getFilePath()).getAbsolutePath());
				}

				// The Gsheet notification uses the URL returned in the export result.
				if (settings.getTarget().isGsheet()) {
					ActionsManager.INSTANCE.showUrlActions(result.getUrl(), "Records Exported", "Records have been exported to Gsheet Url " + result.getUrl());
				}
			});
		});
	}

}

/*
 * Dialog for zip backups of the common data folder. Create walks that folder and zips its regular
 * files, leaving out those under the top-level cache, temp and logs folders. Restore unzips one
 * chosen backup over the folder, sets the restore flag and restarts the workbench. Delete removes
 * the chosen zips. The zips live in a backups folder under the workspace directory, and the table
 * lists them newest first, reloaded after each create and delete.
 */
package com.raldefen.realfire.internal.sync;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists, creates, restores and deletes zip backups of the common data folder (settings,
 * dataloads, files...). Caches, temp files and logs are left out. Backups are kept beside the
 * folder, so a backup never holds another.
 */
public class BackupsDialog extends BaseDialog2 {
	/**
	 * Matched against the first path segment only, so a top-level cache folder is skipped while
	 * settings/cache/x.json is kept.
	 */
	private static final Set<String> SKIPPED = Set.of("cache", "temp", "logs");
	private DataTableWidget<File> table;

	public BackupsDialog(Shell parentShell) {
		super(parentShell, "BackupsDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Backups");
		setMessage("Backups hold the settings, dataloads and files of Realfire. Restoring one restarts the application");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		Utils.createButton(container, "Create Backup", this::createBackup);
		Utils.createButton(container, "Restore", this::restoreSelected);
		Utils.createButton(container, "Delete", this::deleteSelected);
		Utils.createButton(container, "Open Folder", () -> Utils.openFolderOf(backupsDir()));

		DataTableBuilder<File> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setHeaderVisible(true);
		builder.setMultiSelect(true);
		builder.addColumn("Name", 300, f -> f.getName());
		// The file's modification time is shown as the creation time, in the system zone.
		builder.addDateColumn("Created", 200, f -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()));
		builder.addColumn("Size", 100, f -> Dtils.formatBytes(f.length()));
		table = new DataTableWidget<>(container, builder);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		refresh();
		return area;
	}

	private File dataDir() {
		return new File(WorkspaceManager.instance.getRfcommonDir());
	}

	private File backupsDir() {
		File dir = new File(WorkspaceManager.instance.getWorkspaceDir(), "backups");
		// mkdirs on every call so listing, zipping and Open Folder work on first use; when the
		// folder already exists it does nothing.
		dir.mkdirs();
		return dir;
	}

	private void refresh() {
		// listFiles returns null when the folder cannot be listed, hence the empty-array fallback.
		File[] files = backupsDir().listFiles(f -> f.isFile() && f.getName().endsWith(".zip"));
		table.setItems(Arrays.stream(files == null ? new File[0] : files)
				.sorted(Comparator.comparing(File::lastModified).reversed()).collect(Collectors.toList()));
	}

	private void createBackup() {
		// The yyyyMMdd-HHmmss pattern puts the largest time unit first, so names sort in creation
		// order.
		String name = "backup-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(ZonedDateTime.now()) + ".zip";
		File zip = new File(backupsDir(), name);
		Utils.runWithProgress("Creating Backup...", IProgressMonitor.UNKNOWN, monitor -> zipDir(dataDir().toPath(), zip));
		refresh();
	}

	private void zipDir(Path root, File zip) {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())); Stream<Path> paths = Files.walk(root)) {
			for (Path p : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path rel = root.relativize(p);
				// getName(0) is the top-level folder name for nested files, or the file name
				// itself for files directly in root.
				if (SKIPPED.contains(rel.getName(0).toString()))
					continue;
				// Zip entry names need forward slashes, so on Windows settings\a.json becomes
				// settings/a.json.
				out.putNextEntry(new ZipEntry(rel.toString().replace(File.separatorChar, '/')));
				Files.copy(p, out);
				out.closeEntry();
			}
		} catch (IOException e) {
			// The partial zip is deleted so a failed run leaves no broken backup in the list.
			Dtils.deleteFileQuietly(zip);
			throw new SystemException("Exception while creating backup " + zip, e);
		}
	}

	private void restoreSelected() {
		List<File> selected = table.getItems();
		// Exactly one item is required; zero or several set the dialog's error message and stop.
		if (selected.size() != 1) {
			setErrorMessage("Please select one backup and try again");
			return;
		}
		File zip = selected.get(0);
		if (!Utils.askQuestion("Restore Backup?", "Settings, dataloads and files will be replaced by those in [" + zip.getName()
				+ "] and the application will be restarted. Are you sure you want to continue?"))
			return;
		// Files in the zip overwrite their counterparts; files in the data folder that the zip
		// lacks are left in place.
		Utils.runWithProgress("Restoring Backup...", IProgressMonitor.UNKNOWN, monitor -> unzip(zip, dataDir().toPath()));
		// Keeps the shutdown from writing the settings in memory over the restored ones.
		Application.RESTORE_IN_PROGRESS = true;
		// The dialog is closed before the restart is requested.
		close();
		Utils.restartWorkbench();
	}

	private void unzip(File zip, Path root) {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// Normalising and then checking the prefix stops an entry such as ../x from
				// writing outside root; such an entry throws and ends the restore at that point.
				Path target = root.resolve(e.getName()).normalize();
				if (!target.startsWith(root))
					throw new SystemException("Invalid entry in backup: " + e.getName());
				// Directory entries are skipped, because each file's parent folders are created
				// just before it is written.
				if (e.isDirectory())
					continue;
				Files.createDirectories(target.getParent());
				// Files.copy reads the ZipInputStream only up to the end of the current entry, so
				// the loop continues at the next one.
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new SystemException("Exception while restoring backup " + zip, e);
		}
	}

	private void deleteSelected() {
		List<File> selected = table.getItems();
		// An empty list returns before the confirmation is shown.
		if (selected.isEmpty())
			return;
		if (!Utils.askQuestion("Delete Backups?", "Are you sure you want to delete " + selected.size() + " backup(s)?"))
			return;
		selected.forEach(Dtils::deleteFileQuietly);
		refresh();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Close button is the only button in the bar and is the default.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID)
			close();
		else
			super.buttonPressed(buttonId);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

}

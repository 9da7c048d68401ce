/*
 * The dialog area gathers a source folder, a subfolder flag and an output path. On OK it validates
 * them, writes the whole manifest, closes, and then reports how many files were listed.
 * writeManifest lists the regular files, skipping the manifest file itself, sorts them and writes
 * one quoted CSV row for each. A write failure escapes as a SystemException before the dialog
 * closes.
 */
package com.raldefen.realfire.internal.manifest;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes a CSV manifest of the files in a folder, one row per file with the Title, PathOnClient
 * and VersionData columns a file (ContentVersion) import maps. VersionData is the path relative
 * to the folder, to be used with that folder as the import's attachments folder.
 */
public class FileUploadManifestDialog extends BaseDialog2 {
	private FilePathChooser folderField;
	private FilePathChooser outputField;
	private Button subfoldersButton;

	public FileUploadManifestDialog(Shell parentShell) {
		super(parentShell, "FileUploadManifestDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Generate File Upload Manifest File");
		setMessage("Select the folder of the files to upload and the manifest file to write, and click Ok");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new HelpLabel(container, "Files Folder", "Folder holding the files to upload");
		folderField = new FilePathChooser(container, new FileChooserOptions().setSelectionMode(PathTarget.folder).setDialogMode(OpenSaveMode.open));
		folderField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new HelpLabel(container, "Include Subfolders", "If checked, files of the subfolders are listed too");
		subfoldersButton = new Button(container, SWT.CHECK);
		// Subfolders are included by default.
		subfoldersButton.setSelection(true);

		new HelpLabel(container, "Manifest File", "CSV file to write the manifest to");
		outputField = new FilePathChooser(container, new FileChooserOptions().setSelectionMode(PathTarget.file).setExtension(".csv")
				.setDialogMode(OpenSaveMode.save));
		outputField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return area;
	}

	@Override
	protected void okPressed() {
		String folder = folderField.getPath();
		String output = outputField.getPath();
		// A blank path or one that is not an existing folder keeps the dialog open with a message.
		if (Dtils.isBlank(folder) || !new File(folder).isDirectory()) {
			setErrorMessage("Please select an existing files folder");
			return;
		}
		// Only blankness is checked here; an output folder that does not exist fails later in
		// writeManifest as a SystemException.
		if (Dtils.isBlank(output)) {
			setErrorMessage("Please select the manifest file");
			return;
		}
		Path root = new File(folder).toPath();
		File outFile = new File(output);
		// Writing happens before super.okPressed, so a failed write leaves the dialog open.
		int count = writeManifest(root, subfoldersButton.getSelection(), outFile);
		super.okPressed();
		Utils.showInfo("Manifest Generated", count + " file(s) listed in " + outFile.getAbsolutePath());
	}

	private int writeManifest(Path root, boolean subfolders, File outFile) {
		// Files.walk descends every level and also yields the root folder itself, while Files.list
		// reads one level only; try-with-resources closes the stream and the directory handles it
		// holds.
		try (Stream<Path> paths = subfolders ? Files.walk(root) : Files.list(root)) {
			// Dropping the output file stops a manifest saved inside the scanned folder from
			// listing itself; sorting by path keeps the row order the same on every run.
			List<Path> files = paths.filter(Files::isRegularFile).filter(p -> !p.toFile().equals(outFile.getAbsoluteFile()))
					.sorted().collect(Collectors.toList());
			StringBuilder sb = new StringBuilder("Title,PathOnClient,VersionData\n");
			for (Path p : files) {
				String name = p.getFileName().toString();
				// Relative path with '/' separators on every platform, e.g. a file at
				// root/reports/q1.pdf gives "reports/q1.pdf".
				String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
				// The title drops only the last extension: "report.v2.pdf" gives "report.v2", a
				// name without a dot stays whole, and ".env" gives an empty title.
				sb.append(csv(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name)).append(',')
						.append(csv(name)).append(',').append(csv(rel)).append('\n');
			}
			// The CSV is built in memory and written in one call, which creates the file or
			// overwrites an existing one.
			Files.writeString(outFile.toPath(), sb.toString(), StandardCharsets.UTF_8);
			return files.size();
		} catch (IOException e) {
			throw new SystemException("Exception while writing manifest file " + outFile, e);
		}
	}

	/**
	 * Every value is quoted and inner quotes are doubled, so commas stay inside the field: He said
	 * "hi" becomes "He said ""hi""".
	 */
	private static String csv(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 320);
	}

}

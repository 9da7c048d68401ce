/*
 * Opens the CSV editor after a license check inside Utils.runChecked, on a file given as the
 * trigger event's data or else on a path the user picks in a save dialog. createNewFileStore
 * separately makes a unique workspace CSV file whose text is one header line, column1.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewCsvFileHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) {
		Utils.runChecked(() -> {
			LicenseFeatures.INSTANCE.requireLicense();
			
			FileStoreEditorInput file = null;
			
			if(event!=null && event.getTrigger()!=null) {
				file = (FileStoreEditorInput)((Event)event.getTrigger()).data;
			}
	
			if(file == null) {
				String filePath = Utils.chooseSaveFile("csv-file.csv", Dtils.listOf(new String[]{"csv"}));
				// Cancelling the save dialog, or any blank path, ends the command without opening
				// an editor.
				if(Dtils.isBlank(filePath)) return;
				
				File newFile = new File(filePath);
				if(newFile.exists()) {
					// A file already at the chosen path is deleted, so the editor input is built
					// on a path with no file.
					newFile.delete();
				}
				file = new FileStoreEditorInput(new LocalFile(new File(filePath)));
			}
	
			Utils.getActivePage2().openEditor(file, "com.raldefen.realfire.ui.editor.csveditor.CsvEditor");
		});

		return null;
	}

	public static IFileStore createNewFileStore(String contents) {
		return new LocalFile(new File(WorkspaceManager.instance.createUniqueFile("csv-file", null, "csv", "column1\n")));
	}

}

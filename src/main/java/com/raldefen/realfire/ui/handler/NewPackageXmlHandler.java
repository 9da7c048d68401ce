/*
 * Opens the package XML editor after a license check inside Utils.runChecked. A file passed as the
 * trigger event's data is used as is; otherwise a new uniquely named workspace XML file is created
 * with no initial contents.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewPackageXmlHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) {
		Utils.runChecked(() -> {
			LicenseFeatures.INSTANCE.requireLicense();
			
			FileStoreEditorInput file = null;
			
			if(event!=null && event.getTrigger()!=null) {
				// The trigger's data must be a FileStoreEditorInput or null; any other type fails
				// the cast.
				file = (FileStoreEditorInput)((Event)event.getTrigger()).data;
			}
	
			if(file == null) {
				File newFile = new File(WorkspaceManager.instance.createUniqueFile("realfire-metadata", "-package", "xml", null));
				file = new FileStoreEditorInput(new LocalFile(newFile));
			}
	
			Utils.getActivePage2().openEditor(file, "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor");
		});

		return null;
	}

}

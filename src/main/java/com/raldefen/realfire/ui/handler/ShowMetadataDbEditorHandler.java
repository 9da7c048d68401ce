/*
 * Runs the license check for "Schema DB", then opens the most recently modified .sql file under
 * the workspace files directory in the SQL editor. When no such file exists, the event goes to
 * NewMetadataDbSqlEditorHandler instead. Unlike the Apex and query handlers, no connection is
 * attached to the editor input.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ShowMetadataDbEditorHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // The license check comes first, before any files are scanned or editors opened.
        LicenseFeatures.INSTANCE.requireProfessionalPlus("Schema DB");

        Collection<File> filesList = FileUtils.listFiles(new File(WorkspaceManager.instance.getFilesDir()), new SuffixFileFilter(".sql"),
                TrueFileFilter.INSTANCE);
        // most recently modified file first
        Comparator<File> comparator = (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified());
        // Timestamps sort newest first, so a file modified at 2000 is picked over one modified at
        // 1000.
        Optional<File> fileOpt = filesList.stream().sorted(comparator.reversed()).findFirst();

        if (!fileOpt.isPresent()) {
            Utils.runChecked(() -> new NewMetadataDbSqlEditorHandler().execute(event));
            return;
        }

        // A plain FileStoreEditorInput is used, so the SQL editor receives only the file.
        Utils.openEditor2("com.raldefen.realfire.ui.editor.sqleditor.SqlEditor", new FileStoreEditorInput(new LocalFile(fileOpt.get())));
    }

}

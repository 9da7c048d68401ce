/*
 * Opens the most recently modified .apex file under the workspace files directory in the Apex
 * editor, or passes the event to NewApexEditorHandler when there is none. The file goes into an
 * ApexEditorInput that carries the event's "connection" parameter.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;

public class ShowApexEditorHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // TrueFileFilter makes the listing descend into every subdirectory, and the ".apex" suffix
        // match is case-sensitive.
        Collection<File> filesList = FileUtils.listFiles(new File(WorkspaceManager.instance.getFilesDir()), new SuffixFileFilter(".apex"),
                TrueFileFilter.INSTANCE);
        // most recently modified file first
        Comparator<File> comparator = (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified());
        // Reversing the ascending comparator puts later timestamps first, so with a.apex at 1000
        // and b.apex at 2000 b.apex is chosen.
        Optional<File> fileOpt = filesList.stream().sorted(comparator.reversed()).findFirst();

        if (!fileOpt.isPresent()) {
            Utils.runChecked(() -> new NewApexEditorHandler().execute(event));
            return;
        }

        ApexEditorInput input = new ApexEditorInput(null, new LocalFile(fileOpt.get()));
        // A null event leaves the input without a connection instead of failing on getParam.
        input.setConnection(event == null ? null : (SalesforceConnection)event.getParam("connection"));
        Utils.openEditor2("com.raldefen.ui.editor.apexeditor.ApexEditor", input);
    }

}

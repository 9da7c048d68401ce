/*
 * Opens the most recently modified .sfsql file under the workspace files directory in the query
 * editor, or passes the event to NewQueryEditorHandler when there is none. The event's
 * "connection" parameter is put on the new editor input. It is also pushed to any query editors
 * already open for that input before the editor is opened.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.IEditorPart;

public class ShowQueryEditorHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // The listing descends into every subdirectory and matches the ".sfsql" suffix
        // case-sensitively.
        Collection<File> filesList = FileUtils.listFiles(new File(WorkspaceManager.instance.getFilesDir()), new SuffixFileFilter(".sfsql"),
                TrueFileFilter.INSTANCE);
        // most recently modified file first
        Comparator<File> comparator = (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified());
        // With x.sfsql at 1000 and y.sfsql at 2000, the reversed comparator yields y.sfsql first.
        Optional<File> fileOpt = filesList.stream().sorted(comparator.reversed()).findFirst();

        if (!fileOpt.isPresent()) {
            Utils.runChecked(() -> new NewQueryEditorHandler().execute(event));
            return;
        }

        QueryEditorInput queryInput = new QueryEditorInput(null, new LocalFile(fileOpt.get()));
        // The same connection, null when there is no event, is used both for the new input and for
        // editors already open.
        SalesforceConnection connection = event == null ? null : (SalesforceConnection)event.getParam("connection");
        queryInput.setConnection(connection);

        // Editors already showing this input keep their own state, so they get the connection set
        // on them directly before openEditor2 is called.
        List<IEditorPart> editors = Utils.findEditorParts("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", queryInput);
        if (editors != null && !editors.isEmpty()) {
            editors.forEach(e -> ((QueryEditor)e).setConnection(connection));
        }

        Utils.openEditor2("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", queryInput);
    }

}

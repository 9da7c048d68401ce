/*
 * A project property page that shows and edits one setting: the metadata source path that
 * ProjectService stores for the selected project. createContents resolves the page element to an
 * IProject and fills a two-column grid with a labelled text field and a wrapping help note.
 * performOk writes the field back and then runs the standard OK handling.
 */
package com.raldefen.realfire.ui.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.ProjectService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class RealfireSourceConnectionPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

    private IProject project;
    private Text  txtMetadataPath;

    @Override
    protected Control createContents(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(Utils.fillGridData());

        this.project = (IProject) getElement().getAdapter(IResource.class);

        SubscribedComposite comp = new SubscribedComposite(parent, SWT.NULL, 2);
        // If the element does not adapt to a project, the page shows an empty composite and
        // txtMetadataPath is never created.
        if ( project == null) {
            return comp;
        }

        Label l1 = new Label(comp, SWT.NULL);
        l1.setText("Metadata Source Path");
        txtMetadataPath = new Text(comp, SWT.BORDER);
        // A null stored path shows as an empty field, and performOk turns an empty field back into
        // null, so clearing the text clears the setting.
        txtMetadataPath.setText(Dtils.emptyIfNull( ProjectService.instance.getMetadataPath(project)) );
        txtMetadataPath.setLayoutData(Utils.grabHorizontalGridData());

        // This empty label fills the first grid column, so the help text lines up under the text
        // field in the second column.
        new Label(comp, SWT.NULL);
        Label l2 = new Label(comp, SWT.WRAP);
        l2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        l2.setText("Path with in this Source Connection that points to Metadata source.\nThis path should contain metadata folders like classes, pages etc.,");

        return comp;
    }

    public boolean performOk() {
        Utils.runChecked( () -> {
            ProjectService.instance.setMetadataPath(project, Dtils.nullIfEmpty( txtMetadataPath.getText()));
        });

        return super.performOk();
    }

}

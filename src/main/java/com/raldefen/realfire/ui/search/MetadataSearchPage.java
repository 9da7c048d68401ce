/*
 * A search dialog page that handles both search and replace over metadata files. createControl
 * must run first, because it builds the wrapping composite and the MetadataSearchWidget that both
 * actions read. performAction checks the widget and then starts a background job that passes the
 * request and the job's progress monitor to MetadataSearchHelper. performReplace checks the widget
 * the same way but calls the helper directly with the container's runnable context, so
 * setContainer must have been called beforehand. The title, description and image setters are
 * ignored, and the getters return fixed values.
 */
package com.raldefen.realfire.ui.search;

import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchHelper;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchWidget;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.IReplacePage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataSearchPage implements IReplacePage, ISearchPage {
    public static final String ID = "com.raldefen.realfire.ui.search.MetadataSearch";

    private Composite comp;
    private String message;
    private ISearchPageContainer container;

    private MetadataSearchWidget widget;

    @Override
    public void createControl(Composite parent) {
        comp = new Composite(parent, SWT.NONE);
        // The widget is a child of comp, so disposing comp alone also releases the widget.
        widget = new MetadataSearchWidget(comp);
    }

    @Override
    public void dispose() {
        Utils.disposeControl(comp);
    }

    @Override
    public Control getControl() {
        return comp;
    }

    @Override
    public String getDescription() {
        return "Search Metadata files";
    }

    @Override
    public String getErrorMessage() {
        return "Test";
    }

    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public String getMessage() {
        return "Test";
    }

    @Override
    public String getTitle() {
        return "Metadata Search";
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void setImageDescriptor(ImageDescriptor image) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setVisible(boolean visible) {
        if ( visible ) {
            // give focus to the search widget
            Utils.focusControl(widget);
        }
    }

    @Override
    public boolean performAction() {
        // Returning false tells the search dialog that no search ran, so the dialog stays open.
        if ( !widget.isValid()) {
            return false;
        }

        // The request is read here on the UI thread, and the job lambda captures this reference.
        MetadataSearchRequest request = widget.getRequest();
        Utils.createJob("Starting search for [" + request.getSearchText() +"]", monitor -> {
            MetadataSearchHelper.INSTANCE.search(request, monitor);
        });

        return true;
    }

    @Override
    public void setContainer(ISearchPageContainer container) {
        this.container = container;
    }

    @Override
    public boolean performReplace() {
        if( !widget.isValid()) {
            return false;
        }

        MetadataSearchRequest req = widget.getRequest();
        // Replace runs synchronously through the container's runnable context rather than in a
        // job, so container must already be set.
        MetadataSearchHelper.INSTANCE.replace(this.container.getRunnableContext(), req);
        return true;
    }

}

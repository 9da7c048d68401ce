/*
 * Editor input that opens a data comparison between two connections. It keeps the title, both
 * connections and a profile id, builds a CompareDataView from them when the editor asks for its
 * widget, and disposes that view again in preDispose.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareDataEditorInput extends WidgetedEditorInput {

    private String title;
    private SalesforceConnection sourceConnection;
    private SalesforceConnection targetConnection;
    private String profileId;
    /**
     * Set only by createWidget, so preDispose disposes whichever view was created last.
     */
    private CompareDataView widget;

    /**
     * Leaves every field null, so the title falls back in getName and createWidget passes null
     * connections to the view.
     */
    public CompareDataEditorInput() {
    }

    public CompareDataEditorInput(String title, SalesforceConnection sourceConnection, SalesforceConnection targetConnection, String profileId) {
        this.title = title;
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
        this.profileId = profileId;
    }

    @Override
    public Image getImage() {
    	return UIResources.getImage("icons2/syncPanels.png;icons2/syncPanels_dark.png");
    }

    @Override
    public String getToolTipText() {
    	return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        widget = new CompareDataView(comp, sourceConnection, targetConnection, profileId);
        return widget;
    }

	@Override
	public void preDispose() {
		Utils.disposeControl(widget);
	}

	@Override
	public String getName() {
		// firstNotBlank picks the title, or the fixed label when the title is blank.
		return Dtils.firstNotBlank(title, "Compare Data");
	}
}

/*
 * Editor input for the formula playground: createWidget builds a FormulaPlaygroundView and keeps
 * it in view, and preDispose asks that view to write its settings before the editor goes away.
 */
package com.raldefen.realfire.internal.formula;

import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FormulaPlaygroundInput extends WidgetedEditorInput {

    private FormulaPlaygroundView view;
    
    @Override
    public Image getImage() {
        return UIResources.getImage("formula.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite parent) {
        return view = new FormulaPlaygroundView(parent);
    }

    @Override
    public String getName() {
        return "Formula Playground";
    }

    /**
     * Depends on createWidget having run first, because view is only assigned there.
     */
    @Override
    public void preDispose() {
        view.persistSettings();
    }

}

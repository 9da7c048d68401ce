/*
 * Panel wrapping a BrowserComposite. The text given to the constructor is loaded as the browser's
 * URL, and getValue returns whatever URL the browser currently shows.
 */
package com.raldefen.realfire.internal.textfield;

import com.raldefen.realfire.internal.common.widgets.BrowserComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;

import org.eclipse.swt.widgets.Composite;

public class LabeledTextField extends SubscribedPanel  {

    private BrowserComposite input;

    private String text;

    public LabeledTextField(Composite parent, String text) {
        super(parent);

        this.text = text;

        createInput(this);
    }

    private void createInput(Composite parent) {

        input = new BrowserComposite(parent, false);
        
        input.setUrl(text);

    }

    public String getValue() {
        return input.getUrl();
    }

}

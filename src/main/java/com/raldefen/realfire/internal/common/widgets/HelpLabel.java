/*
 * Label that can be aligned right or left. When help text is given, it gains a "(?)" marker, a
 * line-broken tooltip and a double-click info popup showing the full help.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HelpLabel extends Label {

    public HelpLabel(Composite parent, String label, String help) {
        this(parent, label, help, false, false);
    }

    public HelpLabel(Composite parent, String label, String help, boolean alignmentLeft) {
        this(parent, label, help, alignmentLeft, false);
    }

    public HelpLabel(Composite parent, String label, String help, boolean alignmentLeft, boolean alignCenterVertically) {
        super(parent, SWT.NONE);

        // Horizontal alignment defaults to right and vertical alignment to top, and the label
        // grabs no extra space in either direction.
        setLayoutData(new GridData(alignmentLeft ? SWT.LEFT : SWT.RIGHT,
                        alignCenterVertically ? SWT.CENTER : SWT.TOP, false, false));

        setText(label);
        if(Dtils.isNotBlank(help)) {
            addMouseListener(Utils.createDoubleClickListener(() -> Utils.showInfo("Help for [" + label + "]", help)));
            // The help is split by Dtils.breakSentense with a limit of 200 and joined with
            // newlines, which keeps the tooltip narrow.
            setToolTipText(Dtils.join(Dtils.breakSentense(help, 200), "\n").trim());
            // This replaces the text set above, so for example "Name" becomes "Name (?)" to hint
            // that help exists.
            setText(label + " (?)");
        }
    }

    @Override
    protected void checkSubclass() {
    }
}

/*
 * Base title-area dialog that can be resized by default and that stores its bounds in a settings
 * section named after the dialog. A subclass size from getRfeInitialSize is used only until bounds
 * have been stored. A non-blank help URL turns on a help tool button that opens the URL. As a
 * StatusMessage consumer it shows errors on the error line and other messages as plain or info
 * messages.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Title area dialog of the application. Its size and place are kept, under the dialog's name, for
 * the next time it opens; subclasses give the first size in getRfeInitialSize. Status messages
 * given to it show in its title area.
 */
public class BaseDialog2 extends TitleAreaDialog implements Consumer<StatusMessage> {

	/**
	 * One in-memory settings object shared by every instance, with one section per dialog name;
	 * bounds last only as long as this class stays loaded.
	 */
	private static final IDialogSettings SETTINGS = new DialogSettings("dialogs");

	private final String name;
	private final boolean resizable;
	private final boolean rememberBounds;
	private String helpUrl;

	public BaseDialog2(Shell parentShell) {
		this(parentShell, null, true);
	}

	public BaseDialog2(Shell parentShell, String name) {
		this(parentShell, name, true);
	}

	public BaseDialog2(Shell parentShell, String name, boolean resizable) {
		this(parentShell, name, resizable, true);
	}

	public BaseDialog2(Shell parentShell, String name, boolean resizable, boolean rememberBounds) {
		super(parentShell);
		this.name = name;
		this.resizable = resizable;
		this.rememberBounds = rememberBounds;
		if (resizable) {
			// A resizable dialog also gets a maximize button.
			setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		}
	}

	public BaseDialog2(Shell parentShell, int style, String name) {
		this(parentShell, style, name, true);
	}

	public BaseDialog2(Shell parentShell, int style, String name, boolean rememberBounds) {
		// The resize flag comes from the RESIZE bit of the style, and setShellStyle then replaces
		// the whole style, so a maximize button appears only if the given style includes it.
		this(parentShell, name, (style & SWT.RESIZE) != 0, rememberBounds);
		setShellStyle(style);
	}

	/**
	 * The size of the first opening; null leaves it to the contents.
	 */
	protected Point getRfeInitialSize() {
		return null;
	}

	@Override
	protected Point getInitialSize() {
		Point size = getRfeInitialSize();
		IDialogSettings bounds = getDialogBoundsSettings();
		// A stored width means JFace restores the kept size through the superclass; the size from
		// getRfeInitialSize applies only on the first opening.
		if (size == null || (bounds != null && bounds.get("DIALOG_WIDTH") != null)) {
			return super.getInitialSize();
		}
		return size;
	}

	/**
	 * True once a size has been kept for this dialog.
	 */
	protected boolean hasSavedSize() {
		IDialogSettings bounds = getDialogBoundsSettings();
		return bounds != null && bounds.get("DIALOG_WIDTH") != null;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		if (!rememberBounds) {
			// Returning null turns off both storing and restoring of bounds.
			return null;
		}
		// A blank name falls back to the class name, so unnamed dialogs of one class share their
		// bounds, and so do dialogs of different classes that use the same name.
		String section = Dtils.firstNotBlank(name, getClass().getName());
		IDialogSettings settings = SETTINGS.getSection(section);
		// The section is created on first use, so callers always get a non-null section here.
		return settings != null ? settings : SETTINGS.addNewSection(section);
	}

	@Override
	protected boolean isResizable() {
		return resizable;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
		// The help button appears only for a non-blank URL.
		setHelpAvailable(Dtils.isNotBlank(helpUrl));
	}

	public void setInfoMessage(String message) {
		setMessage(message, IMessageProvider.INFORMATION);
	}

	/**
	 * With a help URL the help button opens it in the browser.
	 */
	@Override
	protected Control createHelpControl(Composite parent) {
		if (Dtils.isBlank(helpUrl)) {
			return super.createHelpControl(parent);
		}
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.NO_FOCUS);
		ToolItem item = new ToolItem(toolBar, SWT.NONE);
		item.setImage(getShell().getDisplay().getSystemImage(SWT.ICON_QUESTION));
		item.setToolTipText("Help");
		item.addListener(SWT.Selection, e -> Utils.openUrl(helpUrl));
		((GridLayout) parent.getLayout()).numColumns++;
		toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		return toolBar;
	}

	@Override
	public void accept(StatusMessage status) {
		// An error goes to the error line. Any other status clears the error and shows as an info
		// message or a plain one.
		if (status.isError()) {
			setErrorMessage(status.getMessage());
		} else {
			setErrorMessage(null);
			setMessage(status.getMessage(), status.getLevel() == StatusMessage.Level.info ? IMessageProvider.INFORMATION
					: IMessageProvider.NONE);
		}
	}
}

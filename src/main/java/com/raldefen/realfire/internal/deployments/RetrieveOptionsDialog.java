/*
 * Edits the one option shown here, whether the target folder is emptied before retrieved files are
 * written, on a deep clone of the options passed in, or on new defaults when none are given. The
 * checkbox is loaded from the copy when the dialog area is built; okPressed writes it back before
 * the base class handles OK, and getOptions returns the copy afterwards, so a cancel leaves it as
 * it was.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a copy of the retrieve options; getOptions gives the copy, changed only by OK.
 */
public class RetrieveOptionsDialog extends BaseDialog2 {
	private RetrieveOptions options;
	private Button emptyTargetDir;

	public RetrieveOptionsDialog(Shell parent, RetrieveOptions options) {
		super(parent, "RetrieveOptionsDialog", true);
		// A null argument gives default options, so the rest of the class never checks for null.
		this.options = options == null ? new RetrieveOptions() : JsonMapper.INSTANCE.deepClone(options);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Retrieve Options");
		setMessage("Set the options of the retrieval and click Ok");
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(container, "Empty Target Folder", "If true, the target folder is emptied before the retrieved files are written");
		emptyTargetDir = new Button(container, SWT.CHECK);
		emptyTargetDir.setSelection(options.isEmptyTargetDir());
		return composite;
	}

	@Override
	protected void okPressed() {
		// The checkbox is read into the copy before the base class handles OK.
		options.setEmptyTargetDir(emptyTargetDir.getSelection());
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 250);
	}

	public RetrieveOptions getOptions() {
		return options;
	}
}

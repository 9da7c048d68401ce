/*
 * Lets the user set rollback on error, purge on delete and at most one standard transformation,
 * all on a deep clone of the options passed in, or on new defaults when none are given.
 * createDialogArea loads the widgets from that copy, okPressed writes the widget values back into
 * it, and the caller reads it through getDeployOptions. A canceled dialog leaves the copy as it
 * was, and this class never writes to the object the caller passed in.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a copy of the deploy options for the given target; getDeployOptions gives the copy, changed
 * only by OK.
 */
public class DeployOptionsDialog extends BaseDialog2 {
	/**
	 * First entry of the transformation combo, meaning no transformation; it is not a
	 * DeployTransformation name, so okPressed must test for it before calling valueOf.
	 */
	private static final String NONE = "None";

	/**
	 * Used only to name the org in the header message; it may be null.
	 */
	private SalesforceConnection target;
	private DeployOptions options;
	private Button rollbackOnError;
	private Button purgeOnDelete;
	private Combo transformation;

	public DeployOptionsDialog(Shell parent, SalesforceConnection target, DeployOptions options) {
		super(parent, "DeployOptionsDialog", true);
		this.target = target;
		this.options = options == null ? new DeployOptions() : JsonMapper.INSTANCE.deepClone(options);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Deploy Options");
		// Example: a target named Prod gives "Set the options of deployments to [Prod] and click
		// Ok"; with no target the bracket part is left out.
		setMessage("Set the options of deployments" + (target == null ? "" : " to [" + target.getName() + "]") + " and click Ok");
		Composite composite = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new HelpLabel(container, "Rollback on Error", "If true, any failure rolls back the whole deployment");
		rollbackOnError = new Button(container, SWT.CHECK);
		rollbackOnError.setSelection(options.isRollbackOnError());

		new HelpLabel(container, "Purge on Delete", "If true, deleted components skip the recycle bin");
		purgeOnDelete = new Button(container, SWT.CHECK);
		purgeOnDelete.setSelection(options.isPurgeOnDelete());

		new HelpLabel(container, "Transformation", "Change applied to the files before they are deployed");
		// Read-only, so the text is always NONE or one of the enum names added below, which
		// valueOf accepts.
		transformation = new Combo(container, SWT.READ_ONLY);
		transformation.add(NONE);
		for (DeployTransformation t : DeployTransformation.values()) {
			transformation.add(t.name());
		}
		// Only the first stored transformation is shown; with an empty list the combo shows NONE.
		transformation.setText(options.getStandardTransformations().isEmpty() ? NONE
				: options.getStandardTransformations().get(0).name());
		return composite;
	}

	@Override
	protected void okPressed() {
		options.setRollbackOnError(rollbackOnError.getSelection());
		options.setPurgeOnDelete(purgeOnDelete.getSelection());
		// The list is replaced rather than appended to, so after OK it holds zero or one
		// transformation, even if it held several before.
		options.setStandardTransformations(new ArrayList<>());
		if (!NONE.equals(transformation.getText())) {
			options.getStandardTransformations().add(DeployTransformation.valueOf(transformation.getText()));
		}
		// The widget values are copied into the options before the base class handles OK.
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 300);
	}

	public DeployOptions getDeployOptions() {
		return options;
	}
}

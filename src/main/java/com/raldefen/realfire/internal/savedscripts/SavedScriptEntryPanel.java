/*
 * One row of the bulk-add dialog, holding a name field and a script viewer. A row with both fields
 * blank counts as empty: it passes validation and yields no script. A row with only one field
 * filled is refused, with a status message and focus on the missing field.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SavedScriptEntryPanel extends SubscribedComposite {
	private Text nameText;
	private TextMateViewer scriptPanel;

	public SavedScriptEntryPanel(Composite parent) {
		super(parent, SWT.NONE, 2);
		GridLayout glParent = (GridLayout) this.getLayout();
		// Replaces the column count of the GridLayout set up by the parent constructor with 3.
		glParent.numColumns = 3;

		nameText = new Text(this, SWT.BORDER);
		nameText.setMessage("Name");
		
		GridData nameGd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1);
		nameGd.widthHint = 168;
		nameText.setLayoutData(nameGd);
		
		scriptPanel = new TextMateViewer(this, false, false);
	}

	public boolean validate(Consumer<StatusMessage> consumer) {
		if (Dtils.isBlank(nameText.getText()) && Dtils.isBlank(scriptPanel.getContent())) {
			return true;
		}

		// Reached only when at least one field has text, so a missing name is reported before a
		// missing script.
		if (Dtils.isBlank(nameText.getText())) {
			consumer.accept(StatusMessage.of("Please enter Name"));
			nameText.setFocus();
			return false;
		}

		if (Dtils.isBlank(scriptPanel.getContent())) {
			consumer.accept(StatusMessage.of("Please enter Script for Saved Script (" + nameText.getText() + ")"));
			scriptPanel.focusControl();
			return false;
		}

		return true;
	}

	public SavedScript getScript() {
		if (Dtils.isBlank(nameText.getText()) && Dtils.isBlank(scriptPanel.getContent())) { return null; }
		// Sets only the name and text on a fresh SavedScript.
		return new SavedScript().setName(nameText.getText()).setText(scriptPanel.getContent());
	}
}

package com.raldefen.realfire.ui.view.scripts;

import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Include a view into Workbench that displays the saved scripts.
 *
 * A selected script is opened in an editor.
 *
 */
public class SavedScriptsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.scripts.SavedScriptsView";

	private com.raldefen.realfire.internal.savedscripts.SavedScriptsView scriptsWidget;

	public SavedScriptsView() {
	}

	/**
	 * Create contents of the view part.
	 *
	 * @param parent the parent composite
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Picking a script in the widget calls openScript, which opens the script in an editor.
		scriptsWidget = new com.raldefen.realfire.internal.savedscripts.SavedScriptsView(parent, null, this::openScript);
		// Lays out the parent at once so the new widget is sized right away.
		parent.layout();

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	protected void openScript(SavedScript sqlScript) {
		// A null selection is ignored and nothing is opened.
		if (sqlScript == null) {
			return;
		}

		ExecutionUtils.openScriptInEditor(null, sqlScript.getType(), sqlScript.getText());
	}

	private void createActions() {
	}

	private void initializeToolBar() {
		// The toolbar and menu managers are fetched, but nothing is added to them.
		getViewSite().getActionBars().getToolBarManager();
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		Utils.focusControl(scriptsWidget);
		ErrorLogger.INSTANCE.trace(this.getClass());
	}

	@Override
	public void dispose() {
		Utils.disposeControl(scriptsWidget);
		super.dispose();
	}
}

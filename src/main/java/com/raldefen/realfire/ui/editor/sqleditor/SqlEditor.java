/*
 * Text editor for SQL that puts a toolbar above the generic editor area, with an account selector,
 * an Execute button and an Options menu. Execute sends the selected text, or the whole text when
 * nothing is selected, to ExecutionUtils along with this editor's id. Recreating the metadata
 * database sends a generated count query the same way. The context menu offers the same execute
 * path.
 */
package com.raldefen.realfire.ui.editor.sqleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.metadatadb.MetadataDbManager;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;

public class SqlEditor extends ExtensionBasedTextEditor {

	public static final String ID = "com.raldefen.realfire.ui.editor.sqleditor.SqlEditor";
	
	/**
	 * Random id made per editor instance and passed with every query run from this editor.
	 */
	private String editorId = Utils.newUuid();
	
	private Toolbar tb;
	private ComboDbAccounts accounts;
	
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(Utils.createGridLayout(1, 0, 0));
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		SubscribedPanel panel = new SubscribedPanel(parent);
		createToolbar(panel);

		Composite comp = new Composite(panel, SWT.NONE);
		comp.setLayout(new FillLayout());
		comp.setLayoutData(Utils.fillGridData());
		
		// The inherited text editor is built inside the fill-layout composite so it takes the
		// space below the toolbar.
		super.createPartControl(comp);
	}
	
	
	private void createToolbar(Composite comp) {
		tb = new Toolbar(comp);
		
		accounts = new ComboDbAccounts(tb);
		tb.addControlItem(accounts, 200);

		tb.addTextItem("icons2/Execute.png;icons2/Execute_dark.png", "Execute", 
				"Executes the selected sql statements. If nothing is selected, then executes the whole script.", this::execute);
		tb.addSeparator();
		tb.addMenu("Options", "icons2/gearPlain.png", mgr -> {
			mgr.addItem("Recreate Metadata DB", () -> recreateSchema());
		});
		tb.pack();
	}
	
	private void recreateSchema() {
		// Does nothing when the user declines.
		if(!Utils.askQuestion("Recreate Metadata DB?", "Are you sure you want to recreate Metadata DB?")) return;
		MetadataDbManager.INSTANCE.recreate();
		
		// Builds one query with a row count per table, e.g. select 'CONN' Object, count(*) Count
		// from CONN union all select 'OBJECT' Object, ... for all six tables.
		String sql = Dtils.listOf("CONN", "OBJECT", "FIELD", "CHILDFIELD", "PICKLISTVALUE", "METADATA").stream()
			.map((o) -> "select '" + o + "' Object, count(*) Count from " + o)
			.collect(Collectors.joining(" union all "));

		ExecutionUtils.showSqlResults(sql, editorId);
	}
	
	private void execute() {
		// A non-blank selection wins; with nothing selected the whole text is used, and when that
		// is blank too the toolbar shows a message and nothing runs.
		String sql = Dtils.firstNotBlank(getSelectedText(), getText());
		if(Dtils.isBlank(sql)) {
			tb.showMessage("Please enter query to be executed");
			return;
		}
		ExecutionUtils.showSqlResults(sql, editorId);
	}
	
	/**
	 * Gets selected text in the editor
	 */
	private String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}
	
	/**
	 * Gets text in the editor
	 */
	private String getText() {
		return getSourceViewer().getTextWidget().getText();
	}
	
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		menu.add(Utils.createImageAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> execute()));
		super.editorContextMenuAboutToShow(menu);
	}
	
}

/*
 * Combines a path input with a Browse drop-down menu of file and folder dialogs, recent paths,
 * preset paths, preview and open actions and variable placeholders. The input is a single-line
 * Text or, in multi-line mode, a CodeEditor; only one of pathText and textArea exists, so methods
 * branch on isMultiLine first. Menu picks go through setPathAndNotify, which adds the configured
 * extension, writes the text and calls fireChange. Focus loss also calls fireChange, which
 * notifies the one listener only when the text differs from the last value reported. Multi-line
 * mode appends each chosen path as a new line, and getPaths splits them back.
 */
package com.raldefen.realfire.internal.common.widgets;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.join;
import static com.raldefen.realfire.internal.ui.Utils.createMouseAdapter;
import static com.raldefen.realfire.internal.ui.Utils.getModalShell;
import static com.raldefen.realfire.internal.ui.Utils.isZero;
import static com.raldefen.realfire.internal.ui.Utils.showError;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.RunVar;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.editor.csv.CsvPreviewEditor;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FilePathChooser extends Composite {

	private List<String> recentPaths = new ArrayList<>();
	private List<String> previousPaths = new ArrayList<>();
	private Text pathText;
	private boolean readOnly = true;
	private Shell shell;
	private Button fileModeButton;
	private Button folderModeButton;
	private Consumer<String> changeListener;
	private String lastValue;
	private FileChooserOptions options;
	private ToolBar toolBar;
	private CodeEditor textArea;

	public FilePathChooser(Composite parent, FileChooserOptions options) {
		super(parent, SWT.NONE);

		// Calls super directly because the overridden setBackground only colours the path field.
		super.setBackground(UIResources.getColorWidgetBg());

		this.options = firstNotNull(options, new FileChooserOptions());
		shell = parent.getShell();

		// Three columns: the input, the toolbar and the empty label created last, which only fills
		// the third cell.
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 3;
		setLayout(layout);

		if (this.options.isMultiLine()) {
			textArea = new CodeEditor(this);
			textArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			textArea.addFocusListener(new PathFocusListener(this));
			// Clicking the field opens a dialog directly: a file dialog whenever files are
			// allowed, including for both, otherwise a folder dialog.
			textArea.addMouseListener(createMouseAdapter(it -> chooseFile(this.options.getSelectionMode().allowsFiles() ? PathTarget.file : PathTarget.folder)));
		} else {
			pathText = new Text(this, SWT.BORDER);
			pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			pathText.addFocusListener(new ValueFocusListener(this));

			pathText.addMouseListener(createMouseAdapter(it -> chooseFile(this.options.getSelectionMode().allowsFiles() ? PathTarget.file : PathTarget.folder)));
			pathText.setMessage("Enter or select file path");
		}

		toolBar = new ToolBar(this, SWT.NONE);
		toolBar.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false, false, 1, 1));

		Menu menu = new Menu(shell, SWT.POP_UP);
		if (this.options.getSelectionMode().allowsFiles()) {
			addMenuItem(menu, "Select File", () -> chooseFile(PathTarget.file));
		}
		if (this.options.getSelectionMode().allowsFolders()) {
			addMenuItem(menu, "Select Folder", () -> chooseFile(PathTarget.folder));
		}

		addRecentMenu(menu);

		final List<Pair<String, String>> extensionFilters = this.options.getExtensionFilters();
		// Each preset pair shows its left value as the menu text and, when picked, sets its right
		// value as the path.
		if (extensionFilters != null && !extensionFilters.isEmpty()) {
			new MenuItem(menu, SWT.SEPARATOR);

			for (Pair<String, String> ext : extensionFilters) {
				addMenuItem(menu, ext.getLeft(), () -> setPathAndNotify(ext.getRight()));
			}
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// The preview and open actions appear only for open-mode choosers that allow files; a
		// save-mode or folder-only chooser gets none of them.
		if (this.options.getDialogMode().isOpen() && this.options.getSelectionMode().allowsFiles()) {
			addMenuItem(menu, "Preview File", () -> previewCsv());
			addMenuItem(menu, "Open Exernally", () -> openExternally());
			addMenuItem(menu, "Open Folder", () -> openContainingFolder());
		}

		if (!this.options.getVariables().isEmpty()) {
			for (RunVar var : this.options.getVariables()) {
				// Single-line mode inserts the ${name} placeholder at the caret; multi-line mode
				// appends it to the text.
				addMenuItem(menu, "Var: ${" + var.getName() + "}", () -> {
					if (this.options.isMultiLine()) {
						textArea.setText(emptyIfNull(textArea.getText2()) + "${" + var.getName() + "}");
					} else {
						pathText.insert("${" + var.getName() + "}");
					}
				});
			}
		}

		new MenuItem(menu, SWT.SEPARATOR);

		// Create tool item with a dropdown arrow
		ToolItem menuToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		menuToolItem.setSelection(true);
		menuToolItem.setText("Browse...");
		// The listener does not check the event detail, so clicking either the button part or its
		// arrow shows the menu just below the tool item, in display coordinates.
		menuToolItem.addListener(SWT.Selection, (Event e) -> {
			// Show the menu when the tool item is selected
			Rectangle bounds = menuToolItem.getBounds();
			Point location = new Point(bounds.x, bounds.y + bounds.height);
			Point displayLocation = toolBar.toDisplay(location);
			menu.setLocation(displayLocation.x, displayLocation.y);
			menu.setVisible(true);
		});
		toolBar.pack();

		// dummy column
		new Label(this, SWT.NONE);
	}

	private void addRecentMenu(Menu menu) {
		final MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
		menuItem.setText("Select Recent");

		final Menu recentMenu = new Menu(shell, SWT.DROP_DOWN);
		menuItem.setMenu(recentMenu);
		addMenuItem(recentMenu, "Search Recents", () -> browse());
		new MenuItem(recentMenu, SWT.SEPARATOR);

		// The recent list is read once, when the menu is built, so paths recorded later appear
		// only in choosers created afterwards.
		RecentFilesManager.INSTANCE.getFilePaths().stream().filter(it -> matchesFilter(it)).forEach(it -> {
			addMenuItem(recentMenu, it, () -> setPathAndNotify(it));
		});
	}

	/**
	 * The extension test comes first. Paths that no longer exist are kept, since their type can't
	 * be checked, and existing paths must match the selection mode. With extension .csv in file
	 * mode, a missing /tmp/b.csv passes, /tmp/b.txt fails on the suffix, and a directory named
	 * /tmp/a.csv fails because folders are not allowed.
	 */
	private boolean matchesFilter(String path) {
		if (options.getExtension() != null && !path.endsWith(options.getExtension())) {
			return false;
		}

		File f = new File(path);
		if (!f.exists()) {
			return true;
		}
		
		if(options.getSelectionMode().allowsFolders() && f.isDirectory()) {
			return true;
		}
		
		if(options.getSelectionMode().allowsFiles() && f.isFile()) {
			return true;
		}

		return false;
	}

	/**
	 * A blank path is ignored silently, and a missing path shows an error instead of opening
	 * anything.
	 */
	private void openContainingFolder() {
		String path = getPath();
		if (StringUtils.isBlank(path)) {
			return;
		}

		File f = new File(path);
		if (!f.exists()) {
			showError("File doesn't exists", "File [" + path + "] doesn't exists");
			return;
		}

		Utils.openPath(f.getAbsolutePath());
	}

	private void openExternally() {
		String path = getPath();
		if (StringUtils.isBlank(path)) {
			return;
		}

		File f = new File(path);
		if (!f.exists()) {
			showError("File doesn't exists", "File [" + path + "] doesn't exists");
			return;
		}

		Utils.openWithDefaultApp(f.getAbsolutePath());
	}

	private void previewCsv() {
		String path = getPath();
		if (StringUtils.isBlank(path)) {
			return;
		}

		// The suffix test is case-sensitive and runs before the existence check, so a missing .txt
		// path reports the unsupported-type error.
		if (!path.endsWith(".csv")) {
			showError("File Preview Not Supported", "File preview is supported only for .csv files");
			return;
		}

		File f = new File(path);
		if (!f.exists()) {
			showError("File doesn't exists", "File [" + path + "] doesn't exists");
			return;
		}

		new CsvPreviewEditor(getModalShell(), "Preview of " + path, f).open();
	}

	private MenuItem addMenuItem(Menu menu, String text, Runnable runnable) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);

		item.addSelectionListener(new MenuItemSelectionListener(this, runnable));
		return item;
	}

	protected void browse() {
		final RecentFilesDialog dlg = new RecentFilesDialog(getShell());
		// A zero return from open is taken as confirmation; the picked file gets the extension and
		// goes through fireChange like menu picks.
		if (isZero(dlg.open())) {
			setTextValue(applySuffix(dlg.getSelectedFile()));
			fireChange();
		}
	}

	private void setTextValue(String filePath) {
		if (options.isMultiLine()) {
			// Appends on a new line and trims, so an empty editor gets no leading newline: empty
			// plus /a.csv gives /a.csv, then adding /b.csv gives two lines. Single-line mode
			// replaces the text instead.
			textArea.setText((emptyIfNull(textArea.getText2()) + "\n" + emptyIfNull(filePath)).trim());
		} else {
			pathText.setText(emptyIfNull(filePath));
		}
	}
	
	private String currentText() {
		return options.isMultiLine() ? textArea.getText2() : pathText.getText();
	}

	protected void fireChange() {
		// lastValue starts null, so the first call with non-null text always notifies; repeated
		// focus losses without edits notify nothing.
		if (currentText().equals(lastValue)) {
			return;
		}

		lastValue = currentText();
		if (changeListener != null) {
			changeListener.accept(lastValue);
		}
	}

	protected void syncModeButtons() {
		if (folderModeButton != null) {
			folderModeButton.setSelection(true);
		}
		if (fileModeButton != null) {
			fileModeButton.setSelection(false);
		}
	}

	/**
	 * Only the single-line field's editability changes; the multi-line editor is left as it is.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		if (!options.isMultiLine()) {
			pathText.setEditable(!readOnly);
		}
	}

	protected void chooseFile(PathTarget target) {
		syncModeButtons();

		String path = null;
		if (target == PathTarget.folder) {
			// The folder dialog gets no starting path, while the file dialog starts from getPath,
			// which itself records the current path in the recent list.
			path = Utils.openDirectoryDialog(null, null, options.getDialogMode());
		} else {
			path = Utils.chooseFile(getPath(), previousPaths, recentPaths, options.getDialogMode());
		}

		RecentFilesManager recentFilesManager = RecentFilesManager.INSTANCE;
		// The raw result is recorded before it is normalized; setPathAndNotify then ignores a null
		// path, leaving the text and the listener untouched.
		recentFilesManager.addPath(path);

		setPathAndNotify(Dtils.normalizeFilePath(path));
	}

	private void setPathAndNotify(String path) {
		if (path != null) {
			setTextValue(applySuffix(path));
			fireChange();
		}
	}

	private String applySuffix(String path) {
		// With no configured extension the path is returned unchanged; otherwise
		// Dtils.ensureSuffix is applied with that extension.
		if (StringUtils.isBlank(options.getExtension())) {
			return path;
		}
		return Dtils.ensureSuffix(path, options.getExtension());
	}

	public String getPath() {
		// Falls back to the default path when the text is blank, and records the result in the
		// recent files on every call, including each menu action that reads the path.
		String path = Dtils.firstNotBlank(currentText(), options.getDefaultPath());
		RecentFilesManager.INSTANCE.addPath(path);

		return Dtils.nullIfEmpty(path);
	}

	public List<String> getPaths() {		
		// Splits on newlines and drops blank lines and repeats while keeping first-seen order: a,
		// blank, b, a gives [a, b].
		return Arrays.asList(currentText().split("\n")).stream().filter(it->Dtils.isNotBlank(it)).distinct().collect(Collectors.toList());
	}

	public void setValue(String value) {
		// Uses setTextValue, so multi-line mode appends rather than replaces, and it neither fires
		// a change nor updates lastValue.
		setTextValue(value);
	}

	public FilePathChooser onChange(Consumer<String> consumer) {
		// Holds one listener; a second call replaces the first.
		this.changeListener = consumer;

		return this;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (options.isMultiLine()) {
			textArea.setEnabled(enabled);
		} else {
			pathText.setEnabled(enabled);
		}
		toolBar.setEnabled(enabled);
	}

	@Override
	public void setBackground(Color color) {
		if (options.isMultiLine()) {
			textArea.setBackground(color);
		} else {
			pathText.setBackground(color);
		}
	}

	public void setPaths(List<String> selectedFiles) {
		// Replaces the multi-line editor's whole text with one path per line, without calling
		// fireChange.
		textArea.setText(join(selectedFiles, "\n"));
	}

}

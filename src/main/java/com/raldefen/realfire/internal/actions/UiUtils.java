/*
 * Static facade over UiHelper in which nearly every method forwards to an inherited helper under
 * another name. Actions, editors and widgets share it as one entry point for UI-thread calls,
 * background jobs, editor lookup, file dialogs, error display and focus. Several methods are plain
 * aliases of the same helper, such as runOnUi and runOnUiThread, emptyIfNull and nullSafe, and
 * mouseClickListener and mouseListener. A few add small logic of their own: null handling, a
 * trailing slash, a flag flip or an unwrapped viewer.
 */
package com.raldefen.realfire.internal.actions;

import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.handler.RfeCommandParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;

/**
 * The UI helpers under the names the actions, editors and widgets use.
 */
public class UiUtils extends UiHelper {

	public static ToolItem addToggleItem(ToolBar toolBar, String text, String tooltip, String image, boolean selected, Consumer<Boolean> consumer) {
		return createToggleToolItem(toolBar, text, tooltip, image, selected, consumer);
	}

	public static <T> T callInUi(Supplier<T> supplier) {
		return callInUiThread(supplier);
	}

	public static boolean syncExec(Supplier<Boolean> supplier) {
		// Boolean.TRUE.equals makes a null result count as false instead of failing when it is
		// unboxed.
		return Boolean.TRUE.equals(callInUiThread(supplier));
	}

	public static void runOnUi(Runnable runnable) {
		runInUiThread(runnable);
	}

	public static void runOnUiThread(Runnable runnable) {
		runInUiThread(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		runBackground(runnable);
	}

	public static void runWithMonitor(String message, int totalWork, Consumer<IProgressMonitor> consumer) {
		runWithProgress(message, totalWork, consumer);
	}

	public static Job scheduleJob(String message, boolean isSystemJob, Consumer<IProgressMonitor> consumer) {
		return createSystemJob(message, isSystemJob, consumer);
	}

	public static Job runJob(String message, boolean isSystemJob, long delayMs, Consumer<IProgressMonitor> consumer) {
		return createJobWithOptions(message, isSystemJob, delayMs, consumer);
	}

	public static void executeCommandWithParams(String commandId, RfeCommandParams params) {
		executeCommandWithData(commandId, params);
	}

	public static void clearChildren(Composite parent) {
		disposeChildren(parent);
	}

	public static void closeEditors(String editorId) {
		closeEditorsById(editorId);
	}

	public static IEditorReference findEditor(IEditorInput input) {
		return findEditorReference(input);
	}

	public static List<IViewReference> findViews(String viewId) {
		return getViewReferencesById(viewId);
	}

	public static void openEditor(String editorId, IEditorInput input) {
		openEditor2(editorId, input);
	}

	public static GridData comboLayoutData() {
		return grabHorizontalGridData();
	}

	public static GridData fillBoth() {
		return fillGridData();
	}

	public static Font getTextFont() {
		return getEditorFont();
	}

	public static <T> List<T> copyList(List<T> list) {
		// Returns a new mutable list each time, empty for null, so callers can change it without
		// touching the list passed in.
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	public static <T> List<T> emptyIfNull(List<T> list) {
		return nonNullList(list);
	}

	public static <T> List<T> nullSafe(List<T> list) {
		return nonNullList(list);
	}

	public static Double percent(Number part, Number total) {
		// Returns null rather than infinity or NaN when either value is missing or the total is
		// zero; for example, 25 of 200 gives 12.5.
		if (part == null || total == null || total.doubleValue() == 0) return null;
		return part.doubleValue() * 100 / total.doubleValue();
	}

	public static String normalizeId(String id) {
		return truncateId15(id);
	}

	public static String getLogDirectory() {
		// Unlike its neighbours, this one reads the workspace manager singleton rather than a
		// UiHelper method.
		return WorkspaceManager.instance.getRfcommonLogsDir();
	}

	public static String getWorkspaceLocation() {
		// The trailing slash lets callers append a relative file name directly.
		return getWorkspacePath() + "/";
	}

	public static String getWorkspaceFilesTree() {
		return getWorkspaceTree();
	}

	public static byte[] getScreenshot() {
		return captureScreen();
	}

	public static boolean isConfirmed(Dialog dialog) {
		// Opens the dialog and reports whether its result passes isOk.
		return isOk(openDialogForResult(dialog));
	}

	public static KeyListener keyListener(Consumer<KeyEvent> consumer) {
		return createKeyListener(consumer);
	}

	public static MouseListener mouseClickListener(Runnable runnable) {
		return createMouseUpListener(runnable);
	}

	public static MouseListener mouseListener(Runnable runnable) {
		// Same helper as mouseClickListener; the two names are interchangeable.
		return createMouseUpListener(runnable);
	}

	public static void logException(Throwable ex) {
		logError(ex);
	}

	public static void logError(String message) {
		logStatusError(message);
	}

	public static void showException(Throwable ex) {
		handleError(ex);
	}

	public static void showActions(String title, String message, List<DialogButton> buttons) {
		showInfoWithItems(title, message, buttons);
	}

	public static String prompt(String title, String message) {
		return promptInput(title, message);
	}

	public static void showText(String title, Object text) {
		// Null becomes empty text and anything else its toString, and then the overload that takes
		// a String is called.
		showText(title, text == null ? "" : text.toString());
	}

	public static String chooseFile(String defaultName, List<String> extensions) {
		return chooseFileToOpen(defaultName, extensions);
	}

	public static String saveFile(String defaultName, List<String> extensions) {
		return chooseSaveFile(defaultName, extensions);
	}

	public static void openFile(String file, boolean external) {
		// The helper's flag is the negation of external, so external false passes true, the same
		// value openInTextEditor passes below.
		openLocalFileIn(file, !external);
	}

	public static void openFiles(List<String> files) {
		openLocalFilesDefault(files);
	}

	public static void openInTextEditor(File file) {
		openLocalFileIn(file.getAbsolutePath(), true);
	}

	public static void openExternal(String file) {
		openWithDefaultApp(file);
	}

	public static void openExternalFile(File file) {
		openWithDefaultAppFile(file);
	}

	public static void openFolder(File file) {
		openFolderOf(file);
	}

	public static void showFolder(String path) {
		openPath(path);
	}

	public static boolean setFocus(Object control) {
		// A viewer is focused through its underlying control, and any other object that is not a
		// Control, including null, returns false without touching focus.
		if (control instanceof Viewer) return focusControl(((Viewer) control).getControl());
		return control instanceof Control && focusControl((Control) control);
	}

	public static boolean trySetFocus(Control control) {
		return focusControl(control);
	}

	public static void setText(Text text, String value) {
		setTextSafe(text, value);
	}

}

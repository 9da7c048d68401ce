/*
 * Gives short static names to workbench and SWT helpers; most methods pass their arguments to one
 * Utils method and return its result. Several names lead to the same call, such as activeShell,
 * getShell and getParentShell, or copy and copyText. A few do work of their own: onDefaultSelect,
 * disposeGrid, the startup methods and closeRemainingViews. Because the class extends Utils,
 * Utils' static methods are also reachable through UiHelper. No state is kept.
 */
package com.raldefen.realfire.internal.focus;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.connectionmanager.ManageConnectionsInput;
import com.raldefen.realfire.internal.ui.Datagrid;
import com.raldefen.realfire.internal.ui.Utils;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The helpers of Utils under the short names that the newer widgets use.
 */
public class UiHelper extends Utils {

	/**
	 * All three shell getters return Utils.getModalShell.
	 */
	public static Shell activeShell() {
		return Utils.getModalShell();
	}

	public static Shell getShell() {
		return Utils.getModalShell();
	}

	public static Shell getParentShell() {
		return Utils.getModalShell();
	}

	/**
	 * Returns the save path from chooseSaveFile, with the extensions passed through.
	 */
	public static String askFileName(String defaultName, List<String> extensions) {
		return Utils.chooseSaveFile(defaultName, extensions);
	}

	/**
	 * runLater and runInUi forward to different Utils methods, runAsync and runInUiThread, so they
	 * are not aliases of each other.
	 */
	public static void runLater(Runnable runnable) {
		Utils.runAsync(runnable);
	}

	public static void runInUi(Runnable runnable) {
		Utils.runInUiThread(runnable);
	}

	/**
	 * The data is handed to acceptInUiThread together with the consumer.
	 */
	public static <T> void runInUi(Consumer<T> consumer, T data) {
		Utils.acceptInUiThread(consumer, data);
	}

	/**
	 * Forwards to runChecked, the same wrapper onDefaultSelect puts around its consumer.
	 */
	public static void runSafely(CheckedRunnable task) {
		Utils.runChecked(task);
	}

	/**
	 * The work total is IProgressMonitor.UNKNOWN, Eclipse's value for progress of unknown length.
	 */
	public static void runWithProgress(String message, Consumer<IProgressMonitor> consumer) {
		Utils.runWithProgress(message, IProgressMonitor.UNKNOWN, consumer);
	}

	/**
	 * Returns what the function returns.
	 */
	public static <T> T runWithProgress(String message, int totalWork, Function<IProgressMonitor, T> function) {
		return Utils.runWithProgressDialog(message, totalWork, function);
	}

	public static void runWithProgress(Composite parent, String message, Consumer<IProgressMonitor> consumer) {
		Utils.runWithProgressOnComposite(parent, message, consumer);
	}

	/**
	 * The system flag is passed through unchanged.
	 */
	public static void runInBackground(String message, boolean system, Consumer<IProgressMonitor> consumer) {
		Utils.createSystemJob(message, system, consumer);
	}

	/**
	 * scheduleJob takes a Job that is already built.
	 */
	public static void runInBackground(Job job) {
		Utils.scheduleJob(job);
	}

	public static void runInJob(String message, Consumer<IProgressMonitor> consumer) {
		Utils.createJob(message, consumer);
	}

	/**
	 * Forwards to executeCommand2; the overload with an Event forwards to executeCommandWithEvent
	 * instead.
	 */
	public static void runCommand(String commandId) {
		Utils.executeCommand2(commandId);
	}

	public static void runCommand(String commandId, Event event) {
		Utils.executeCommandWithEvent(commandId, event);
	}

	public static void clear(Composite parent) {
		Utils.disposeChildren(parent);
	}

	public static void closeEditorsOfType(String editorId) {
		Utils.closeEditorsById(editorId);
	}

	public static void closeViewsOfType(String viewId) {
		Utils.hideViewsById(viewId);
	}

	public static boolean confirm(String title, String message) {
		return Utils.askQuestion(title, message);
	}

	/**
	 * copy and copyText make the same call.
	 */
	public static void copy(Object data) {
		Utils.copyToClipboard(data);
	}

	public static void copyText(Object data) {
		Utils.copyToClipboard(data);
	}

	public static Action createAction(String name, String image, Runnable runnable) {
		return Utils.createImageAction(name, image, runnable);
	}

	/**
	 * A FillLayout with default settings, built directly rather than through Utils.
	 */
	public static FillLayout createFillLayout() {
		return new FillLayout();
	}

	/**
	 * One column with zero margin and zero spacing.
	 */
	public static GridLayout compactLayout() {
		return Utils.createGridLayout(1, 0, 0);
	}

	public static GridLayout gridLayout(int columns, int margin, int spacing) {
		return Utils.createGridLayout(columns, margin, spacing);
	}

	public static GridData fillData() {
		return Utils.fillGridData();
	}

	/**
	 * Same call as fillData.
	 */
	public static GridData fillLayoutData() {
		return Utils.fillGridData();
	}

	public static GridData horizontalFillData() {
		return Utils.grabHorizontalGridData();
	}

	/**
	 * Each open view builds its own context: a new id serves as its key.
	 */
	public static String currentContextId() {
		// Returns a fresh id on every call, not a stored current one; a caller that needs the same
		// key again must keep it.
		return Utils.newUuid();
	}

	public static String newId() {
		return Utils.newUuid();
	}

	public static String displayBoolean(boolean value) {
		return Utils.yesIfTrue(value);
	}

	public static void dispose(Control control) {
		Utils.disposeControl(control);
	}

	/**
	 * Datagrid is tested before Control, so a value that is both goes to disposeResource; null or
	 * any other type is ignored.
	 */
	public static void disposeGrid(Object grid) {
		if(grid instanceof Datagrid) {
			Utils.disposeResource((Datagrid)grid);
		} else if(grid instanceof Control) {
			Utils.disposeControl((Control)grid);
		}
	}

	public static boolean isGridDisposed(Object grid) {
		return Utils.isDisposed(grid);
	}

	/**
	 * isUnavailable and isGridDisposed make the same call.
	 */
	public static boolean isUnavailable(Object control) {
		return Utils.isDisposed(control);
	}

	public static List<String> extractIds(String text) {
		return Utils.extractIdentifiers(text);
	}

	/**
	 * The list cut into pieces of n items.
	 */
	public static <T> List<List<T>> firstN(List<T> list, int n) {
		// partition is called without a class name and resolves through the class hierarchy.
		return partition(list, n);
	}

	public static String formatDateTime(ZonedDateTime datetime) {
		// Uses the date-time format from preferences; formatTime uses the short format instead.
		return Utils.formatDatetimePreference(datetime);
	}

	public static String formatTime(ZonedDateTime datetime) {
		return Utils.formatShortDatetime(datetime);
	}

	public static String formatNumber(long number) {
		return Utils.formatLongNumber(number);
	}

	public static Map<String, PropertyDescriptor> getPropertyDescriptors(Object bean) {
		return Utils.getPropertyMap(bean);
	}

	public static Object getPropertyValue(Object bean, Map<String, PropertyDescriptor> propertyMap, String name) {
		return Utils.readProperty(bean, propertyMap, name);
	}

	public static String inputToFileName(IEditorInput input) {
		return Utils.getRelativePath(input);
	}

	public static String workspacePath() {
		return Utils.getWorkspacePath();
	}

	public static void insertText(StyledText text, String value) {
		Utils.insertOrSelectText(text, value);
	}

	public static ModifyListener modifyListener(Consumer<String> consumer) {
		return Utils.createModifyListener(consumer);
	}

	public static MouseListener mouseListener(Consumer<MouseEvent> consumer) {
		return Utils.createMouseAdapter(consumer);
	}

	public static SelectionListener onDefaultSelect(Consumer<SelectionEvent> consumer) {
		// The listener reacts only to default selection, such as Enter in a text field or a
		// double-click in a list, and runs the consumer inside runChecked.
		return SelectionListener.widgetDefaultSelectedAdapter(e -> Utils.runChecked(() -> consumer.accept(e)));
	}

	/**
	 * onSelect and onSelection build the same adapter; selectionListener uses
	 * createSelectionListener instead.
	 */
	public static SelectionListener onSelect(Consumer<SelectionEvent> consumer) {
		return Utils.createSelectionAdapter(consumer);
	}

	public static SelectionListener onSelection(Consumer<SelectionEvent> consumer) {
		return Utils.createSelectionAdapter(consumer);
	}

	public static SelectionListener selectionListener(Consumer<SelectionEvent> consumer) {
		return Utils.createSelectionListener(consumer);
	}

	public static void openPreferencePage(String id) {
		Utils.openPreferences(id);
	}

	/**
	 * The Throwable form goes to handleError; the string forms use the title "Error".
	 */
	public static void showError(Throwable ex) {
		Utils.handleError(ex);
	}

	public static void showError(String message) {
		Utils.showError("Error", message);
	}

	public static void showError(String message, Throwable ex) {
		Utils.showErrorWithCause("Error", message, ex);
	}

	/**
	 * The title is fixed to "Warning".
	 */
	public static void showWarning(String message) {
		Utils.showWarning("Warning", message);
	}

	public static void showText(String title, String text) {
		// Opens the text through openWidgetedEditor under the given title.
		Utils.openWidgetedEditor(title, text);
	}

	public static void showValue(String title, Object value) {
		Utils.showInfoWithValue(title, value);
	}

	/**
	 * The three toFile overloads differ by input type; the URI one returns an IFileStore, not a
	 * File.
	 */
	public static File toFile(FileStoreEditorInput input) {
		return Utils.toFileFromStoreInput(input);
	}

	public static File toFile(FileEditorInput input) {
		return Utils.toFileFromEditorInput(input);
	}

	public static IFileStore toFile(URI uri) {
		return Utils.toFileStore(uri);
	}

	public static String uriToPath(URI uri) {
		// Returns the absolute path of the File that toFile2 makes from the URI.
		return Utils.toFile2(uri).getAbsolutePath();
	}

	public static String[] toItems(List<String> values) {
		return Utils.toStringArray(values);
	}

	/**
	 * Workbench settings the application always starts with: curved tabs and the startup progress.
	 */
	public static void applyStartupSettings() {
		// Both preferences are written on every call; false for traditional tabs means curved
		// tabs.
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, false);
		PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_PROGRESS_ON_STARTUP, true);
	}

	/**
	 * Opens the connections manager, where a returning user picks up.
	 */
	public static void showStartupPage() {
		// A new ManageConnectionsInput is made on each call.
		ActionsManager.INSTANCE.openWidgetedInput(new ManageConnectionsInput());
	}

	public static void closeRemainingViews() {
		// Each view reference is hidden through its own page.
		for (IViewReference ref : Utils.getActiveViewReferences()) {
			ref.getPage().hideView(ref);
		}
	}
}

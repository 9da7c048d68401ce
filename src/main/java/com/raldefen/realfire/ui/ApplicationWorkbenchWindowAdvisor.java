/*
 * Configures the main workbench window through its lifecycle callbacks, which the workbench calls
 * in order: preWindowOpen, postWindowCreate, postWindowOpen, preWindowShellClose, then
 * postWindowClose. Before the window opens, it sets window chrome, workbench preferences, Grep
 * Console defaults, file drag-and-drop into the editor area and a bundled font. After creation and
 * opening, it closes transient editors and views, records the main shell and restores previously
 * opened files. On close, it may ask the user to confirm the exit and closes transient or all
 * editors first. The static configurer is shared with the static setWindowTitle, so that method
 * depends on preWindowOpen having run.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CommonKeys;
import com.raldefen.realfire.internal.editorfiles.EditorFilesService;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.settings.LicenseSettings;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	// Default expressions
	public static final String PREFS_EXPRESSIONS = "expressions";
	/**
	 * Default Grep Console rule set, written only when the plugin has no stored value for this
	 * key. It declares named styles with ids, and items that pair a regular expression with those
	 * style ids through group entries.
	 */
	public static final String PREFS_EXPRESSIONS_DEFAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><folders xmlns=\"http://eclipse.musgit.com/grepconsole\"><style background=\"ffd27f\" bold=\"false\" border=\"false\" id=\"2d9ece6e-0325-4d39-8579-4456851f259c\" italic=\"false\" name=\"Warn\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"c16100\" id=\"5a391a4c-ac0e-453b-9e97-b31489d70845\" italic=\"false\" name=\"Salesforce Id\" strikeout=\"false\" underline=\"false\"/><style background=\"ff0000\" bold=\"false\" border=\"false\" id=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\" italic=\"false\" name=\"Error\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" id=\"bab732b4-62fa-4e54-9349-fa8f12ed050f\" italic=\"false\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"7f7f7f\" id=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\" italic=\"false\" name=\"Debug\" strikeout=\"false\" underline=\"false\"/><style bold=\"true\" border=\"false\" foreground=\"008000\" id=\"66269ce7-bccf-4cb8-b474-54667f1b426e\" italic=\"false\" name=\"User Debug\" strikeout=\"false\" underline=\"false\"/><style background=\"a52a2a\" bold=\"true\" border=\"false\" foreground=\"ffff00\" id=\"79ade458-a1ae-498b-9d83-a6a9f469185f\" italic=\"false\" name=\"Fatal\" strikeout=\"false\" underline=\"false\"/><folder enabled=\"true\" filter=\"true\" id=\"f976c194-b6fd-461b-baa3-8974739efee6\"><folder enabled=\"true\" id=\"75da4f67-40e8-45e0-8c75-8292c6f9e5db\" name=\"Log Output\"><item enabled=\"true\" expression=\".*(Q[DEBUG]E).*\" id=\"733554cb-6759-46e4-96b4-05b0ae9686e8\" name=\"Debug\"><group style=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\"/><group/></item><item enabled=\"true\" expression=\".*(Q[WARN]E).*\" id=\"805195bb-ae5d-4b68-b2c8-11e4688de116\" name=\"Warn\"><group style=\"2d9ece6e-0325-4d39-8579-4456851f259c\"/><group/></item><item enabled=\"true\" expression=\".*(Q[ERROR]E).*\" id=\"0f03e7f0-7082-462f-ae84-1883904b5301\" name=\"Error\"><group style=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\"/><group/></item><item enabled=\"true\" expression=\".*(Q[FATAL]E).*\" id=\"6da0cf2f-86fe-4054-9f74-522cb8137a72\" name=\"Fatal\"><group style=\"79ade458-a1ae-498b-9d83-a6a9f469185f\"/><group/></item><item enabled=\"true\" expression=\".*\\|USER_DEBUG\\|.*\" filter=\"true\" id=\"0e724340-86f2-4c5b-b77b-2239f29297f9\" name=\"User Debug\"><group style=\"66269ce7-bccf-4cb8-b474-54667f1b426e\"/></item><item enabled=\"true\" expression=\"([a-zA-Z0-9]{18})\" filter=\"true\" id=\"3ea78351-77c0-4b3c-9c22-e6cec5b8081a\" name=\"Salesforce Id\"><group/><group style=\"5a391a4c-ac0e-453b-9e97-b31489d70845\"/></item></folder></folder></folders>";
	public static final String PREFS_SHOW_WHATS_NEW = "showWhatsNew";
	/**
	 * Values are strings because setGrepConsoleDefault writes them through the string-valued
	 * preferences API.
	 */
	public static final String PREFS_SHOW_WHATS_NEW_DEFAULT = "340";
	public static final String PREFS_STYLE_MATCH_LENGTH = "styleMatchLength";
	public static final String PREFS_STYLE_MATCH_LENGTH_DEFAULT = "999";
	public static final String PREFS_FILTER_MATCH_LENGTH = "filterMatchLength";
	public static final String PREFS_FILTER_MATCH_LENGTH_DEFAULT = "999";
	/**
	 * Grep Console's preference node in instance scope; every setGrepConsoleDefault write targets
	 * this node.
	 */
	public static final String GREP_CONSOLE_PLUGIN_ID = "name.schedenig.eclipse.grepconsole";

	/**
	 * Static so that setWindowTitle can reach the window without an advisor instance; it is null
	 * until preWindowOpen assigns it, and it holds the most recently opened window's configurer.
	 */
	public static IWorkbenchWindowConfigurer configurer;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {

		// Assigned first because every later step in this method, and any later setWindowTitle
		// call, goes through it.
		configurer = getWindowConfigurer();

		// The license check is wrapped so that any Throwable, including an Error, still leaves a
		// defined state: the cool bar hidden, the same as a non-Essential-Plus license.
		try {
		    if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			configurer.setShowCoolBar(true);
		    } else {
			configurer.setShowCoolBar(false);
		    }
		} catch (Throwable e) {
		    configurer.setShowCoolBar(false);
		}

		configurer.setShowStatusLine(true);
		configurer.setShowMenuBar(true);
		configurer.setShowProgressIndicator(true);

		configurer.setTitle(LicenseService.INSTANCE.getWindowTitle());
		Dtils.runQuietly(() -> Platform.getPreferencesService().getRootNode()
				.node("org.brainwy.liclipsetext.editor")
				.put("LICLIPSETEXT_FUNDING_SHOW_AT_TIME", "1539053389028"));

		// Set some default preferences
		PlatformUI.getPreferenceStore().setValue("CLOSE_EDITORS_ON_EXIT", true);
		PlatformUI.getPreferenceStore().setValue("ENABLE_MIN_MAX", true);
		PlatformUI.getPreferenceStore().setValue("KEY_CONFIGURATION_ID",
				"com.raldefen.ui.scheme");
		PlatformUI.getPreferenceStore().setValue("LINK_NAVIGATOR_TO_EDITOR", true);
		PlatformUI.getPreferenceStore().setValue("NO_NEW_PERSPECTIVE", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_PROGRESS_ON_STARTUP", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_TRADITIONAL_STYLE_TABS", true);

		// Enable running in background
		PlatformUI.getPreferenceStore().setValue("RUN_IN_BACKGROUND", true);

		// Grep console preferences defaults
		setGrepConsoleDefault(PREFS_EXPRESSIONS, PREFS_EXPRESSIONS_DEFAULT);
		setGrepConsoleDefault(PREFS_SHOW_WHATS_NEW, PREFS_SHOW_WHATS_NEW_DEFAULT);
		setGrepConsoleDefault(PREFS_STYLE_MATCH_LENGTH, PREFS_STYLE_MATCH_LENGTH_DEFAULT);
		setGrepConsoleDefault(PREFS_FILTER_MATCH_LENGTH, PREFS_FILTER_MATCH_LENGTH_DEFAULT);

		// Drag-drop files to editor area
		configurer.addEditorAreaTransfer(FileTransfer.getInstance());
		// The drop adapter is bound to this window, so files dropped on the editor area open here.
		configurer.configureEditorAreaDropListener(new EditorAreaDropAdapter(configurer.getWindow()));
		
		UiHelper.applyStartupSettings();

		// Load the bundled Consolas font
		loadFont();
	}

	/*
	 * Gets called after the window is created but the shell is not yet opened.
	 * Closes the transient editors and views before the window is shown.
	 */
	@Override
	public void postWindowCreate() {
		// Runs before the shell is visible, so editors and views of these types that were restored
		// from the saved workbench state are closed before the user sees them.
		closeTransientEditorViews();
		super.postWindowCreate();
	}

	/**
	 * Writes only when the key is missing or holds an empty string, so it supplies a default
	 * without overwriting a stored setting. Running it on every startup therefore changes nothing
	 * once a value exists.
	 */
	private void setGrepConsoleDefault(String name, String value) {
		final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(GREP_CONSOLE_PLUGIN_ID);
		String existingValue = prefs.get(name, null);
		if (existingValue == null || existingValue.length() == 0) {
			prefs.put(name, value);
		}
	}

	@Override
	public void postWindowOpen() {
		super.postWindowOpen();
		
		// Recorded after super.postWindowOpen so that the active window is the one just opened.
		Application.mainShell = UiHelper.getActiveWindow().getShell();

		setWindowTitle();

		// The startup page appears only when the WELCOME_SHOWN key is already present, so it is
		// skipped while that key has not been recorded.
		Dtils.runQuietly(() -> {
			if (LicenseSettings.instance.hasKey(CommonKeys.WELCOME_SHOWN)) {
				UiHelper.showStartupPage();				
			}
		});
		
		// Close any transient editors and views we still have open
		closeTransientEditorViews();
		
		// Restore the editors
		EditorFilesService.instance.loadOpenedFiles().forEach(UiHelper::openLocalFile);

		// Disable Grep Console's "what's new" notice
		Dtils.runQuietly(() -> new name.schedenig.eclipse.grepconsole.Activator().setShowWhatsNew(false));
	}

	/**
	 * Runs in preWindowOpen on the thread that owns the current Display, so Display.getCurrent()
	 * refers to the UI display. The fallback check runs before the load attempt. On a first
	 * launch, isFontLoaded is false, so useSimpleFonts becomes true for this session even if
	 * loading then succeeds and sets the flag. On the next launch the flag is true, so simple
	 * fonts are left unset.
	 */
	private void loadFont() {
		// Fall back to the system font when the bundled font is not available
		if (!LicenseSettings.instance.isFontLoaded()) {
			UiHelper.useSimpleFonts = true;
		}

		try {
			// Load the font
			final URL url = FileLocator.toFileURL(FileLocator.find(Activator.getDefault().getBundle(),
					new Path("fonts/Consolas.ttf"), Collections.emptyMap()));
			// FileLocator.toFileURL yields a file: URL, possibly after extracting the entry from
			// the bundle, so its path can be handed to SWT as a file system path.
			final File file = new File(url.getPath());

			Display.getCurrent().loadFont(file.toString());

			// Let the settings store know the font is available to use
			LicenseSettings.instance.setFontLoaded(true);
		} catch (Exception e) {
			// Any failure, from locating the entry through loading it, is logged, and fontLoaded
			// is left unchanged.
			UiHelper.logError(e);
		}
	}

	/**
	 * Returning false keeps the window open. The workbench then does not call postWindowClose.
	 */
	@Override
	public boolean preWindowShellClose() {
		// Update in Progress do not prompt
		if (Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
			// Close down all remaining editors & views
			closeAllEditorViews();
			return super.preWindowShellClose();
		}

		// The dialog's toggle starts unticked, because it receives false == exitConfirm and
		// exitConfirm is true on this path. Ticking it stores a false exit confirmation, so later
		// exits skip this prompt.
		boolean exitConfirm = Preferences.getExitConfirmation();
		if (exitConfirm == true) {
			// Ask to confirm exit
			MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(UiHelper.getParentShell(),
					"Exit?", "Exit Realfire?", "Always exit without prompt (can be changed later in startup/shutdown preferences)",
					false == exitConfirm, null, null);
			int buttonId = dialog.getReturnCode();
			// Any answer other than Yes, including closing the dialog, cancels the exit before the
			// preference is saved or any editor is closed.
			if (buttonId != IDialogConstants.YES_ID) {
				return false;
			}
			Preferences.setExitConfirmation(!dialog.getToggleState());
		}

		closeTransientEditorViews();

		// Note: Will not call postWindowClose if returns false.
		return super.preWindowShellClose();

	}

	/**
	 * Covers the transient types except the widgeted editor, then calls closeRemainingViews for
	 * any other open views. Each close is wrapped in its own runQuietly call, so a failure
	 * absorbed there does not stop the later closes.
	 */
	private void closeAllEditorViews() {
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.objecteditor.ObjectEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.ConnectionEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("org.eclipse.ui.internal.emptyEditorTab"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.realfire.ui.editor.restexp.RestExplorer"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.realfire.ui.editor.csveditor.CsvEditor"));

		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView"));
		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.soslresult.SoslResultsView"));
		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView"));

		Dtils.runQuietly(UiHelper::closeRemainingViews);
	}

	/**
	 * Lists the editor and view types treated as transient. It is called after window creation,
	 * after window opening and before a confirmed shell close, so these types are never carried
	 * into a saved session. Adding a type here affects all three points.
	 */
	private void closeTransientEditorViews() {
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.objecteditor.ObjectEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.ui.editor.ConnectionEditor"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("org.eclipse.ui.internal.emptyEditorTab"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.realfire.ui.editor.restexp.RestExplorer"));
		Dtils.runQuietly(() -> UiHelper.closeEditorsOfType("com.raldefen.realfire.ui.editor.csveditor.CsvEditor"));

		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView"));
		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.soslresult.SoslResultsView"));
		Dtils.runQuietly(() -> UiHelper.closeViewsOfType("com.raldefen.realfire.ui.view.sqlresult.SqlResultsView"));

	}

	/**
	 * Reads the current title from LicenseService each time, so calling it after a license change
	 * refreshes the title; it relies on configurer having been assigned by preWindowOpen.
	 */
	public static void setWindowTitle() {
		configurer.setTitle(LicenseService.INSTANCE.getWindowTitle());
	}

	@Override
	public void postWindowClose() {
		// Logs event subscriptions before super.postWindowClose runs.
		EventService.INSTANCE.logSubscriptions();

		super.postWindowClose();
	}
}

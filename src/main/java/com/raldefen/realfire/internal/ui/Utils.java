/*
 * Static helpers for an Eclipse RCP client: date formatting, dialogs and status-line messages,
 * workbench lookups, command execution, column and toolbar builders, file and folder opening,
 * background jobs, and string, ID and list utilities. Most dialog, status and viewer helpers go
 * through runInUiThread or callInUiThread. On the SWT UI thread these run the work directly; from
 * other threads they block on Display.syncExec, and failures are caught and passed to handleError.
 * Reported errors then flow processError → createErrorInfo → a MessageDialog2, and some exception
 * types are filtered out or shown in other ways. Shared static state is limited to a formatter
 * cache, the language maps, the lazily found workspace path and the cached dark-theme flag.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.CheckedSupplier;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.CellValueSetter;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.LongTextDialog;
import com.raldefen.realfire.internal.common.NotifyingText;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.MenuCreator;
import com.raldefen.realfire.internal.common.datatable.SortableColumn;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.common.widgets.MessageDialog2;
import com.raldefen.realfire.internal.common.widgets.MessageType;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.connection.PasswordExpiredException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.editor.queryeditor.StreamingMessageConsole;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.focus.FunctionLabelProvider;
import com.raldefen.realfire.internal.license.ErrorMessageDialog;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.textfield.WidgetedEditorInput2;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.ConnectionTab;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;
import com.raldefen.realfire.ui.handler.RfeCommandParams;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.DslException;
import com.google.common.base.CaseFormat;
import com.sforce.ws.SoapFaultException;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.awt.Desktop;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import to.lova.humanize.time.HumanizeTime;

public class Utils {
	private static final Logger2 logger = new Logger2("com.raldefen.realfire.internal.utils.Utils");
	/**
	 * Cache of DateTimeFormatter keyed by "pattern-timezoneId", filled by getCachedFormatter so
	 * each pattern and zone pair is compiled once; entries are never removed.
	 */
	private static final Map<String, DateTimeFormatter> dateTimeFormatters = new HashMap<>();
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final DateTimeFormatter mediumDateFormat = DateTimeFormatter.ofPattern("MMM d yyyy");
	/**
	 * Uses US grouping and decimal symbols whatever the user's locale, e.g. 1234567 formats as
	 * "1,234,567".
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	/**
	 * Used only by isValidId. matches() must cover the whole input even with the reluctant
	 * quantifier, so in effect it requires 15 to 18 characters from this class.
	 */
	private static final Pattern relatedIdPattern = Pattern.compile("[0-9,a-z,A-Z]{15,18}?");
	/**
	 * Keyed by locale code for getLanguageName and getLanguageFlag. The static block below fills
	 * both maps once; after that they are only read.
	 */
	private static Map<String, String> languageNames = new HashMap<>();
	private static Map<String, String> languageFlags = new HashMap<>();
	private static SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("MMM d yyyy hh:mm:ss a");
	/**
	 * Tri-state cache for isDarkTheme: null until the first call works out the theme, then fixed
	 * for the rest of the session.
	 */
	private static Boolean darkMode = null;
	/**
	 * When true, getGridFont and getDialogFont both return the editor font instead of their own
	 * theme fonts.
	 */
	public static boolean useSimpleFonts = false;
	/**
	 * Filled lazily by getWorkspacePath and kept for the session.
	 */
	private static String workspacePath;

	static {
		// Codes follow Java locale naming, including the legacy "iw" and "in". Several codes share
		// one flag image, e.g. zh_CN and zh_TW, en_CA and fr_CA, sh and sr.
		languageNames.put("da", "Danish");
		languageNames.put("de", "German");
		languageNames.put("en_US", "English");
		languageNames.put("es", "Spanish");
		languageNames.put("fi", "Finnish");
		languageNames.put("fr", "French");
		languageNames.put("it", "Italian");
		languageNames.put("ja", "Japanese");
		languageNames.put("ko", "Korean");
		languageNames.put("nl_NL", "Dutch");
		languageNames.put("pt_BR", "Portuguese (Brazil)");
		languageNames.put("ru", "Russian");
		languageNames.put("sv", "Swedish");
		languageNames.put("th", "Thai");
		languageNames.put("zh_CN", "Chinese (Simplified)");
		languageNames.put("zh_TW", "Chinese (Traditional)");
		languageNames.put("ar", "Arabic");
		languageNames.put("bg", "Bulgarian");
		languageNames.put("cs", "Czech");
		languageNames.put("en_GB", "English (UK)");
		languageNames.put("el", "Greek");
		languageNames.put("es_MX", "Spanish (Mexico)");
		languageNames.put("iw", "Hebrew");
		languageNames.put("hu", "Hungarian");
		languageNames.put("in", "Indonesian");
		languageNames.put("no", "Norwegian");
		languageNames.put("pl", "Polish");
		languageNames.put("ro", "Romanian");
		languageNames.put("tr", "Turkish");
		languageNames.put("uk", "Ukrainian");
		languageNames.put("vi", "Vietnamese");
		languageNames.put("bs", "Bosnian");
		languageNames.put("hr", "Croatian");
		languageNames.put("en_AU", "English (Australia)");
		languageNames.put("en_CA", "English (Canada)");
		languageNames.put("en_IN", "English (India)");
		languageNames.put("en_MY", "English (Malaysia)");
		languageNames.put("en_PH", "English (Philippines)");
		languageNames.put("fr_CA", "French (Canada)");
		languageNames.put("ka", "Georgian");
		languageNames.put("mk", "Macedonian");
		languageNames.put("ro_MD", "Moldovan");
		languageNames.put("sh", "Serbian (Latin)");
		languageNames.put("sk", "Slovak");
		languageNames.put("sr", "Serbian (Cyrillic)");
		languageNames.put("sl", "Slovenian");
		languageFlags.put("da", "flags/flag_denmark.png");
		languageFlags.put("de", "flags/flag_germany.png");
		languageFlags.put("en_US", "flags/flag_united_states.png");
		languageFlags.put("es", "flags/flag_spain.png");
		languageFlags.put("fi", "flags/flag_finland.png");
		languageFlags.put("fr", "flags/flag_france.png");
		languageFlags.put("it", "flags/flag_italy.png");
		languageFlags.put("ja", "flags/flag_japan.png");
		languageFlags.put("ko", "flags/flag_south_korea.png");
		languageFlags.put("nl_NL", "flags/flag_netherlands.png");
		languageFlags.put("pt_BR", "flags/flag_brazil.png");
		languageFlags.put("ru", "flags/flag_russia.png");
		languageFlags.put("sv", "flags/flag_sweden.png");
		languageFlags.put("th", "flags/flag_thailand.png");
		languageFlags.put("zh_CN", "flags/flag_china.png");
		languageFlags.put("zh_TW", "flags/flag_china.png");
		languageFlags.put("ar", "flags/flag_saudi_arabia.png");
		languageFlags.put("bg", "flags/flag_bulgaria.png");
		languageFlags.put("cs", "flags/flag_czech_republic.png");
		languageFlags.put("en_GB", "flags/flag_united_kingdom.png");
		languageFlags.put("el", "flags/flag_greece.png");
		languageFlags.put("es_MX", "flags/flag_mexico.png");
		languageFlags.put("iw", "flags/flag_israel.png");
		languageFlags.put("hu", "flags/flag_hungary.png");
		languageFlags.put("in", "flags/flag_indonesia.png");
		languageFlags.put("no", "flags/flag_norway.png");
		languageFlags.put("pl", "flags/flag_poland.png");
		languageFlags.put("ro", "flags/flag_romania.png");
		languageFlags.put("tr", "flags/flag_turkey.png");
		languageFlags.put("uk", "flags/flag_ukraine.png");
		languageFlags.put("vi", "flags/flag_vietnam.png");
		languageFlags.put("bs", "flags/flag_bosnia_and_herzegovina.png");
		languageFlags.put("hr", "flags/flag_croatia.png");
		languageFlags.put("en_AU", "flags/flag_australia.png");
		languageFlags.put("en_CA", "flags/flag_canada.png");
		languageFlags.put("en_IN", "flags/flag_india.png");
		languageFlags.put("en_MY", "flags/flag_malaysia.png");
		languageFlags.put("en_PH", "flags/flag_philippines.png");
		languageFlags.put("fr_CA", "flags/flag_canada.png");
		languageFlags.put("ka", "flags/flag_georgia.png");
		languageFlags.put("mk", "flags/flag_macedonia.png");
		languageFlags.put("ro_MD", "flags/flag_moldova.png");
		languageFlags.put("sh", "flags/flag_serbia_and_montenegro.png");
		languageFlags.put("sk", "flags/flag_slovakia.png");
		languageFlags.put("sr", "flags/flag_serbia_and_montenegro.png");
		languageFlags.put("sl", "flags/flag_slovenia.png");
	}

	/**
	 * The check only runs with debug settings on, so in normal runs a call from the UI thread
	 * passes silently.
	 */
	public static void assertNotUiThread() {
		if(DebugSettings.INSTANCE.isDebugEnabled() && isUiThread()) {
			throw new BusinessException("Operation cannot be performed in UI thread");
		}
	}

	/**
	 * A null array and null entries are skipped; each other field is set to the empty string,
	 * which also fires its modify listeners.
	 */
	public static void clearTexts(Text... textList) {
		if (textList == null) {
			return;
		}
		for (Text text : textList) {
			if (text != null) {
				text.setText("");
			}
		}
	}

	/**
	 * Recomputes the button state on every edit of any listed field. With all=true the button
	 * stays enabled only while every field is non-empty; with all=false, while at least one is.
	 * Nothing is computed at bind time, so the caller must set the initial enablement.
	 */
	public static void bindButtonToTexts(boolean all, Button button, Text... textList) {
		ModifyListener modifyListener = (e) -> {
			boolean anyNotBlank = false;
			boolean allNotBlank = true;
			// The loop can exit early: in "any" mode at the first non-empty field, in "all" mode
			// at the first empty one. The final setEnabled runs only when no early exit happened.
			for (Text text : textList) {
				if (StringUtils.isNotEmpty(text.getText())) {
					anyNotBlank = true;
					if(!all) {
						button.setEnabled(true);
						return;
					}
				} else {
					allNotBlank = false;
					if (all) {
						button.setEnabled(false);
						return;
					}
				}
			}
			if (all) {
				button.setEnabled(allNotBlank);
			} else {
				button.setEnabled(anyNotBlank);
			}
		};

		for (Text text : textList) {
			text.addModifyListener(modifyListener);
		}
	}

	/**
	 * A null date is replaced by the current time, so it is described as a moment that is
	 * effectively now instead of failing.
	 */
	public static String humanizeTime(ZonedDateTime date) {
		return new HumanizeTime(Dtils.firstNotNull(date, ZonedDateTime.now())).from(ZonedDateTime.now());
	}

	/**
	 * Uses the user's datetime pattern and time-zone preferences; a pattern of "relative" gives
	 * humanized text through formatDatetime.
	 */
	public static String formatDatetimePreference(ZonedDateTime datetime) {
		if (datetime == null) {
			return "";
		}
		return formatDatetime(datetime, Preferences.getDatetimeFormat(), Preferences.getTimezoneId());
	}

	public static String formatShortDatetime(ZonedDateTime datetime) {
		if (datetime == null) {
			return "";
		}
		return formatDatetime(datetime, "MMM d h:mm a", Preferences.getTimezoneId());
	}

	/**
	 * Four-digit year, month, day, one dash, then 24-hour hours, minutes and seconds, with no
	 * other separators, so the result can go straight into a file name.
	 */
	public static String formatFileTimestamp(ZonedDateTime datetime) {
		if (datetime == null) {
			return "";
		}
		return formatDatetime(datetime, "yyyyMMdd-HHmmss", Preferences.getTimezoneId());
	}

	/**
	 * Uses the fixed medium pattern; no zone is involved because a LocalDate has none.
	 */
	public static String formatDate(LocalDate datetime) {
		if (datetime == null) {
			return "";
		}
		return mediumDateFormat.format(datetime);
	}

	public static String formatMediumDate(ZonedDateTime datetime) {
		if (datetime == null) {
			return "";
		}
		return formatDatetime(datetime, "MMM d yyyy", Preferences.getTimezoneId());
	}

	/**
	 * Parses with the preferred datetime pattern in the preferred zone through DateHandler; a null
	 * input returns null without calling it.
	 */
	public static ZonedDateTime parseDatetime(String datetime) {
		if (datetime == null)
			return null;
		return DateHandler.INSTANCE.toDatetime(datetime, Dtils.listOf(Preferences.getDatetimeFormat()), Preferences.getTimezoneId(), null);
	}

	/**
	 * A blank pattern gives ISO_DATE_TIME, "relative" in any case gives humanizeTime, and anything
	 * else uses the cached formatter for that pattern and zone. Any failure, such as an invalid
	 * pattern or an unknown zone ID, is logged, and the method returns datetime.toString() instead
	 * of throwing.
	 */
	public static String formatDatetime(ZonedDateTime datetime, String format, String timezoneId) {
		try {
			if (datetime == null) {
				return "";
			}
			DateTimeFormatter formatter = null;
			if (Dtils.isBlank(format)) {
				formatter = DateTimeFormatter.ISO_DATE_TIME;
			} else {
				if ("relative".equalsIgnoreCase(format)) {
					return humanizeTime(datetime);
				}
				formatter = getCachedFormatter(format, timezoneId);
			}
			return formatter.format(datetime);
		} catch (Exception e) {
			RuntimeException newExp = new RuntimeException("Exception while formatting the datetime in format " + format + " using timezone id '" + timezoneId + "'", e);
			ErrorLogger.INSTANCE.logError("Error formatting datetime to " + format, newExp);
			return datetime.toString();
		}
	}

	/**
	 * The key joins pattern and zone, so a null zone gives a key ending in "-null" and a UTC ("Z")
	 * formatter. A formatter with a zone converts the ZonedDateTime into that zone before
	 * printing.
	 */
	private static DateTimeFormatter getCachedFormatter(String format, String timezoneId) {
		DateTimeFormatter formatter;
		String key = format + "-" + timezoneId;
		formatter = dateTimeFormatters.get(key);
		if (formatter == null) {
			formatter = DateTimeFormatter.ofPattern(format).withZone(ZoneId.of(timezoneId == null ? "Z" : timezoneId));
			dateTimeFormatters.put(key, formatter);
		}
		return formatter;
	}

	/**
	 * Runs the lookup on the UI thread and tries, in order: the workbench's modal dialog shell
	 * provider, the display's active shell, the display's first shell, then Application.mainShell.
	 * Throws when none is found, so callers never receive null.
	 */
	public static Shell getModalShell() {
		Shell shell = callInUiThread(() -> {
			Shell shell1 = null;

			// getWorkbench() is null before the workbench runs, which lets this work from start-up
			// dialogs.
			if (shell1 == null && getWorkbench() != null && getWorkbench().getModalDialogShellProvider() != null) {
				shell1 = getWorkbench().getModalDialogShellProvider().getShell();
			}
			if (shell1 == null) {
				// Display.getCurrent() is non-null here because the lambda runs on the UI thread.
				shell1 = org.eclipse.swt.widgets.Display.getCurrent().getActiveShell();
			}
			if (shell1 == null) {
				Display display = org.eclipse.swt.widgets.Display.getCurrent();
				Shell[] shells = display.getShells();
				if (shells != null && shells.length > 0) {
					shell1 = shells[0];
				}
			}
			if (shell1 == null) {
				shell1 = Application.mainShell;
			}
			return shell1;
		});

		if (shell == null) {
			throw new RuntimeException("Could not get the Shell!");
		}
		return shell;
	}

	/**
	 * Null becomes the empty string because SWT Text.setText rejects a null argument.
	 */
	public static void setTextSafe(Text text, String value) {
		if (value == null)
			text.setText("");
		else
			text.setText(value);
	}

	/**
	 * Returns blank rather than "No" for false, so only the positive case shows text.
	 */
	public static String yesIfTrue(boolean value) {
		return value ? "Yes" : "";
	}

	/**
	 * String.valueOf makes a null value show as the text "null".
	 */
	public static void showInfoWithValue(String title, Object value) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.info, title, String.valueOf(value)).open());
	}

	public static void showError(String title, String message) {
		showErrorWithDetail(title, message, null);
	}

	/**
	 * All these dialog helpers move to the UI thread and parent the dialog on getModalShell().
	 * From a background thread the caller waits until the UI-thread runnable, including open(),
	 * has returned.
	 */
	public static void showErrorWithCause(String title, String message, Throwable ex) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.error, title, message, ex, null).open());
	}

	public static void showErrorWithItems(String title, String message, Throwable ex, List<DialogButton> items) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.error, title, message, ex, items).open());
	}

	public static void showErrorWithDetail(String title, String message, String detail) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.error, title, message, detail, null).open());
	}

	public static void showWarning(String title, String message) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.warning, title, message).open());
	}

	public static void showInfo(String title, String message) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.info, title, message).open());
	}

	public static void showInfoWithItems(String title, String message, List<DialogButton> items) {
		runInUiThread(() -> new MessageDialog2(getModalShell(), MessageType.info, title, message, (Throwable) null, items).open());
	}

	/**
	 * Returns the first element of a structured selection. Any other selection type is cast and
	 * returned as is, and a null provider gives null. The cast is unchecked, so a wrong T fails
	 * only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSelectedElement(ISelectionProvider selectionProvider) {
		if (selectionProvider == null) return null;
		ISelection selection = selectionProvider.getSelection();
		if (selection instanceof IStructuredSelection)
			return (T) ((IStructuredSelection) selection).getFirstElement();
		else return (T) selection;
	}

	/**
	 * Copies every element of a structured selection into a new mutable list; a null provider or a
	 * non-structured selection gives an empty list.
	 */
	public static <T> List<T> getSelectedElements(ISelectionProvider selectionProvider) {
		List list = new ArrayList();
		if (selectionProvider == null) return list;
		ISelection selection = selectionProvider.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection selection1 = (IStructuredSelection) selection;
			for (Object s : selection1) {
				list.add(s);
			}
			return list;
		} else return list;
	}

	public static void setSelectedElement(ISelectionProvider selectionProvider, Object element) {
		selectionProvider.setSelection(new StructuredSelection(element));
	}

	/**
	 * Tests the typed character, so any key that reports '\r' counts as Enter.
	 */
	public static boolean isEnterKey(org.eclipse.swt.events.KeyEvent e) {
		if (e.character == '\r') {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isArrowDownKey(org.eclipse.swt.events.KeyEvent e) {
		if (e.keyCode == SWT.ARROW_DOWN) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOne(int value) {
		if (value == 1) {
			return true;
		}
		return false;
	}

	public static boolean isZero(int value) {
		if (value == 0) {
			return true;
		}
		return false;
	}

	public static Display getDisplay2() {
		return Display.getDefault();
	}

	public static IWorkbench getWorkbench() {
		// Null before the workbench runs, as during the start-up checks
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null;
	}

	/**
	 * Prefers the active window and falls back to the first open window when none is active, for
	 * example while a dialog has focus. Returns null before the workbench runs.
	 */
	public static IWorkbenchWindow getActiveWindow() {
		if (getWorkbench() == null) return null;
		IWorkbenchWindow activeWindow = getWorkbench().getActiveWorkbenchWindow();
		if (activeWindow == null) {
			IWorkbenchWindow[] windows = getWorkbench().getWorkbenchWindows();
			if (windows != null && windows.length > 0) {
				activeWindow = windows[0];
			}
		}
		return activeWindow;
	}

	/**
	 * Uses the same fallback one level down: the window's active page, else its first page, else
	 * null.
	 */
	public static IWorkbenchPage getActivePage2() {
		IWorkbenchPage activePage = null;
		IWorkbenchWindow activeWindow = getActiveWindow();
		if (activeWindow != null) {
			activePage = activeWindow.getActivePage();
			if (activePage == null) {
				IWorkbenchPage[] pages = activeWindow.getPages();
				if (pages != null && pages.length > 0) {
					activePage = pages[0];
				}
			}
		}
		return activePage;
	}

	/**
	 * Null when there is no page or no active editor.
	 */
	public static IEditorPart getActiveEditor() {
		IWorkbenchPage activePage = getActivePage2();
		if (activePage != null) {
			return activePage.getActiveEditor();
		}
		return null;
	}

	/**
	 * Null unless the active editor is a QueryEditor, including when no editor is active.
	 */
	public static QueryEditor getActiveQueryEditor() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof QueryEditor) {
			return (QueryEditor) activeEditor;
		}

		return null;
	}

	public static ApexEditor getActiveApexEditor() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof ApexEditor) {
			return (ApexEditor) activeEditor;
		}

		return null;
	}

	/**
	 * Compares editor inputs with equals. If any reference's input cannot be restored, the whole
	 * search throws SystemException rather than skipping that editor.
	 */
	public static IEditorReference findEditorReference(IEditorInput input) {
		for (IEditorReference editorRef : getEditorReferences()) {
			try {
				if (editorRef.getEditorInput().equals(input)) {
					return editorRef;
				}
			} catch (PartInitException e) {
				throw new SystemException(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Matches both the editor ID and the input. getEditor(false) returns only instantiated
	 * editors, so editors not yet restored are left out. Without an active page the result is
	 * empty.
	 */
	public static List<IEditorPart> findEditorParts(String editorId, IEditorInput input) {
		IWorkbenchPage page = getActivePage2();
		List<IEditorPart> editors = new ArrayList<>();
		if (page == null) return editors;

		for (IEditorReference editorRef : getEditorReferences()) {
			try {
				if (editorRef.getId().equals(editorId)) {
					if (editorRef.getEditorInput().equals(input)) {
						IEditorPart editor = editorRef.getEditor(false);
						if (editor != null) {
							editors.add(editor);
						}
					}
				}
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
		}

		return editors;
	}

	/**
	 * getEditor(false) does not restore lazily loaded editors, so the list can hold null for
	 * those; callers here use instanceof checks, which pass over nulls.
	 */
	public static List<IEditorPart> getOpenEditors() {
		IWorkbenchPage page = getActivePage2();
		List<IEditorPart> editors = new ArrayList<>();
		if (page == null) return editors;

		for (IEditorReference editorRef : getEditorReferences()) {
			editors.add(editorRef.getEditor(false));
		}

		return editors;
	}

	/**
	 * Arrays.asList gives a fixed-size view, so callers must not add or remove entries.
	 */
	public static List<IEditorReference> getEditorReferences() {
		IWorkbenchPage page = getActivePage2();
		if (page == null) return new ArrayList<>();
		IEditorReference[] editorRefs = page.getEditorReferences();
		return Arrays.asList(editorRefs);
	}

	public static void handleError(Throwable ex) {
		handleErrorWithContext(null, ex);
	}

	/**
	 * runSync uses syncExec directly, so a caller on a non-UI thread blocks until processError
	 * returns on the UI thread.
	 */
	public static void handleErrorWithContext(String context, Throwable ex) {
		runSync(() -> processError(context, ex));
	}

	/**
	 * Filters before showing anything. User cancellations and messages containing "argument not
	 * valid" or "assertion failed" are dropped silently; NotEnabledException is only logged. An
	 * expired password gets a warning whose button opens the change-password page. Everything else
	 * goes through createErrorInfo, which may itself decide to show nothing.
	 */
	public static void processError(String context, Throwable ex) {
		if (ex instanceof UserCanceledException) return;

		// A null message becomes "", so the lowercase contains checks never see null.
		String exceptionText = Dtils.firstNotBlank(ex.getMessage(), "").toLowerCase();
		if(exceptionText.contains("argument not valid") || exceptionText.contains("assertion failed")) {
			return;
		}

		if( ex instanceof NotEnabledException) {
			logger.error("Command you are trying to execute is not enabled ", ex);
			return;
		}

		if(ex instanceof PasswordExpiredException) {
			// The "Change Password" button opens the URL carried by the exception.
			List<DialogButton> buttons = Dtils.listOf(new DialogButton("Close", b-> true), new DialogButton("Change Password", b -> {
				openUrl(((PasswordExpiredException) ex).getChangePasswordUrl());
				return true;
			}));
			// The dialog is built and opened without further marshalling; when reached through
			// handleErrorWithContext this code is already on the UI thread.
			MessageDialog2 dialog = new MessageDialog2(getModalShell(), MessageType.warning, "Connection Password Expired", ex.getMessage(), (String) null, buttons);
			dialog.open();
			if(dialog.getResult() == 101) {
				openUrl( ((PasswordExpiredException) ex).getChangePasswordUrl());
			}
			return;
		}

		ErrorInfo errorInfo = createErrorInfo(context, ex);
		if (errorInfo != null) {
			showErrorWithCause(errorInfo.getTitle(), errorInfo.getMessage(), ex);
		}
	}

	/**
	 * The message is taken from the context, else the exception message, else toString().
	 * BusinessException and DslException replace it with their own message; SoapFaultException
	 * gives "faultCode - message". Returns null for "Widget is disposed", which is only logged,
	 * and for LicenseException, which gets its own dialog. Otherwise the error is logged, reported
	 * to ErrorLogger and returned with the default or the syntax-error title.
	 */
	public static ErrorInfo createErrorInfo(String context, Throwable ex) {
		String message = Dtils.firstNotBlank(context, ex.getMessage(), ex.toString());
		String title = "Error while processing request";
		if (message != null && message.equalsIgnoreCase("Widget is disposed")) {
			logger.error(title, ex);
			return null;
		}

		if(ex instanceof LicenseException) {
			runInUiThread(() -> new ErrorMessageDialog(getModalShell(),ex.getMessage()).open());
			return null;
		}

		if (ex instanceof DslException) {
			title = "Soql Syntax Error";
			message = ex.getMessage();
		} else if ((ex instanceof BusinessException)) {
			message = ex.getMessage();
		} else if (ex instanceof SoapFaultException) {
			message = ((SoapFaultException) ex).getFaultCode().toString() + " - " + ex.getLocalizedMessage();
		} else {
			// Covers the case where all three candidates above were blank.
			if (message == null) {
				message = ex.toString();
			}
		}
		logger.error(ex.getMessage(), ex);
		ErrorLogger.INSTANCE.reportError(message, ex);

		return new ErrorInfo(title, message);
	}

	/**
	 * LOG | SHOW writes the status to the log and also displays it.
	 */
	public static void handleStatus(IStatus status) {
		StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
	}

	/**
	 * Compares against the default display's thread, which is the SWT UI thread.
	 */
	public static boolean isUiThread() {
		if (Thread.currentThread() == Display.getDefault().getThread()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the task on the UI thread and blocks the caller until it finishes. Exceptions never
	 * escape: runChecked sends them to handleError. With debug on, a call that takes over 1000 ms
	 * logs a warning with a stack trace. The Exception created before syncExec records the
	 * caller's stack for that warning.
	 */
	public static void runInUiThread(Runnable runnable) {
		if (runnable == null) return;

		if (isUiThread()) {
			runChecked(() -> runnable.run());
		} else {
			long start =System.currentTimeMillis();
			Exception stack = DebugSettings.INSTANCE.isDebugEnabled() ? new Exception() : null;
			getDisplay2().syncExec(() -> runChecked(() -> runnable.run()));
			if(DebugSettings.INSTANCE.isDebugEnabled()) {
				int  time = (int) (System.currentTimeMillis() - start);
				if(time > 1000) {
					logger.warn("UI thread execution took " + time  + "ms " + Throwables.getStackTraceAsString(stack));
				}
			}
		}
	}
	
	/**
	 * The list carries the result out of the lambda. On the UI thread the supplier runs directly
	 * and its exceptions propagate. From other threads, runInUiThread reports a failure and the
	 * method returns null. A null result comes back as null either way.
	 */
	public static <T> T  callInUiThread(Supplier<T> supplier) {
		if (supplier == null) return null;

		List<T> list = new ArrayList<>();
		if (isUiThread()) {
			list.add(supplier.get());
		} else {
			 runInUiThread(() -> list.add(supplier.get()));
		}
		return list.isEmpty() ? null : list.get(0);
	}
	
	public static <T> void  acceptInUiThread(Consumer<T> consumer, T data) {
		if (consumer == null) return;
		runInUiThread(() -> consumer.accept(data));
	}

	/**
	 * Queues the task and returns at once, unlike runInUiThread; no exception handling is added
	 * here.
	 */
	public static void runAsync(Runnable runnable) {
		if (runnable == null) return;
		getDisplay2().asyncExec(runnable);
	}

	/**
	 * Has no runChecked wrapper, so an exception thrown by the task propagates out of syncExec.
	 */
	private static void runSync(Runnable runnable) {
		getDisplay2().syncExec(() -> runnable.run());
	}

	/**
	 * Needs the UI thread, because Display.getCurrent() is null elsewhere. Blank data is ignored,
	 * and success shows a short status message.
	 */
	public static void copyToClipboard(Object data) {
		if (Dtils.isBlank(data)) return;

		Clipboard clipboard = new Clipboard(Display.getCurrent());
		Transfer[] dataTypes = new Transfer[]{TextTransfer.getInstance()};
		Object[] data2 = new Object[]{data};
		clipboard.setContents(data2, dataTypes);
		clipboard.dispose();
		showInfoStatus("Copied to Clipboard!");
	}

	/**
	 * Returns null when the clipboard holds no text; it needs the UI thread for the same reason as
	 * copyToClipboard.
	 */
	public static String getClipboardText() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		Object contents = clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		return contents == null ? null : String.valueOf(contents);
	}

	/**
	 * getWorkbench() is null before the workbench runs, so these service getters throw
	 * NullPointerException if called that early.
	 */
	public static IHandlerService getHandlerService() {
		return getWorkbench().getService(IHandlerService.class);
	}

	public static ICommandService getCommandService() {
		return getWorkbench().getService(ICommandService.class);
	}

	public static ISelectionService getSelectionService2() {
		return getActiveWindow().getSelectionService();
	}

	/**
	 * Builds a ParameterizedCommand with one parameter and runs it through the handler service.
	 * Any failure, e.g. an unknown command or parameter ID, is reported by runChecked rather than
	 * thrown.
	 */
	public static void executeCommandWithParameter(String commandId, String parameterId, String parameterValue) {
		runChecked(() -> {
			ICommandService commandService = getCommandService();
			Command command = commandService.getCommand(commandId);
			IParameter parameter = command.getParameter(parameterId);
			ParameterizedCommand parameterizedCommand = new ParameterizedCommand(command, new Parameterization[]{new Parameterization(parameter, parameterValue)});
			getHandlerService().executeCommand(parameterizedCommand, null);
		});
	}

	/**
	 * Runs the command only if it is defined and enabled, and logs a warning otherwise. Returns
	 * the handler's result, or null when the command was not run or failed; getOrDefault has
	 * already reported a failure.
	 */
	public static Object executeCommandWithEvent(String commandId, Event event) {
		return getOrDefault(() -> {
			ICommandService commandService = getCommandService();
			if (commandService != null) {
				Command command = commandService.getCommand(commandId);
				if (command != null && command.isEnabled()) {
					return getHandlerService().executeCommand(commandId, event);
				} else {
					logger.warn("Command " + commandId + " is either not defined or not enabled");
				}
			}
			return null;
		}, null);
	}

	/**
	 * Returns what the command's handler returns, e.g. the editor it opened.
	 */
	public static Object executeCommandWithData(String commandId, Object data) {
		// The payload reaches the handler as the data field of the triggering SWT Event.
		Event event = new Event();
		event.data = data;
		return executeCommandWithEvent(commandId, event);
	}

	public static void executeCommand2(String commandId) {
		executeCommandWithData(commandId, null);
	}

	/**
	 * asyncExec defers the command until after the current UI event has been processed.
	 */
	public static void executeCommandLater(String commandId) {
		runAsync(() -> executeCommandWithData(commandId, null));
	}

	/**
	 * RfeCommandParams wraps the single ID and value pair as the event data.
	 */
	public static void executeCommandWithParams(String commandId, String parameterId, Object parameterValue) {
		RfeCommandParams params = new RfeCommandParams(parameterId, parameterValue);
		executeCommandWithData(commandId, params);
	}

	public static TableViewerColumn createTableColumn(TableViewer tableViewer, String columnName, String image, int width, ColumnLabelProvider labelProvider) {
		return createTableColumnFull(tableViewer, columnName, image, width, 0, labelProvider, null);
	}

	public static TableViewerColumn createTableColumnSimple(TableViewer tableViewer, String columnName, int width, ColumnLabelProvider labelProvider) {
		return createTableColumnComparing(tableViewer, columnName, width, 0, labelProvider, null);
	}

	public static TableViewerColumn createTableColumnSorted(TableViewer tableViewer, String columnName, int width, int sortDirection, ColumnLabelProvider labelProvider) {
		return createTableColumnComparing(tableViewer, columnName, width, sortDirection, labelProvider, null);
	}

	public static TableViewerColumn createTableColumnComparing(TableViewer tableViewer, String columnName, int width, int sortDirection, ColumnLabelProvider labelProvider, Comparator comparator) {
		return createTableColumnFull(tableViewer, columnName, null, width, sortDirection, labelProvider, comparator);
	}

	/**
	 * Creates a movable, resizable column, installs the label provider and attaches sorting. The
	 * SortableColumn reference is not stored, so only the effects of its constructor on the viewer
	 * and column remain. The simpler overloads pass sortDirection 0 and a null comparator.
	 */
	public static TableViewerColumn createTableColumnFull(TableViewer tableViewer, String columnName, String image, int width, int sortDirection, ColumnLabelProvider labelProvider, Comparator comparator) {
		TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setWidth(width);
		column.setText(columnName);
		if (image != null) {
			column.setImage(UIResources.getImage(image));
		}
		column.setMoveable(true);
		column.setResizable(true);
		viewerColumn.setLabelProvider(labelProvider);
		new SortableColumn<>(tableViewer, labelProvider, column, sortDirection, comparator);
		return viewerColumn;
	}

	public static ViewerColumn createViewerColumn(ColumnViewer columnViewer, String columnName, int width, ColumnLabelProvider labelProvider) {
		return createViewerColumnComparing(columnViewer, columnName, width, 0, labelProvider, null);
	}

	public static ViewerColumn createViewerColumnComparing(ColumnViewer columnViewer, String columnName, int width, int sortDirection, ColumnLabelProvider labelProvider, Comparator comparator) {
		return createViewerColumnFull(columnViewer, columnName, null, width, sortDirection, labelProvider, comparator);
	}

	/**
	 * Any viewer that is not a TableViewer is cast to TreeViewer, so other ColumnViewer types fail
	 * with ClassCastException. Width, move and resize are set per concrete column type because
	 * Item has no such methods.
	 */
	public static ViewerColumn createViewerColumnFull(ColumnViewer columnViewer, String columnName, String image, int width, int sortDirection, ColumnLabelProvider labelProvider, Comparator comparator) {
		ViewerColumn viewerColumn = null;
		Item column = null;
		if (columnViewer instanceof TableViewer) {
			viewerColumn = new TableViewerColumn((TableViewer) columnViewer, SWT.NONE);
			column = ((TableViewerColumn) viewerColumn).getColumn();
		} else {
			viewerColumn = new TreeViewerColumn((TreeViewer) columnViewer, SWT.NONE);
			column = ((TreeViewerColumn) viewerColumn).getColumn();
		}
		column.setText(columnName);
		if (image != null) {
			column.setImage(UIResources.getImage(image));
		}
		if (column instanceof TreeColumn) {
			TreeColumn column2 = (TreeColumn) column;
			column2.setWidth(width);
			column2.setMoveable(true);
			column2.setResizable(true);
		} else {
			TableColumn column2 = (TableColumn) column;
			column2.setWidth(width);
			column2.setMoveable(true);
			column2.setResizable(true);
		}

		viewerColumn.setLabelProvider(labelProvider);
		new SortableColumn<>(columnViewer, labelProvider, column, sortDirection, comparator);
		return viewerColumn;
	}

	/**
	 * Opens or activates the editor on the UI thread. A PartInitException becomes a
	 * SystemException inside runInUiThread, where runChecked reports it. The list then stays empty
	 * and the method returns null instead of throwing.
	 */
	public static IEditorPart openEditor2(String editorId, IEditorInput input) {
		List<IEditorPart> editors = new ArrayList<>();
		runInUiThread(() -> {
			try {
				editors.add(getActivePage2().openEditor(input, editorId, true));
			} catch (PartInitException e) {
				throw new SystemException("Exception opening the editor " + editorId, e);
			}
		});
		if (editors.isEmpty()) return null;
		return editors.get(0);
	}

	/**
	 * Unknown codes come back unchanged, e.g. "xx" gives "xx". getLanguageFlag does the same, so a
	 * missing flag yields the code itself rather than an image path.
	 */
	public static String getLanguageName(String code) {
		return languageNames.get(code) == null ? code : languageNames.get(code);
	}

	public static String getLanguageFlag(String code) {
		return languageFlags.get(code) == null ? code : languageFlags.get(code);
	}

	/**
	 * Creates the marker on the workspace root, not on a file. It is tagged with a message type
	 * and, when a component is given, the component's full name, type and connection name.
	 * deleteProblemMarkers matches on the connection and message-type attributes set here.
	 */
	public static IMarker createProblemMarker(Component component, String messageType, int severity, String message) {
		try {
			IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute("MARKER_ATT_MESSAGE_TYPE", messageType);
			if (component != null) {
				marker.setAttribute("MARKER_ATT_COMPONENT", component.getFullName());
				marker.setAttribute("MARKER_ATT_COMPONENT_TYPE", component.getType().toString());
				marker.setAttribute("MARKER_ATT_CONNECTION", component.getConnection().getName());
			}
			return marker;
		} catch (CoreException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	/**
	 * A null argument matches every marker for that criterion, e.g. (null, type) deletes that type
	 * for every connection. A marker without an attribute reads it as null and never matches a
	 * non-null filter.
	 */
	public static void deleteProblemMarkers(String connectionName, String problemType) {
		try {
			IMarker[] markers = ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			for (IMarker problemMarker : markers) {
				boolean belongsToConnection = false;
				boolean typeMatches = false;
				if (connectionName == null || connectionName.equals(problemMarker.getAttribute("MARKER_ATT_CONNECTION", null))) {
					belongsToConnection = true;
				}
				if (problemType == null || problemType.equals(problemMarker.getAttribute("MARKER_ATT_MESSAGE_TYPE", null))) {
					typeMatches = true;
				}
				if (belongsToConnection && typeMatches) {
					problemMarker.delete();
				}
			}
		} catch (CoreException e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public static void clearProblemMarkers() {
		deleteProblemMarkers(null, null);
	}

	/**
	 * Font lookups use the current theme's registry once the workbench runs and the plain JFace
	 * registry before that.
	 */
	public static Font getGridFont() {
		if (useSimpleFonts) {
			return getEditorFont();
		} else {
			return getThemeFont("com.raldefen.realfire.ui.gridtextfont");
		}
	}

	private static Font getThemeFont(String fontId) {
		// The start-up dialogs open before the workbench and its theme exist
		FontRegistry fonts = getWorkbench() == null ? JFaceResources.getFontRegistry()
				: getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry();
		return fonts.get(fontId);
	}

	public static Font getEditorFont() {
		return getThemeFont("com.raldefen.realfire.ui.editortextfont");
	}

	public static Font getDialogFont() {
		if (useSimpleFonts) {
			return getEditorFont();
		} else {
			return getThemeFont("com.raldefen.realfire.ui.dialogtextfont");
		}
	}

	/**
	 * callInUiThread returns a Boolean, which is unboxed here.
	 */
	public static boolean askQuestion(String title, String message) {
		return callInUiThread(() -> MessageDialog.openQuestion(getModalShell(), title, message));
	}

	public static String promptInput(String title, String message) {
		return promptInputWithDefault(title, message, null);
	}

	/**
	 * Returns the entered text only when open() returns Window.OK, which is 0; cancel gives null.
	 * The null validator accepts any input, including empty text.
	 */
	public static String promptInputWithDefault(String title, String message, String defaultEntry) {
		return callInUiThread(() -> {
			InputDialog d = new InputDialog(getModalShell(), title, message, defaultEntry, null);
			if (Utils.isZero(d.open())) {
				return d.getValue();
			}
			return null;
		});
	}

	public static void showWarningDialog(String title, String message) {
		runInUiThread(() -> MessageDialog.openWarning(getModalShell(), title, message));
	}

	/**
	 * Matches connections by name ignoring case, not by object identity. Editors without a
	 * connection, or not yet restored, are skipped. closeEditor with save=true asks the user
	 * before closing a dirty editor.
	 */
	public static void closeEditorsForConnection(SalesforceConnection connection) {
		for (IEditorPart editorPart : getOpenEditors()) {
			if (editorPart instanceof ConnectionProvider) {
				SalesforceConnection conn = ((ConnectionProvider) editorPart).getConnection();
				if (conn != null && connection.getName().equalsIgnoreCase(conn.getName())) {
					getActivePage2().closeEditor(editorPart, true);
				}
			}
		}
	}

	/**
	 * Uses the same name-based match for views; getView(false) only returns created views, so
	 * views never opened are ignored.
	 */
	public static void hideViewsForConnection(SalesforceConnection connection) {
		for (IViewReference viewRef : getActiveViewReferences()) {
			if (viewRef.getView(false) instanceof ConnectionProvider) {
				SalesforceConnection conn = ((ConnectionProvider) viewRef.getView(false)).getConnection();
				if (conn != null && connection.getName().equalsIgnoreCase(conn.getName())) {
					getActivePage2().hideView(viewRef);
				}
			}
		}
	}

	/**
	 * With save=true a dirty editor asks the user before it closes; nothing happens without an
	 * active page.
	 */
	public static void closeEditor2(IEditorReference reference) {
		IWorkbenchPage page = getActivePage2();
		if (page == null) return;
		page.closeEditor(reference.getEditor(false), true);
	}

	public static void closeEditorsById(String id) {
		getEditorReferencesById(id).forEach((ref) -> closeEditor2(ref));
	}

	public static void hideViewsById(String id) {
		IWorkbenchPage page = getActivePage2();
		if (page == null) return;

		for (IViewReference viewRef : getViewReferencesById(id)) {
			page.hideView((IViewPart) viewRef.getPart(false));
		}
	}

	public static void checkPageActive() {
		if (getActivePage2() == null) {
			return;
		}
	}

	/**
	 * Scheduling through the part's progress service ties the job's busy indication to that
	 * editor's site.
	 */
	public static void scheduleJobOnSite(IEditorPart editorPart, Job job) {
		IWorkbenchSiteProgressService siteService = editorPart.getSite().getService(IWorkbenchSiteProgressService.class);
		siteService.schedule(job);
	}

	public static void scheduleJob(Job job) {
		job.schedule();
	}

	public static void runBackground(Runnable code) {
		new RunnableJob(code, false).schedule();
	}

	/**
	 * Returns the last path from openFileDialog, or null when the user cancelled.
	 */
	public static String chooseFile(String defaultFileName,  List<String> filterNames, List<String> filterExtensions, OpenSaveMode mode) {
		return Dtils.lastOrNull(openFileDialog(defaultFileName, filterNames, filterExtensions, mode));
	}


	/**
	 * A default file name takes priority; only without one does the dialog start in the last open
	 * or save folder from preferences. The chosen file's folder is saved as the new last folder.
	 * With multiple selection, every chosen name is joined to that folder; cancel yields an empty
	 * list.
	 */
	public static List<String> openFileDialog(String defaultFileName,  List<String> filterNames,List<String> filterExtensions, OpenSaveMode mode) {
		FileDialog dlg = new FileDialog(getModalShell(), mode.isSave() ? SWT.SAVE: SWT.OPEN);
		if(Dtils.isNotBlank(defaultFileName)) {
			dlg.setFileName(defaultFileName);
		} else {
			String lastDir = mode.isOpen() ? Preferences.getFileOpenDir() : Preferences.getFileSaveDir();
			dlg.setFilterPath(lastDir);
		}
		if(mode.isSave()) {
			dlg.setOverwrite(true);
		}
		if (filterExtensions != null) {
			dlg.setFilterExtensions(filterExtensions.toArray(new String[filterExtensions.size()]));
		}
		if (filterNames != null) {
			dlg.setFilterNames(filterNames.toArray(new String[filterNames.size()]));
		}

		String selected = dlg.open();
		if(Dtils.isBlank(selected)) return new ArrayList<>();
		File selectedFile = new File(selected);
		Preferences.setLastFileDir(selectedFile.getParent());
		// getFileNames returns bare names relative to the chosen file's folder, so each is
		// prefixed with that folder, normalized, and blank names are dropped.
		return Arrays.asList(dlg.getFileNames()).stream().filter(name -> Dtils.isNotBlank(name)).map(fileName -> Dtils.normalizeFilePath(selectedFile.getParent() + "/" + fileName)).collect(Collectors.toList());
	}

	public static String chooseFileToOpen(String defaultFileName, List<String> extensions ) {
		return chooseFile(defaultFileName, null, extensions, OpenSaveMode.open);
	}

	public static String chooseSaveFileWithExtension(String defaultFileName, String extension) {
		return chooseSaveFile(defaultFileName, Dtils.listOf(extension));
	}

	/**
	 * The extension is applied after the dialog, so choosing "report" with ["csv"] gives a name
	 * ending in ".csv". A cancelled (null) result passes through unchanged.
	 */
	public static String chooseSaveFile(String defaultFileName, List<String> extensions) {
		String file = chooseFile(defaultFileName, null, extensions, OpenSaveMode.save);
		return ensureExtension(file, extensions);
	}

	/**
	 * Only the first extension is enforced, and a leading dot is added to it if missing.
	 */
	public static String ensureExtension(String file, List<String> extensions) {
		if(Dtils.isBlank(file)) return file;
		if (extensions != null && !extensions.isEmpty()) {
			String extension = extensions.get(0);
			file = Dtils.ensureSuffix(file, Dtils.ensurePrefix(extension, "."));
		}
		return file;
	}


	public static String chooseDirectory(String defaultName, String filterPath) {
		return openDirectoryDialog(defaultName, filterPath, OpenSaveMode.open);
	}

	/**
	 * The prompt defaults to "Please select directory", and a null filterPath starts in the last
	 * open folder. A chosen folder becomes the new last folder; cancel returns null.
	 */
	public static String openDirectoryDialog(String defaultName, String filterPath, OpenSaveMode mode) {
		String lastDir = Preferences.getFileOpenDir();
		DirectoryDialog dlg = new DirectoryDialog(getModalShell(), mode.isOpen() ? SWT.OPEN : SWT.SAVE);
		dlg.setMessage(Dtils.firstNotBlank(defaultName, "Please select directory"));
		dlg.setFilterPath(filterPath == null ? lastDir : filterPath);
		String selected = dlg.open();
		if (StringUtils.isNotEmpty(selected)) {
			Preferences.setLastFileDir(selected);
		}
		return selected;
	}

	/**
	 * Requires 15 to 18 characters from the pattern's class and rejects strings made only of
	 * letters, so "abcdefghijklmnop" fails. A null id throws from the matcher.
	 */
	public static boolean isValidId(String id) {
		Matcher matcher = relatedIdPattern.matcher(id);
		if (!matcher.matches()) {
			return false;
		}
		if (StringUtils.isAlpha(id)) {
			return false;
		}
		return true;
	}

	/**
	 * Only checks that java.net.URL accepts the text; any exception, including one for null, gives
	 * false.
	 */
	public static boolean isUrl(String text) {
		try {
			URL url = new URL(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any viewer that is not a TreeViewer is treated as a TableViewer.
	 */
	public static List<String> getColumnNames(ColumnViewer viewer) {
		List<String> columnNames = new ArrayList<>();
		if (viewer instanceof TreeViewer) {
			TreeViewer treeviewer = (TreeViewer) viewer;
			TreeColumn[] columns = treeviewer.getTree().getColumns();
			for (TreeColumn column : columns) {
				columnNames.add(column.getText());
			}
			return columnNames;
		} else {
			TableViewer tableviewer = (TableViewer) viewer;
			TableColumn[] columns = tableviewer.getTable().getColumns();
			for (TableColumn column : columns) {
				columnNames.add(column.getText());
			}
			return columnNames;
		}
	}

	/**
	 * Counts only top-level items; tree children are not included, and other viewer types count as
	 * zero.
	 */
	public static int getRowCount(ColumnViewer viewer) {
		if (viewer instanceof TableViewer) {
			TableViewer tableviewer = (TableViewer) viewer;
			TableItem[] items = tableviewer.getTable().getItems();
			return items.length;
		} else if (viewer instanceof TreeViewer) {
			TreeViewer treeviewer = (TreeViewer) viewer;
			TreeItem[] items = treeviewer.getTree().getItems();
			return items.length;
		} else {
			return 0;
		}
	}

	/**
	 * Skips the work when the viewer is busy or disposed. update refreshes the element's labels,
	 * then refresh(data, true) reloads it and its children with labels.
	 */
	public static void refreshViewer(ColumnViewer columnViewer, Object data) {
		if (data != null && columnViewer != null) {
			runInUiThread(() -> {
				if (!columnViewer.isBusy() && !isDisposed(columnViewer)) {
					columnViewer.update(data, null);
					columnViewer.refresh(data, true);
				}
			});
		}
	}

	public static void updateViewer(ColumnViewer columnViewer, Object data) {
		if (data != null && columnViewer != null) {
			runInUiThread(() -> {
				if (!columnViewer.isBusy() && !isDisposed(columnViewer)) {
					columnViewer.update(data, null);
				}
			});
		}
	}

	/**
	 * Blank paths are ignored.
	 */
	public static void openPath(String path) {
		if (Dtils.isNotBlank(path)) {
			openFolderOf(new File(path));
		}
	}

	/**
	 * Opens a folder, not the file itself: a directory opens as is, and a file opens its parent in
	 * the system file manager. A missing path only shows a status error. The file is added to the
	 * recent list before opening.
	 */
	public static void openFolderOf(File file) {
		try {
			if (!file.exists()) {
				Utils.logStatusError("File doesn't exist " + file);
				return;
			}
			RecentFilesManager.INSTANCE.addFile(file);
			Desktop.getDesktop().open(file.isDirectory() ? file : file.getParentFile());
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	/**
	 * Maps each path to its folder, drops missing and duplicate folders, then opens each one
	 * through openPath.
	 */
	public static void openFoldersOf(List<String> files) {
		if (Dtils.isBlank(files)) return;
		try {

			files.stream()
					.map(f -> new File(f)).map(f -> f.isDirectory() ? f : f.getParentFile()).filter(File::exists)
					.distinct()
					.forEach(f -> Utils.openPath(f.getAbsolutePath()));
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
	}

	public static void openWithDefaultApp(String file) {
		if (Dtils.isBlank(file)) return;
		openWithDefaultAppFile(new File(file));
	}

	/**
	 * Tries the desktop's default application first. If that throws, it starts the text editor set
	 * in preferences, when that path exists. If there is none, or launching it fails, the first
	 * error is rethrown as SystemException.
	 */
	public static void openWithDefaultAppFile(File file) {
		if (file == null) return;
		if (!file.exists()) {
			Utils.logStatusError("File doesn't exist " + file);
			return;
		}
		try {
			Desktop.getDesktop().open(file);
		} catch (Exception e) {
			// Fall back to the text editor configured in the preferences
			String textEditor = Preferences.getTextEditor();
			if(Dtils.isNotBlank(textEditor) && new File(textEditor).exists()) {
				ProcessBuilder pb = new ProcessBuilder(textEditor, file.getAbsolutePath());
				try {
					Process process = pb.start();
					return;
				} catch (IOException e2) {
				}
			}
			throw new SystemException("Error opening file "  + file.getPath() + ". " + e.getMessage(), e);
		}
	}

	public static void openUrl(String url2) {
		String url = url2;

		if(!url.startsWith("http") && !url.startsWith("file://")) {
			url = "https://" + url;
		}
        try {
			URL url3 = new URL(url);
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url3);
		} catch (Exception e) {
			handleError(e);
		}
	}



	/**
	 * Viewers that are neither tables nor trees count as zero columns.
	 */
	public static int getColumnCount(ColumnViewer viewer) {
		if (viewer instanceof TableViewer) {
			TableViewer tableviewer = (TableViewer) viewer;
			TableColumn[] columns = tableviewer.getTable().getColumns();
			return columns.length;
		} else if (viewer instanceof TreeViewer) {
			TreeViewer treeviewer = ((TreeViewer) viewer);
			TreeColumn[] columns = treeviewer.getTree().getColumns();
			return columns.length;
		} else {
			return 0;
		}
	}

	public static String toStringOrEmpty(Object object) {
		return object == null ? "" : object.toString();
	}

	/**
	 * Reuses a registered console with the same name; otherwise it creates and registers a
	 * StreamingMessageConsole. An existing console of another type with that name fails the
	 * MessageConsole cast.
	 */
	public static MessageConsole getOrCreateConsole(String consoleName) {
		IConsoleManager consoleMgr = ConsolePlugin.getDefault().getConsoleManager();
		IConsole consoles[] = consoleMgr.getConsoles();

		for (int i = 0; i < consoles.length; i++) {
			if (consoleName.equals(consoles[i].getName())) {
				return (MessageConsole) consoles[i];
			}
		}

		StreamingMessageConsole consoleMsg = new StreamingMessageConsole(consoleName, null);
		IConsole console[] = new IConsole[]{consoleMsg};
		consoleMgr.addConsoles(console);

		return consoleMsg;
	}

	/**
	 * VIEW_VISIBLE shows the standard console view without activating it.
	 */
	public static void showConsoleView() {
		String viewId = "org.eclipse.ui.console.ConsoleView";
		try {
			IConsoleView view = (IConsoleView) getActivePage2().showView(viewId, null, IWorkbenchPage.VIEW_VISIBLE);
		} catch (PartInitException e) {
			throw SysEx.handle(e);
		}
	}

	/**
	 * Has no null checks, so calling it without an active window or page throws.
	 */
	public static List<IViewReference> getActiveViewReferences() {
		List<IViewReference> referenceList = new ArrayList<>();
		IViewReference[] refs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		if (refs != null) {
			referenceList = Arrays.asList(refs);
		}
		return referenceList;
	}

	public static List<IViewReference> getViewReferencesById(String viewId) {
		List<IViewReference> viewReferences = Utils.getActiveViewReferences();
		return viewReferences.stream().filter((ref) -> ref.getId().equals(viewId)).collect(Collectors.toList());
	}

	/**
	 * Drops the qualifier, so a bundle version 1.2.3.qualifier gives "1.2.3"; a missing bundle
	 * gives "0.0.0".
	 */
	public static String getPluginVersion() {
		Bundle bundle = Platform.getBundle("com.raldefen.realfire.core");
		if (bundle != null && bundle.getVersion() != null) {
			Version version = bundle.getVersion();
			return "" + version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
		}
		return "0.0.0";
	}

	/**
	 * Drops nulls and strings that are empty after trimming; values of other types are kept even
	 * if their toString is blank.
	 */
	public static <T> List<T> nonBlankList(T... items) {
		List<T> list = new ArrayList();
		if (items == null) return list;
		for (T t : items) {
			if (t == null)
				continue;
			if (t instanceof String && String.valueOf(t).trim().isEmpty())
				continue;
			list.add(t);
		}
		return list;
	}

	/**
	 * tryOf swallows any error from dispose.
	 */
	public static void disposeControl(Control control) {
		if (control != null) {
			Runnable run = () -> Dtils.tryOf(() -> {
				control.dispose();
				return null;
			});

			if (Utils.isUiThread()) {
				run.run();
			} else {
				Utils.runInUiThread(run);
			}
		}
	}

	/**
	 * Skips null or disposed composites; the layout itself runs on the UI thread.
	 */
	public static void layoutComposite(Composite parent) {
		if (parent != null && !isDisposed(parent)) {
			runInUiThread(() -> parent.layout());
		}
	}

	public static void disposeResource(Datagrid resource) {
		if (resource != null) {
			resource.dispose();
		}
	}

	/**
	 * Expects "#rrggbb": characters 1–2, 3–4 and 5–6 are read as hex, e.g. "#1a2b3c" gives RGB(26,
	 * 43, 60). Blank input gives null; shorter strings or non-hex digits throw.
	 */
	public static RGB parseRgb(String color) {
		if (Dtils.isBlank(color)) return null;
		return new RGB(Integer.valueOf(color.substring(1, 3), 16), Integer.valueOf(color.substring(3, 5), 16), Integer.valueOf(color.substring(5, 7), 16));
	}

	/**
	 * Inverse of parseRgb, lowercase with two digits per channel, e.g. RGB(26, 43, 60) gives
	 * "#1a2b3c".
	 */
	public static String rgbToHex(RGB rgb) {
		return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * Blank text, "Latest" in any case, or anything that does not parse gives 52.0; otherwise the
	 * parsed number, e.g. "58.0" gives 58.0.
	 */
	public static double parseApiVersion(String val) {
		if (StringUtils.isEmpty(val) || "Latest".equalsIgnoreCase(val)) {
			return 52.0;
		}

		try {
			return Double.parseDouble(val);
		} catch (Exception e) {
			return 52.0;
		}
	}

	/**
	 * Every index that is a multiple of chunkSize starts a chunk, e.g. size 5 with chunkSize 2
	 * gives [0,2), [2,4), [4,5). The chunks are subList views of the input, so later changes to
	 * the list affect them. chunkSize 0 throws ArithmeticException from the modulus.
	 */
	public static <T> List<List<T>> partition(List<T> list, int chunkSize) {
		return IntStream.range(0, list.size()).filter(i -> i % chunkSize == 0).boxed().map(i -> list.subList(i, Math.min(i + chunkSize, list.size()))).collect(Collectors.toList());
	}

	public static String formatLongNumber(long number) {
		return numberFormat.format(number);
	}

	public static String formatDoubleNumber(double number) {
		return numberFormat.format(number);
	}

	/**
	 * e.g. 3 gives 180; the long result is cast to int.
	 */
	public static int minutesToSeconds(int minutes) {
		return (int) TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);
	}

	/**
	 * Uses int arithmetic, so 2047 is the largest input that does not overflow; e.g. 2 gives
	 * 2,097,152.
	 */
	public static int megabytesToBytes(int megabytes) {
		final int MEGABYTE = 1024 * 1024;
		return MEGABYTE * megabytes;
	}

	/**
	 * Null counts as not past.
	 */
	public static boolean isPast(ZonedDateTime dateTime) {
		if (dateTime == null) {
			return false;
		}
		return dateTime.isBefore(ZonedDateTime.now());
	}

	public static int hoursToSeconds(int hours) {
		return (int) TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS);
	}

	/**
	 * Adapts the Consumer to the Function form that runWithProgressDialog expects; the result is
	 * discarded.
	 */
	public static void runWithProgress(String message, int totalWork, Consumer<IProgressMonitor> consumer) {
		runWithProgressDialog(message, totalWork, (m) -> {
			consumer.accept(m);
			return null;
		});
	}


	public static void runWithProgressOnComposite(Composite parent, String message, Consumer<IProgressMonitor> consumer) {
		createProgressIndicator(parent, message, consumer, null);
	}

	/**
	 * The indicator's cancel action and the job share the canceled flag and the monitor reference.
	 * A cancel before the job starts is kept in the flag and applied once the monitor exists; a
	 * later cancel goes straight to the monitor. The job disposes the indicator and lays out the
	 * parent again, even after an error, which handleError reports. The optional callback runs
	 * only on cancel.
	 */
	public static ProgressIndicator createProgressIndicator(Composite parent, String message, Consumer<IProgressMonitor> consumer, Runnable callback) {
		AtomicReference<IProgressMonitor> ref = new AtomicReference<>();
		AtomicBoolean canceled = new AtomicBoolean(false);
		ProgressIndicator indicator = new ProgressIndicator(parent, message, ()-> {
			canceled.set(true);
			IProgressMonitor current = ref.get();
			if(current != null) current.setCanceled(true);
			if(callback != null) callback.run();

		});

		// Lays out the parent so the new indicator is visible before the job starts.
		Utils.layoutComposite(parent);
		createJob(message, (m) -> {
			IProgressMonitor monitor = new SoqlResultProgressMonitor(m, indicator);
			ref.set(monitor);
			if(canceled.get()) monitor.setCanceled(true);
			try {
				consumer.accept(monitor);
			} catch (Throwable e) {
				handleError(e);
			}
			Utils.disposeControl(indicator);
			Utils.layoutComposite(parent);
		});

		return indicator;
	}

	/**
	 * Runs the function in a ProgressMonitorDialog, forked and cancellable, and blocks until it
	 * finishes. The result, or any throwable, goes into responseList. RuntimeExceptions are
	 * rethrown as is; other throwables, including InvocationTargetException, are wrapped in
	 * SystemException. An empty list, left when the UI-thread step failed and was reported,
	 * returns null.
	 */
	public static <T> T runWithProgressDialog(String message, int totalWork, Function<IProgressMonitor, T> function) {
		List<Object> responseList = new ArrayList<>();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(Utils.getModalShell());
		Utils.runInUiThread(() -> {
			try {
				dialog.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor m) {
						try {
							m.beginTask(message, totalWork);
							T result = function.apply(m);
							responseList.add(result);
						} catch (Throwable e) {
							responseList.add(e);
						}
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				responseList.add(e);
			}
		});

		if (responseList.isEmpty()) return null;

		Object result = responseList.get(0);
		if (result instanceof Throwable) {
			if (result instanceof RuntimeException) {
				throw (RuntimeException) result;
			} else {
				throw new SystemException((Throwable) result);
			}
		}
		return (T) result;
	}

	public static Job createJob(String message, Consumer<IProgressMonitor> consumer) {
		return createJobWithOptions(message, false, 0L, consumer);
	}

	public static Job createDelayedJob(String message, long delayInMillis, Consumer<IProgressMonitor> consumer) {
		return createJobWithOptions(message, false, delayInMillis, consumer);
	}

	public static Job createSystemJob(String message, boolean isSystemJob, Consumer<IProgressMonitor> consumer) {
		return createJobWithOptions(message, isSystemJob, 0L, consumer);
	}

	/**
	 * Jobs get SHORT priority, and a delay of 0 schedules immediately. A scheduling failure is
	 * only logged, and the job is returned either way so callers can still join or cancel it.
	 */
	public static Job createJobWithOptions(String message, boolean isSystemJob, long delayMs, Consumer<IProgressMonitor> consumer) {
		Job job = new BackgroundJob(message, consumer);
		job.setSystem(isSystemJob);	// System jobs are not shown in the job monitor
		job.setPriority(Job.SHORT);
		try {
			job.schedule(delayMs);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.logError("Error while running job", e);
		}
		return job;
	}

	/**
	 * Gives absolute whole days, so a moment ten days ago and one ten days ahead both give 10;
	 * partial days are dropped.
	 */
	public static int daysFromNow(ZonedDateTime wentLiveTime) {
		ZonedDateTime today = ZonedDateTime.now();
		return (int) Math.abs(ChronoUnit.DAYS.between(today, wentLiveTime));
	}

	/**
	 * Builds a LocalFile from the URI's local path, so it only suits URIs that map to the local
	 * file system.
	 */
	public static IFileStore toFileStore(URI uri) {
		return new LocalFile(URIUtil.toPath(uri).toFile());
	}

	public static java.io.File toFile2(URI uri) {
		return URIUtil.toPath(uri).toFile();
	}

	/**
	 * Both showStatusError and logStatusError only set the status-line error; neither writes to a
	 * log.
	 */
	public static void showStatusError(String message) {
		setStatusErrorMessage(message);
	}

	public static void logStatusError(String message) {
		setStatusErrorMessage(message);
	}

	/**
	 * Newlines become spaces for the one-line status bar. A non-blank message beeps, shows the
	 * error icon and publishes Toolbar_ErrorMessage with the original text. It also schedules a
	 * job that calls this method with null after the preferred delay in seconds. That null call
	 * clears the message and icon and schedules nothing more.
	 */
	public static void setStatusErrorMessage(String errorMessage) {
		runInUiThread(() -> {
			final String message = (errorMessage == null) ? null : errorMessage.replace("\n", " ");

			if(Dtils.isNotBlank(message)) {
				beep2();
			}

			IWorkbenchWindow window =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window instanceof WorkbenchWindow) {
			    Image errorImage = (Dtils.isBlank(message)) ? null : UIResources.getImage("icons2/notificationError.png");
				((WorkbenchWindow) window).getStatusLineManager().setErrorMessage(errorImage, message);
			}

			if(Dtils.isNotBlank(message)) {
				new RunnableJob(() -> {
					Utils.setStatusErrorMessage(null);
				}, true).schedule(Preferences.getMessagePopupCloseDelay() * 1000L);

				EventService.INSTANCE.publish(EventType.Toolbar_ErrorMessage, errorMessage);
			}

		});

	}

	/**
	 * Shown for ten seconds.
	 */
	public static void showInfoStatus(String message) {
		showStatusMessage(message, 10);
	}

	/**
	 * Works like setStatusErrorMessage for ordinary messages. A non-blank message is shown with an
	 * icon, published, and cleared after durationSeconds by showInfoStatus(null). That call
	 * re-enters here with a blank message, so nothing further is scheduled.
	 */
	public static void showStatusMessage(String userText, int durationSeconds) {

		runInUiThread(() -> {
			final String message = (userText == null) ? null : userText.replace("\n", " ");

			IWorkbenchWindow window =
					PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window instanceof WorkbenchWindow) {
				Image image = Dtils.isBlank(message) ? null : UIResources.getImage("icons2/idle.png");
				((WorkbenchWindow) window).getStatusLineManager().setMessage(image, message);
			}

			if (Dtils.isNotBlank(message)) {
				new RunnableJob(() -> {
					Utils.showInfoStatus(null);
				}, true).schedule(durationSeconds * 1000);

				EventService.INSTANCE.publish(EventType.Toolbar_InfoMessage, userText);
			}
		});
	}


	/**
	 * runQuietly hides failures; Display.getCurrent() is null off the UI thread, so calls from
	 * other threads make no sound.
	 */
	public static void beep2() {
		Dtils.runQuietly(() -> {
			if (Display.getCurrent() != null && Display.getCurrent() != null) {
				Display.getCurrent().beep();
			}
		});
	}


	public static Action createAction(String name, Runnable runnable) {
		return new PlainAction(name.indexOf("@") >= 0 ? name + "@" : name, runnable);
	}

	public static Action createStyledAction(String name, int style, Runnable runnable) {
		return new StyledAction(name.indexOf("@") >= 0 ? name + "@" : name, style, runnable);
	}

	public static Action createImageAction(String name, String image, Runnable runnable) {
		return createDescriptorAction(name, UIResources.getImageDescriptor(image), runnable);
	}

	public static Action createImageStyledAction(String name, String image, int style, Runnable runnable) {
		return createDescriptorStyledAction(name, UIResources.getImageDescriptor(image), style, runnable);
	}

	/**
	 * Unlike createAction, this tolerates a null name.
	 */
	public static Action createDescriptorAction(String name, ImageDescriptor descriptor, Runnable runnable) {
		return new ImageAction(name != null && name.indexOf("@") >= 0 ? name + "@" : name, descriptor, runnable);
	}

	public static Action createDescriptorStyledAction(String name, ImageDescriptor descriptor, int style, Runnable runnable) {
		// The image is set after construction because ImageStyledAction takes no descriptor.
		Action action = new ImageStyledAction(name != null && name.indexOf("@") >= 0 ? name + "@" : name, style, runnable);
		action.setImageDescriptor(descriptor);
		return action;
	}

	public static <T> ColumnLabelProvider createLabelProvider(Function<T, Object> textFunction, Function<T, Image> imageFunction) {
		return createColoredLabelProvider(textFunction, imageFunction, null, null);
	}

	public static <T> ColumnLabelProvider createColoredLabelProvider(Function<T, Object> textFunction, Function<T, Image> imageFunction, Function<T, Color> foregroundColorFunction, Function<T, Color> backgroundColorFunction) {
		return new FunctionLabelProvider(textFunction, imageFunction, foregroundColorFunction, backgroundColorFunction);
	}

	public static SelectionAdapter createSelectionAdapter(Consumer<SelectionEvent> consumer) {
		return new ConsumerSelectionAdapter(consumer);
	}

	public static KeyListener createKeyListener(Consumer<org.eclipse.swt.events.KeyEvent> consumer) {
		return new ConsumerKeyListener(consumer);
	}

	public static SelectionListener createSelectionListener(Consumer<SelectionEvent> consumer) {
		return new ConsumerSelectionListener(consumer);
	}

	public static MouseListener createDoubleClickListener(Runnable runnable) {
		return new RunnableMouseListener(runnable);
	}

	public static MouseListener createMouseUpListener(Runnable runnable) {
		return new MouseUpListener(runnable);
	}


	/**
	 * Passes the widget's current text to the consumer for Text, StyledText and Combo sources.
	 * Other sources are ignored, and errors thrown by the consumer are reported, not rethrown.
	 */
	public static ModifyListener createModifyListener(Consumer<String> consumer) {
		return (e -> {
			runChecked(() -> {
				if (e.getSource() instanceof Text) {
					consumer.accept(((Text) e.getSource()).getText());
				} else if (e.getSource() instanceof StyledText) {
					consumer.accept(((StyledText) e.getSource()).getText());
				} else if (e.getSource() instanceof Combo) {
					consumer.accept(((Combo) e.getSource()).getText());
				}
			});
		});
	}

	/**
	 * A missing file counts as empty. Otherwise the file is empty only when no first line can be
	 * read, so a file holding a single line break is not empty. I/O errors are rethrown through
	 * SysEx.handle.
	 */
	public static boolean isFileEmpty(File file) {
		if (!file.exists()) {
			return true;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			return (reader.readLine() == null);
		} catch (Exception e) {
			throw SysEx.handle(e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Any failure, for example when no shell is available, is ignored.
	 */
	public static void refocusWorkbench() {
		try {
			Utils.getModalShell().forceActive();
			Utils.getModalShell().forceFocus();
		} catch (Exception e) {
		}
	}

	public static <T> List<T> nonNullList(List<T> list) {
		if (list == null) return new ArrayList<>();
		return list;
	}

	public static String newUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A missing file is accepted; an existing file that cannot be deleted throws
	 * BusinessException.
	 */
	public static void deleteFile(File file) {
		if (!file.exists()) return;
		if (!file.delete()) {
			throw new BusinessException("Could not delete the file " + file);
		}
	}

	/**
	 * Strips the "PT" prefix of Duration.toString, puts a space after each unit letter except the
	 * last, then lowercases, e.g. PT1H2M3S gives "1h 2m 3s". Long spans stay in hours because
	 * Duration.toString has no day unit.
	 */
	public static String formatDuration(Duration duration) {
		String time = duration.toString();
		time = time.substring(2);
		time = time.replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase();
		return time;
	}

	public static void openExistingFile(File outputFile) {
		if(outputFile == null || !outputFile.exists()) return;
		openLocalFileIn(outputFile.getAbsolutePath(), true);
	}

	public static void openLocalFile(String file) {
		openLocalFileIn(file, true);
	}

	/**
	 * .xlsx files go to the system's default application. Everything else opens through
	 * RealfireOpenLocalFileHandler on the UI thread, with openInEditor passed on.
	 */
	public static void openLocalFileIn(String file, boolean openInEditor) {
		if(Dtils.isBlank(file)) return;

		if(StringUtils.endsWithIgnoreCase(file, ".xlsx")) {
			openWithDefaultApp(file);
			return;
		}

		logger.info("Opening local file " + file);


		Runnable runnable = () -> {
			RealfireOpenLocalFileHandler handler = new RealfireOpenLocalFileHandler();
			handler.openFileInEditor(file, openInEditor);
		};

		Utils.runInUiThread(runnable);
	}

	public static void openLocalFilesDefault(List<String> files) {
		openLocalFiles(files, true);
	}

	public static void openLocalFiles(List<String> files, boolean openInEditor) {
		files.forEach((f) -> openLocalFileIn(f, openInEditor));
	}

	/**
	 * Open failures only show in the status line; there are no null checks for the window or page.
	 */
	public static void showView2(String viewId) {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
		} catch (PartInitException e) {
			logStatusError(e.toString());
		}
	}
	/**
	 * Counts forward from now, and an unknown or null range returns the current time.
	 * WEEK_OF_MONTH adds whole weeks, so "Two Weeks" adds 14 days.
	 */
	public static Date computeDateRange(String range) {
		Calendar calendar = Calendar.getInstance();    
		if("One Day".equalsIgnoreCase(range)) {
			calendar.add(Calendar.DATE, 1);
		} else if("3 Days".equalsIgnoreCase(range)) {
			calendar.add(Calendar.DATE, 3);
		} else if("One Week".equalsIgnoreCase(range)) {
			calendar.add(Calendar.WEEK_OF_MONTH, 1);
		} else if("Two Weeks".equalsIgnoreCase(range)) {
			calendar.add(Calendar.WEEK_OF_MONTH, 2);
		} else if("One Month".equalsIgnoreCase(range)) {
			calendar.add(Calendar.MONTH, 1);
		}

		return calendar.getTime();
	}

	/**
	 * Always returns true; a null, disposed or failing control is skipped quietly.
	 */
	public static boolean focusControl(Control control) {
		Dtils.runIgnoreError(() -> {
			if(control != null && !control.isDisposed()) {
				control.setFocus();
			}
		});

		return true;
	}
	/**
	 * Starts as Window.CANCEL, so a dialog that fails to open reads as cancelled; runInUiThread
	 * reports the error.
	 */
	public static int openDialogForResult(org.eclipse.jface.dialogs.Dialog dialog) {
		AtomicInteger result = new AtomicInteger(Window.CANCEL);
		runInUiThread(() -> {
			result.set(dialog.open());
		});

		return result.get();
	}

	/**
	 * Reads the instance location once; later calls reuse the normalized path.
	 */
	public static String getWorkspacePath() {
		if(workspacePath == null) {
			workspacePath = Dtils.normalizeFilePath(Platform.getInstanceLocation().getURL().getFile());
			logger.info("Initialized the workspacePath as " + workspacePath);
		}
		return workspacePath;
	}

	/**
	 * Null counts as disposed, so this doubles as a null check. A Viewer is checked through its
	 * control, and other types count as not disposed.
	 */
	public static boolean isDisposed(Object control) {
		if(control == null) return true;
		if(control instanceof org.eclipse.swt.widgets.Control) {
			return (((org.eclipse.swt.widgets.Control) control).isDisposed());
		} else if(control instanceof Viewer) {
			return (((Viewer) control).getControl().isDisposed());
		}
		return false;
	}

	/**
	 * Catches Throwable, including Errors, and passes it to handleError; a null task does nothing.
	 */
	public static void runChecked(CheckedRunnable task) {
		if (task == null) return;
		try {
			task.run();
		} catch (Throwable ex) {
			Utils.handleError(ex);
		}
	}

	/**
	 * Any throwable is reported and replaced by defaultValue.
	 */
	public static <T> T getOrDefault(CheckedSupplier<T> supplier, T defaultValue) {
		try {
			return supplier.get();
		} catch (Throwable ex) {
			handleError(ex);
			return defaultValue;
		}

	}

	/**
	 * Logs only; nothing is shown to the user.
	 */
	public static void runAndLog(CheckedRunnable task) {
		try {
			task.run();
		} catch (Throwable ex) {
			logger.error("Exception while processing the request", ex);
		}
	}

	/**
	 * Each child goes through disposeControl, so a failure on one child is ignored.
	 */
	public static void disposeChildren(Composite parent) {
		if (parent == null || parent.isDisposed() || parent.getChildren() == null) return;
		for (Control control : parent.getChildren()) {
			disposeControl(control);
		}
	}

	public static Button createButton(Composite parent, String text, Runnable runnable) {
		Button button = new Button(parent, SWT.NONE);
		button.addSelectionListener(new RunnableSelectionAdapter(runnable));
		button.setText(text);
		return button;
	}

	/**
	 * Columns are not forced to equal width, and the margin and spacing values apply to both axes.
	 */
	public static GridLayout createGridLayout(int columns, int marginHeightWidth, int horizontalVerticalSpacing) {
		GridLayout layout = new GridLayout(columns, false);
		layout.horizontalSpacing = horizontalVerticalSpacing;
		layout.verticalSpacing = horizontalVerticalSpacing;
		layout.marginHeight = marginHeightWidth;
		layout.marginWidth = marginHeightWidth;

		return layout;
	}

	/**
	 * When the field is blank, shows the error on the dialog, focuses the field and returns false.
	 */
	public static boolean validateTextNotBlank(TitleAreaDialog dialog, Text text, String error) {
		return Utils.checkTextNotBlank(s -> dialog.setErrorMessage(s), text, error);
	}

	public static boolean validateLabeledTextNotBlank(TitleAreaDialog dialog, CodeEditor text, String error) {
		return Utils.checkLabeledTextNotBlank(s -> dialog.setErrorMessage(s), text, error);
	}

	public static boolean checkTextNotBlank(Consumer<String> valueConsumer, Text text, String error) {
		if (Dtils.isBlank(text.getText())) {
			valueConsumer.accept(error);
			text.setFocus();
			return false;
		}
		return true;
	}

	public static boolean checkLabeledTextNotBlank(Consumer<String> valueConsumer, CodeEditor text, String error) {
		if (Dtils.isBlank(text.getText2())) {
			valueConsumer.accept(error);
			text.setFocus();
			return false;
		}
		return true;
	}

	/**
	 * Disabled controls get the widget background colour unless style bit 0x10 is set.
	 * enableControls mirrors this by resetting the background to the default with null.
	 */
	public static void disableControls(Control... controls) {
		if (controls == null) return;
		for (Control control : controls) {
			if (control == null || control.isDisposed()) continue;

			control.setEnabled(false);
			if ((control.getStyle() & 0x10) > 0) continue;
			control.setBackground(UIResources.getColorWidgetBg());
		}
	}

	public static void enableControls(Control... controls) {
		if (controls == null) return;

		for (Control control : controls) {
			if (control == null || control.isDisposed()) continue;

			control.setEnabled(true);
			if ((control.getStyle() & 0x10)> 0) continue;

			control.setBackground(null);
		}
	}

	public static void restartWorkbench() {
		Utils.executeCommand2("org.eclipse.ui.file.restartWorkbench");
	}

	public static void exitWorkbench() {
		Utils.executeCommand2("org.eclipse.ui.file.exit");
	}

	public static void logError(Throwable ex) {
		logger.error("Error while processing request", ex);
	}

	/**
	 * Filters getEditorReferences by exact editor ID.
	 */
	public static List<IEditorReference> getEditorReferencesById(String editorId) {
		List<IEditorReference> editorReferences = Utils.getEditorReferences();
		return editorReferences.stream().filter((ref) -> ref.getId().equals(editorId)).collect(Collectors.toList());
	}

	public static MouseAdapter createMouseAdapter(Consumer<MouseEvent> consumer) {
		return new ConsumerMouseAdapter(consumer);
	}

	/**
	 * MessageFormat rules apply, e.g. ("{0} rows", 5) gives "5 rows"; a single quote must be
	 * doubled in the pattern to appear.
	 */
	public static String formatMessage(String pattern, Object... values) {
		return MessageFormat.format(pattern, values);
	}

	/**
	 * A null list gives an empty result; null elements throw.
	 */
	public static List<String> toLowerCaseList(List<String> values) {
		return Utils.nonNullList(values).stream().map(s -> s.toLowerCase()).collect(Collectors.toList());
	}

	public static GridLayout defaultGridLayout() {
		return Utils.createGridLayout(1, 0, 0);
	}

	/**
	 * Fills and grabs space in both directions.
	 */
	public static GridData fillGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	public static GridData grabHorizontalGridData() {
		return new GridData(SWT.FILL, SWT.TOP, true, false);
	}
	public static GridData fixedGridData() {
		return new GridData(SWT.LEFT, SWT.CENTER, false, false);
	}

	public static String[] toStringArray(List<String> values) {
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Sleeping 1 ms first makes consecutive calls on one thread return different values.
	 */
	public static String uniqueTimestamp() {
		Dtils.sleepMs(1);
		return String.valueOf(System.currentTimeMillis());
	}

	public static String appendTimestamp(String text) {
		return text + uniqueTimestamp();
	}

	/**
	 * Reads through the context class loader as UTF-8; an IOException becomes a SystemException.
	 */
	public static String readResourceText(String relativePath) {

		try {
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(relativePath)) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new SystemException("Exception while reading resource "+ relativePath, e);
		}
	}

	/**
	 * When the text is absent, it is appended at the end, after a blank line if the control
	 * already has content. A ";" is ensured at its end, a newline follows, and the appended block
	 * is selected. When the text is present, its first occurrence is selected and scrolled into
	 * view.
	 */
	public static void insertOrSelectText(StyledText textControl, String text) {
		if (textControl == null) return;

		if (!textControl.getText().contains(text)) {
			textControl.setSelection(-1);
			textControl.setCaretOffset(textControl.getText().length());
			int offset = textControl.getText().length();
			textControl.insert((Dtils.isNotBlank(textControl.getText()) ? "\n\n" : "") + Dtils.ensureSuffix(text.trim(), ";") + "\n");
			textControl.setSelection(offset, textControl.getText().length());
		} else {
			textControl.setSelectionRange(textControl.getText().indexOf(text), text.length());
			textControl.showSelection();
		}
	}

	/**
	 * A click on the arrow part, or any click when onItemClick is null, builds a new pop-up menu
	 * below the item and lets menuConsumer fill it; other clicks run onItemClick.
	 */
	public static void createToolItemWithMenu(ToolBar toolBar, String text, String image, Runnable onItemClick, Consumer<Menu> menuConsumer) {
		ToolItem item = new ToolItem(toolBar, 68);
		item.setText(Dtils.emptyIfNull(text));
		item.setImage(UIResources.getImage(image));

		item.addListener(SWT.Selection, (e) -> {
			if (e.detail != SWT.ARROW && onItemClick != null) {
				onItemClick.run();
			} else {
				Rectangle rect = item.getBounds();
				// The item's bottom-left corner, converted to display coordinates, places the menu
				// just under it.
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = new Menu(Utils.getModalShell(), SWT.POP_UP);
				menuConsumer.accept(menu);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
	}

	public static Text createSearchText(ToolBar toolBar, String message, Consumer<String> consumer) {
		return createImageSearchText(toolBar, message, null, consumer);
	}

	/**
	 * Puts the text control in a separator item 125 pixels wide, with a 2-pixel spacer on each
	 * side.
	 */
	public static Text createImageSearchText(ToolBar toolBar, String message, String imagePath, Consumer<String> consumer) {
		addToolBarSpacer(toolBar, 2);

		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		Text text = new NotifyingText(toolBar, consumer);
		text.setMessage(message);
		text.pack();
		item.setWidth(125);
		item.setControl(text);

		addToolBarSpacer(toolBar, 2);

		return text;
	}

	/**
	 * The label's item is fixed at 500 pixels wide.
	 */
	public static CLabel createToolBarLabel(ToolBar toolBar, String message) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		CLabel label = new CLabel(toolBar, SWT.NONE);
		label.setText(message);
		label.pack();
		item.setWidth(500);
		item.setControl(label);
		return label;
	}

	/**
	 * An empty label inside a separator of the given width gives a fixed gap.
	 */
	public static void addToolBarSpacer(ToolBar toolBar, int width) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		CLabel label = new CLabel(toolBar, SWT.NONE);
		label.pack();
		item.setWidth(width);
		item.setControl(label);
	}

	/**
	 * Removes the old children, lets the caller build new ones, then lays out once.
	 */
	public static void layoutAfter(Composite composite, Consumer<Composite> childComposer) {
		disposeChildren(composite);
		childComposer.accept(composite);
		composite.layout();
	}

	public static MenuItem createMenuItem(Menu menu, String text, Consumer<SelectionEvent> menuFunction) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addSelectionListener(Utils.createSelectionAdapter(menuFunction));
		return item;
	}

	/**
	 * The consumer gets the new checked state, since SWT has already toggled it before the
	 * listener runs.
	 */
	public static MenuItem createCheckMenuItem(Menu menu, String text, boolean initialValue, Consumer<Boolean> menuFunction) {
		MenuItem item = new MenuItem(menu, SWT.CHECK);
		item.setText(text);
		item.setSelection(initialValue);
		item.addSelectionListener(Utils.createSelectionAdapter((e) -> {
			menuFunction.accept(item.getSelection());
			item.setSelection(item.getSelection());
		}));
		return item;
	}

	public static ToolItem createToolItem(ToolBar toolBar, String text, String imagePath, Runnable runnable) {
		return createToolItemWithImage(toolBar, text, null, imagePath, runnable);
	}

	public static ToolItem createToolItemWithImage(ToolBar toolBar, String text, String tooltip, String imagePath, Runnable runnable) {
		ToolItem item = new ToolItem(toolBar, SWT.NONE);
		item.setText(Dtils.emptyIfNull(text));
		item.setImage(UIResources.getImage(imagePath));
		item.addSelectionListener(Utils.createSelectionAdapter(e -> runnable.run()));
		item.setToolTipText(Dtils.emptyIfNull(tooltip));
		return item;
	}


	/**
	 * The consumer receives the item's toggled state on each click.
	 */
	public static ToolItem createToggleToolItem(ToolBar toolBar, String text, String tooltip, String imagePath, boolean selected, Consumer<Boolean> consumer) {
		ToolItem item = new ToolItem(toolBar, SWT.CHECK);
		item.setText(Dtils.emptyIfNull(text));
		item.setSelection(selected);
		item.setImage(UIResources.getImage(imagePath));
		item.addSelectionListener(Utils.createSelectionAdapter(e -> consumer.accept(item.getSelection())));
		item.setToolTipText(Dtils.emptyIfNull(tooltip));
		return item;
	}

	/**
	 * Opens the connection editor on the favorites tab, or on the objects tab when false; both
	 * values travel as command event data.
	 */
	public static void openConnectionEditor(SalesforceConnection conn, boolean showFavoritesTab) {
		executeCommandWithData("com.raldefen.realfire.ui.command.OpenConnectionEditor", new RfeCommandParams("connection", conn).set("tab", showFavoritesTab ? ConnectionTab.favorites : ConnectionTab.objects));
	}

    /**
     * Null in either argument gives null instead of a number.
     */
    public static Double percentChangeBoxed(Integer previousValue, Integer currentValue) {
        if(previousValue == null || currentValue == null) {
            return null;
        }
        return percentChange(previousValue.intValue(), currentValue.intValue());
    }

    public static double percentChange(long previousValue, long currentValue) {
        if(currentValue == 0 || previousValue == 0) {
            return 0.0;
        }
        double percentageChange = ((double) currentValue - (currentValue - previousValue)) / (double) currentValue * 100.0;
        return  Math.abs(percentageChange);
    }


	/**
	 * UILabelProvider objects give their own label, others use toString, and null gives "".
	 */
	public static String getUILabel2(Object object) {
		if(object == null) return "";
		else if(object instanceof UILabelProvider) {
			return ((UILabelProvider) object).getUILabel();
		} else if(object instanceof UILabelProvider) {
			return ((UILabelProvider) object).getUILabel();
		}
		return object.toString();
	}

	/**
	 * Reopens with the input of the last matching reference; openEditor2 activates an editor
	 * already open on that input. Errors from getEditorInput are ignored.
	 */
	public static void reopenEditor(String editorId) {
		List<IEditorReference> references = getEditorReferencesById(editorId);
		if(!references.isEmpty()) {
			IEditorReference ref = references.get(references.size() - 1);
			try {
				openEditor2(editorId, ref.getEditorInput());
			} catch (PartInitException e) {
			}
		}
	}

	/**
	 * e.g. "FieldName" becomes "FIELD_NAME", then "FIELD NAME", then "Field Name".
	 */
	public static String toTitleCase(String value) {
		value = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value).replaceAll("_", " ");
		value = WordUtils.capitalizeFully(value);
		return value;
	}

	/**
	 * Strips a trailing GB, MB or KB, parses the number and first scales it as gigabytes. The
	 * switch reads the second-to-last character and divides by falling through: G not at all, M
	 * once, K twice, anything else three times. So "2MB" gives 2·1024³/1024 = 2,097,152, and a
	 * bare "100" gives 100. Rounding happens before the divisions.
	 */
	public static long parseSizeToBytes(String size) {
		long sizeInBytes = Math.round(Double.parseDouble(size.replaceAll("[GMK]B$", "")) * 1024 * 1024 * 1024);

		switch(size.charAt(Math.max(0, size.length()-2))) {
			case 'G': break;
			default : sizeInBytes = sizeInBytes / 1024;
			case 'K': sizeInBytes = sizeInBytes /1024;
			case 'M': sizeInBytes = sizeInBytes / 1024;
		}

		return sizeInBytes;
	}

	/**
	 * e.g. ["a", "b"] gives "('a', 'b')".
	 */
	public static String joinSqlList(List<String> values) {
		return Dtils.join(values, "('", "', '", "')");
	}

	public static double nanosToMillis(long diffInNanos) {
		return diffInNanos / 1000000.0;
	}

	public static void layoutIfNotDisposed(Composite parent) {
		if(parent != null  && !parent.isDisposed()) parent.layout();
	}

	public static void resetPerspective2() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
	}

	/**
	 * new File(URI) throws IllegalArgumentException for non-file or relative URIs; it is rethrown
	 * here with the URI in the message.
	 */
	public static File toFileFromEditorInput(FileEditorInput editorInput) {
		try {
			return new File(editorInput.getURI());
		} catch (IllegalArgumentException e) {
			throw new SystemException("Exception while parsing the uri " + editorInput.getURI(), e);
		}
	}

	public static File toFileFromStoreInput(FileStoreEditorInput editorInput) {
		try {
			return new File(editorInput.getURI());
		} catch (IllegalArgumentException e) {
			throw new SystemException("Exception while parsing the uri " + editorInput.getURI(), e);
		}
	}

	/**
	 * Keys are property names in a case-insensitive map, so readProperty finds "name" and "Name"
	 * alike.
	 */
	public static Map<String, PropertyDescriptor> getPropertyMap(Object beanWithProperties) {
		Map<String, PropertyDescriptor> map = Dtils.newMapIgnoreCase();
		for (PropertyDescriptor descriptor : getBeanInfo(beanWithProperties).getPropertyDescriptors()) {
			map.put(descriptor.getName(), descriptor);
		}
		return map;
	}

	public static BeanInfo getBeanInfo(Object beanWithProperties) {
		try {
			return Introspector.getBeanInfo(beanWithProperties.getClass());
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unknown names give null; reflection failures are wrapped with the property name and the
	 * object in the message.
	 */
	public static Object readProperty(Object beanWithProperties, Map<String, PropertyDescriptor> propertyMap, String shortName) {
		PropertyDescriptor descriptor = propertyMap.get(shortName);
		if (descriptor == null) return null;
		try {
			return descriptor.getReadMethod().invoke(beanWithProperties);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException("Exception while reading the field " + descriptor.getName() + " from object " + beanWithProperties, e);
		}
	}

	/**
	 * The connection name feeds WorkspaceManager's unique file naming, with prefix
	 * "realfire-metadatadb" and extension "sql".
	 */
	public static IFileStore getMetadataDbFile(String connectionName) {
		String path = WorkspaceManager.instance.createUniqueFile("realfire-metadatadb", null, "sql", connectionName);
		return new LocalFile(new File(path));
	}

	/**
	 * Keeps, in order, the rows whose runtime class is clazz or a subtype of it.
	 */
	public static <T> List<T> filterByType(List values, Class<T> clazz) {
		List<T> changeList = new ArrayList<>();
		for (Object row : values) {
			if(clazz.isAssignableFrom(row.getClass())) {
				changeList.add((T) row);
			}
		}
		return changeList;
	}

	public static Runnable orEmptyRunnable(Runnable runnable) {
		return runnable != null ? runnable : () ->{};
	}

    /**
     * e.g. (true, true, false, true) gives "CRD".
     */
    public static String buildCrudFlags(boolean creatable, boolean readable, boolean updatable, boolean deletable) {
		String flags = "";
		if(creatable) flags+= "C";
		if(readable) flags+= "R";
		if(updatable) flags+= "U";
		if(deletable) flags+= "D";
		return flags;
    }

    /**
     * Only values of exactly 18 characters are cut to 15; other lengths, including 16 and 17, pass
     * through. truncateId15 cuts anything longer than 15.
     */
    public static String truncateSalesforceId(String value) {
		if( Dtils.isNotBlank(value) && value.length() == 18) {
			value = value.substring(0,15);
		}
		return value;
	}

	/**
	 * Appends a three-character suffix derived from letter case to a 15-character value; other
	 * lengths come back trimmed and unchanged. Each five-character chunk is reversed, uppercase
	 * letters become 1 bits and others 0, and that number indexes the suffix alphabet. e.g.
	 * "AbCde" reversed is "edCbA", giving 00101 = 5, which selects 'F'.
	 */
	public static String toCaseSafeId(String Id ) {
		if (Id == null || Id.isEmpty()) {
			return Id;
		}

		Id = Id.trim();
		int idLen = Id.length();
		if( idLen != 15) {
			return Id;
		}

		String suffix = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456";
		StringBuilder output = new StringBuilder();
		final int chunks = 3;
		final int lenthOfChunk = 5;

		try {
			for (int i = 0; i < chunks ; i++) {
				StringBuilder sb = new StringBuilder(Id.substring(i * lenthOfChunk, i * lenthOfChunk + lenthOfChunk));
				sb.reverse();

				String flag = "";
				for (char c : sb.toString().toCharArray()) {
					flag += (Character.isUpperCase(c)) ? '1' : '0';
				}

				int number = Integer.parseInt(flag , 2);
				char character = suffix.charAt(number);
				output.append (character);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (output.length() == 0) {
			return null;
		}
		return Id + output.toString();

	}

	public static String getWorkspaceTree() {
		return buildTree(new File(getWorkspacePath()));
	}

	/**
	 * Renders a text tree: each level indents by "|  " and every entry starts with "+--". A folder
	 * "ws" holding "a.txt" gives "+--ws" and then "|  +--a.txt (size)". A non-directory throws,
	 * and entry order follows File.listFiles.
	 */
	public static String buildTree(File folder) {

			if (!folder.isDirectory()) {
				throw new IllegalArgumentException("folder is not a Directory");
			}
			int indent = 0;
			StringBuilder sb = new StringBuilder();
			appendTree(folder, indent, sb);
			return sb.toString();

	}

	private static void appendTree(File folder, int indent, StringBuilder sb) {


			if (!folder.isDirectory()) {
				throw new IllegalArgumentException("folder is not a Directory");
			}

			sb.append(indent(indent));
			sb.append("+--");
			sb.append(folder.getName());
			sb.append("");
			sb.append("\n");
			indent++;

			for (File file : folder.listFiles()) {
				if (file.isDirectory()) {
					appendTree(file, indent, sb);
				} else {
					appendFileLine(file, indent, sb);
				}
			}
	}

	private static void appendFileLine(File file, int indent, StringBuilder sb) {
		sb.append(indent(indent));
		sb.append("+--");
		sb.append(file.getName() + " (" + Dtils.formatBytes(file.length()) +")");
		sb.append("\n");
	}

	private static String indent(int indent) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < indent; i++) {
				sb.append("|  ");
			}
			return sb.toString();
	}

	/**
	 * Copies the whole display area, all monitors together, into PNG bytes. It needs the UI thread
	 * because of Display.getCurrent(). The GC and the image are disposed before returning.
	 */
	public static byte[] captureScreen() {
		Display display = Display.getCurrent();
		GC gc = new GC(display);
		Image image = new Image(display, display.getBounds());
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data  = new ImageData[]{image.getImageData()};
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		loader.save(baos, SWT.IMAGE_PNG);
		image.dispose();
		return baos.toByteArray();
	}

	/**
	 * Selected items must be in ascending list order. If the first one is at index 0 nothing
	 * moves; otherwise each item is swapped with its predecessor in turn. The setter receives
	 * (moved item, displaced item). e.g. [a,b,c] with [b,c] gives [b,c,a].
	 */
	public static <T> List<T> moveUp(List<T> list, List<T> selectedItems, CellValueSetter<T,T> setter) {
		List<Integer> selectedIndices = Dtils.mapValues(selectedItems, (s) -> list.indexOf(s));

		if(selectedIndices.get(0) == 0) return list;
		selectedIndices.forEach((selectedIndex) -> {
			if(selectedIndex >0) {
				T item2 = list.get(selectedIndex);
				list.remove((int) selectedIndex);
				T item1 = list.get(selectedIndex-1);
				list.add(selectedIndex-1, item2);

				if(setter != null) {
					setter.accept(item2, item1);
				}
			}
		});

		return list;
	}

	/**
	 * Clones go in as one block before the first selected item, or at the start when that item is
	 * not in the list. An empty list or selection leaves the list unchanged; the list is changed
	 * in place and returned.
	 */
	public static <T extends  DeepCloneable<T>> List<T> insertClonedBeforeFirst  (List<T> list, List<T> selected) {
		if(list.isEmpty() || selected.isEmpty()) return list;
		int index = Math.max(list.indexOf(selected.get(0)), 0);
		List<T> clonedList = selected.stream().map(v -> v.deepClone()).collect(Collectors.toList());
		list.addAll(index, clonedList);
		return list;
	}

	/**
	 * Works from the last selected index backwards so each move does not shift indices still to be
	 * processed. If the last selected item is already at the end, nothing moves. e.g. [a,b,c] with
	 * [a,b] gives [c,a,b].
	 */
	public static <T> List<T> moveDown(List<T> list, List<T> selectedItems, CellValueSetter<T,T> setter) {
		List<Integer> selectedIndices = Dtils.mapValues(selectedItems, (s) -> list.indexOf(s));

		if(selectedIndices.get(selectedIndices.size() -1) >= list.size() -1) return list	;
		Collections.reverse(selectedIndices);

		for(Integer selectedIndex: selectedIndices) {
			if(selectedIndex >= list.size() -1) continue;
			T item2 = list.get(selectedIndex);
			list.remove((int) selectedIndex);
			T item1 = list.get(selectedIndex);
			list.add(selectedIndex+1, item2);
			if(setter != null) {
				setter.accept(item2, item1);
			}
		}


		return list;
	}

	/**
	 * Splits on punctuation and whitespace and keeps distinct tokens that pass isValidId.
	 * 15-character tokens get their 18-character form; other tokens pass through unchanged.
	 */
	public static List<String> extractIdentifiers(String value) {
		if(Dtils.isBlank(value)) return new ArrayList<>();
		return Arrays.asList(StringUtils.split(value, "<>:|/\\;\'\"=&?@#$%^*(){},\n-\t. ")).stream().distinct()
				.filter(s -> Dtils.isNotBlank(s) && isValidId(s))
				.map(s -> Utils.toCaseSafeId(s))
				.collect(Collectors.toList());
	}

	public static void runIfNotNull(Runnable runnable) {
		if(runnable != null) runnable.run();
	}

	/**
	 * Only file-backed inputs have a path; other inputs give null.
	 */
	public static String getRelativePath(IEditorInput editorInput) {
		if(editorInput instanceof FileStoreEditorInput) {
			return Dtils.relativize(getWorkspacePath(), Dtils.normalizeFilePath(((FileStoreEditorInput) editorInput).getURI().getPath()));
		} else if(editorInput instanceof FileEditorInput) {
			return Dtils.relativize(getWorkspacePath(), Dtils.normalizeFilePath(((FileEditorInput) editorInput).getURI().getPath()));
		}
		return null;
	}

	/**
	 * Without onClick, clicking the action opens a context menu at the cursor, 16 pixels lower,
	 * built by onMenuClick; a system job disposes that menu after 60 seconds. The drop-down arrow
	 * uses a MenuCreator with the same builder.
	 */
	public static void addMenuAction(IToolBarManager toolBarManager, String item, String image, String tooltip, Runnable onClick, Consumer<MenuBuilder> onMenuClick) {
		final Runnable run = onClick != null ? onClick : () -> {
			Point location = PlatformUI.getWorkbench().getDisplay().getCursorLocation();
			MenuManager manager = new MenuManager();
			Menu menu = manager.createContextMenu(getModalShell());
			menu.setLocation(location.x, location.y + 16);
			menu.setVisible(true);

			onMenuClick.accept(new MenuBuilder(manager, menu));

			Utils.createJobWithOptions("Menu Dispose", true, 60000L ,(monitor) -> Dtils.runQuietly(() -> runInUiThread(() -> {
				menu.dispose();
			})));
		};

		Action action = Utils.createImageStyledAction(item, image, 68, run);
		action.setToolTipText(tooltip);
		action.setMenuCreator(new MenuCreator(onMenuClick));
		toolBarManager.add(action);

	}

	/**
	 * Works only for TextEditor instances whose selection is a TextSelection; otherwise returns
	 * null.
	 */
	public static String getSelectedText() {
		IEditorPart editor = getActiveEditor();
		if(editor != null && editor instanceof TextEditor ) {
			ISelection selection = ((TextEditor) editor).getSelectionProvider().getSelection();
			if(selection instanceof TextSelection) {
				return ((TextSelection) selection).getText();
			}
		}

		return null;
	}

	/**
	 * A missing resource throws BusinessException instead of returning null; the caller must close
	 * the stream.
	 */
	public static InputStream openResourceStream(String path) throws BusinessException {
		InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		if(resourceAsStream == null) {
			throw new BusinessException("Error loading the resource from path " + path + ". InputStream returned as null.");
		}
		return resourceAsStream;
	}

	/**
	 * Read failures are reported through getOrDefault and give null; the stream is closed either
	 * way.
	 */
	public static String readResourceString(String path) throws BusinessException {
		InputStream resourceAsStream = openResourceStream(path);
		String text = Utils.getOrDefault(() -> IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8), null);
		Dtils.closeQuietly(resourceAsStream);
		return text;
	}

	/**
	 * id selects the page shown first; a null dialog means nothing opens.
	 */
	public static void openPreferences(String id) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id,
				null, null);
		if (dialog != null) {
			dialog.open();
		}
	}

	/**
	 * Inserts at the selection start with a replace length of 0, so selected text is kept. Only
	 * AbstractTextEditor instances are handled, and errors are reported.
	 */
	public static void insertTextAtCursor(String textToInsert) {
		IEditorPart activeEditor = getActiveEditor();

		if (!(activeEditor instanceof AbstractTextEditor)) {
			return;
		}

		try {
			ITextEditor textEditor = (ITextEditor) activeEditor;

			IDocumentProvider documentProvider = textEditor.getDocumentProvider();
			IDocument document = documentProvider.getDocument(textEditor.getEditorInput());

			ISelection selection = textEditor.getSite().getSelectionProvider().getSelection();

			ITextSelection textSel = (ITextSelection) selection;

			document.replace(textSel.getOffset(), 0, textToInsert);
		} catch (Exception e) {
			handleError(e);

		}
	}

	/**
	 * Writes the text to a new temporary .txt file in the workspace and opens it in an editor.
	 */
	public static void writeTempFile(String namePrefix, String text) {
		File tempFile = WorkspaceManager.instance.createTempFile(namePrefix, ".txt");
		Dtils.writeFile(tempFile, text);
		Utils.openExistingFile(tempFile);
	}

	/**
	 * Up to three items are printed in full, e.g. "[a, b]"; more gives a count, e.g. 5 items with
	 * "fields" gives "5 fields".
	 */
	public static String summarizeList(List<String> list, String objectName) {
		if (list.size() <= 3) {
			return list.toString();
		} else {
			return list.size() + " " + objectName;
		}
	}

	/**
	 * Probes by writing and then deleting a small file in the workspace folder; a write failure
	 * logs a warning and returns false.
	 */
	public static boolean canWriteWorkspace() {
		File testFile = new File(getWorkspacePath() + "/update-test.txt");
		try {
			FileUtils.writeStringToFile(testFile, "update-test", "UTF-8");
		} catch (IOException e) {
			logger.warn( "Exception while writing update-test file. So self-updates will be disabled. " + e.toString());
			return false;
		} finally {
			Dtils.runQuietly(() -> testFile.delete());
		}

		return true;
	}

	public static void openWidgetedEditor(String title, String text) {
		executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new WidgetedEditorInput2(title, text));
	}

	/**
	 * Enum constants must implement UILabelProvider, or the cast throws ClassCastException; a
	 * non-enum class throws ValEx. Returns (name, label) pairs sorted by label.
	 */
	public static List<Pair<String,String>> getEnumLabels(Class<? extends  Enum> enumClass) {
		Enum[] enums = enumClass.getEnumConstants();
		if(enums == null) throw new ValEx("Class [" + enumClass.getCanonicalName() + "] is not of enum type");
		return  (List) Arrays.asList(enums).stream().map(e -> new Pair(e.name(), ((UILabelProvider) e).getUILabel())).sorted(TypeUtils.compare(p -> (String) p.getRight())).collect(Collectors.toList());
	}


	public static String truncateId15(String id) {
		if(id != null && id.length() > 15) {
			id = id.substring(0, 15);
		}

		return id;
	}

	private static boolean containsAnyIgnoreCase(String searchValue, List<String> searchItems) {
		return searchItems.stream().filter(s ->s.contains(searchValue)).findAny().isPresent();
	}

	/**
	 * Returns 1 only when every value is contained in at least one search item; otherwise -1,
	 * including for an empty value list. It never returns 0.
	 */
	public static int compareByMatch(List<String> value, List<String> searchItems) {
		List<String> matchValues = value.stream().filter(v -> containsAnyIgnoreCase(v, searchItems)).collect(Collectors.toList());

		if(matchValues.isEmpty()) {
			return -1;
		} else if(matchValues.size() == value.size()) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Non-positive input gives "0ms", and under a second gives "Nms". Longer spans are split into
	 * years of 365 days, days, hours, minutes and seconds, with zero parts left out. Each part
	 * prints with one decimal, e.g. 90500 gives "1.0m 30.5s". Any failure falls back to "Nms".
	 */
	public static String formatDurationHuman(long millis) {
		try {
			if(millis <= 0) {
				return "0ms";
			} else if(millis < 1000) {
				return millis + "ms";
			}

			double value = millis / 1000.0;
			String[][] times = new String[][] {
					{Math.floor(value / (365 * 86400)) + "", "y"},
					{Math.floor(value % (365 * 86400) / 86400) + "", "d"},
					{Math.floor(value % (365 * 86400) % 86400 / 3600) + "", "h"},
					{Math.floor(value % (365 * 86400) % 86400 % 3600 / 60) + "", "m"},
					{(value % (365 * 86400) % 86400 % 3600 % 60 ) + "", "s"} };

			for(String[] r: times) {
				if(r[0].toString().indexOf('.') >= 0) {
					// Round the number
					r[0] = String.format("%.1f", Double.parseDouble(r[0]));
				}
			}

			String timeStr = "";
			for(int i = 0; i < times.length; i++) {
				if(Double.parseDouble(times[i][0]) != 0) {
					timeStr += " " + times[i][0] + times[i][1];
				}
			}
			System.out.println("Ms: " + millis + " formatted as " +timeStr.trim());

			return timeStr.trim();
		} catch (Exception e) {
			logger.error("Error formatting " + millis + " to human format. " , e);
		}
		return millis + "ms";
	}
	/**
	 * Reads the CSS theme engine from the display's data, then its currentTheme.label by
	 * reflection; the result is cached after the first call. A missing engine or any reflection
	 * failure counts as light mode.
	 */
	public static boolean isDarkTheme() {
		if(darkMode == null) {
			try {
				Object themeEngine = Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme");//$NON-NLS-1$

				if (themeEngine == null) {
					darkMode = false;
					return darkMode;
				}

				Field themeField = themeEngine.getClass().getDeclaredField("currentTheme"); //$NON-NLS-1$

				themeField.setAccessible(true);
				Object theme = themeField.get(themeEngine);
				themeField = theme.getClass().getDeclaredField("label");
				themeField.setAccessible(true);
				Object id = themeField.get(theme);

				String themeName = id.toString();

				darkMode = themeName.equalsIgnoreCase("dark");
			} catch (Exception e) {
				darkMode = false;
				logger.error("Error determining dark mode hence defaulting to light mode. " + e.getMessage(), e);
			}
		}
		return darkMode;
	}

	/**
	 * Excludes blank relationship names and a fixed set of system relationships, compared ignoring
	 * case.
	 */
	public static boolean isExcludedParentField(ParentField field) {

		if (
				(Dtils.isBlank(field.getRelationshipName()) ||
						Dtils.containsIgnoreCase(Dtils.listOf("owner", "LastModifiedBy", "CreatedBy", "ConnectionReceived", "ConnectionSent"), field.getRelationshipName()))) {
			return true;
		}
		return false;
	}
	/**
	 * Applies the same rule to child relationships, with a longer fixed list.
	 */
	public static boolean isExcludedChildField(ChildField field) {

		if ((Dtils.isBlank(field.getRelationshipName()) ||
				Dtils.containsIgnoreCase(Dtils.listOf("histories", "Feeds", "Shares", "TopicAssignments", "Tasks",
						"ActivityHistories", "AttachedContentDocuments", "Attachments", "CombinedAttachments", "ContentDocumentLinks",
						"Events", "GoogleDocs", "FeedSubscriptionsForEntity", "NetworkUserHistoryRecentToRecord",
						"Notes", "NotesAndAttachments", "DuplicateRecordItems", "OpenActivities",
						"ParentEntities", "ProcessInstances", "ProcessSteps", "RecordActionHistories",
						"RecordActions", "RecordAssociatedGroups", "ContactRequests"), field.getRelationshipName()))) {
			return true;
		}
		return false;
	}
	/**
	 * Matches, ignoring case, against a fixed list of standard audit and system field names.
	 */
	public static boolean isSystemField(String fieldName) {
		if (fieldName.equalsIgnoreCase("CreatedById") || fieldName.equalsIgnoreCase("LastModifiedById") ||
				fieldName.equalsIgnoreCase("CreatedDate") || fieldName.equalsIgnoreCase("LastModifiedDate") ||
				fieldName.equalsIgnoreCase("SystemModstamp") || fieldName.equalsIgnoreCase("IsDeleted") ||
				fieldName.equalsIgnoreCase("ConnectionReceivedId") || fieldName.equalsIgnoreCase("ConnectionSentId") ||
				fieldName.equalsIgnoreCase("LastActivityDate") || fieldName.equalsIgnoreCase("SetupOwnerId") ||
				fieldName.equalsIgnoreCase("LastReferencedDate") || fieldName.equalsIgnoreCase("LastViewedDate")) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces newlines with a literal backslash-n, puts a backslash before single quotes, and
	 * wraps the result in single quotes, e.g. it's becomes 'it\'s'. Null yields the unquoted text
	 * null.
	 */
	public static String quoteString(String source) {
		if(source == null) {
			return "null";
		}
		return "'" + StringUtils.replaceAll(StringUtils.replaceAll(source, "\n", "\\\\n"), "'", "\\\\'") + "'";
	}

	/**
	 * The methods from here to the end are aliases that forward unchanged to the methods above.
	 */
	public static void asyncExec(Runnable runnable) {
		runAsync(runnable);
	}

	public static void beep() {
		beep2();
	}

	public static GridData createFillData() {
		return fillGridData();
	}

	public static GridData createFillLayoutData() {
		return fillGridData();
	}

	public static void executeCommand(String commandId) {
		executeCommand2(commandId);
	}

	public static void executeJob(Job job) {
		scheduleJob(job);
	}

	public static IWorkbenchPage getActivePage() {
		return getActivePage2();
	}

	public static Shell getActiveShell() {
		return getModalShell();
	}

	public static boolean isDisposed2(Object control) {
		return isDisposed(control);
	}

	public static boolean isNullOrDisposed(Object control) {
		return isDisposed(control);
	}

	/**
	 * Window.OK is 0.
	 */
	public static boolean isOk(int dialogResult) {
		return dialogResult == Window.OK;
	}

	public static Job runJob(String message, boolean isSystemJob, Consumer<IProgressMonitor> consumer) {
		return createSystemJob(message, isSystemJob, consumer);
	}

	/**
	 * Unknown total work gives an indeterminate progress bar.
	 */
	public static void runWithProgressMonitor(String message, Consumer<IProgressMonitor> consumer) {
		runWithProgress(message, IProgressMonitor.UNKNOWN, consumer);
	}

	public static void showMessage(String message) {
		showInfo("Message", message);
	}

	public static void showMessage(String title, String message) {
		showInfo(title, message);
	}

	public static void showStatus(IStatus status) {
		handleStatus(status);
	}

	public static void showTextDialog(String title, String text) {
		runInUiThread(() -> new LongTextDialog(getModalShell(), title, null, text, false).open());
	}

	public static void showView(String viewId) {
		showView2(viewId);
	}
}

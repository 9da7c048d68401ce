/*
 * Application entry point. It creates the display and a placeholder shell, then runs the start-up
 * manager. Only if that answers ok does it run the workbench until it closes. The finally block
 * shuts the services down and disposes the display on every path, a declined start included. The
 * public static flags are state shared with the rest of the program.
 */
package com.raldefen.realfire.ui;

import com.raldefen.realfire.internal.license.DialogResult;
import com.raldefen.realfire.internal.startup.StartupShutdownManager;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Starts Realfire: the start-up checks and services first (the licence check among them), then the
 * workbench when they answer ok.
 */
public class Application implements IApplication {

	public static Shell mainShell;
	public static boolean starting = true;
	public static boolean UPDATE_INPROGRESS_DO_NOT_PROMPT = false;
	public static boolean MANUAL_UPDATE_TRIGGERED = false;
	public static boolean RESTORE_IN_PROGRESS = false;

	private static Application instance;

	public static Application getInstance() {
		return instance;
	}

	@Override
	public Object start(IApplicationContext context) {
		instance = this;
		Display display = PlatformUI.createDisplay();
		// The parent of the start-up dialogs, until the workbench window takes its place
		mainShell = new Shell(display);
		try {
			if (StartupShutdownManager.INSTANCE.start() != DialogResult.ok) {
				return IApplication.EXIT_OK;
			}
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// A restart asked for by the workbench maps to EXIT_RESTART, so the platform
			// relaunches the application.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// Runs even when start did not answer ok, so shutdown must cope with a start that
			// stopped part way.
			StartupShutdownManager.INSTANCE.shutdown();
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// The platform may call stop when no workbench runs; there is then nothing to close.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		// The workbench is closed on the UI thread, and the display is checked because it may be
		// disposed before the runnable runs.
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}
}

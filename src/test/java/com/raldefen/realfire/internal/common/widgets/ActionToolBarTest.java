/*
 * Opens the toolbar's multi-object picker and closes it without a choice, then checks that the
 * delivery callback got nothing. A timer runs every 200 ms and closes every shell other than the
 * test's own, so a window the picker opens from its selection listener gets closed even if that
 * listener does not return until it is gone.
 */
package com.raldefen.realfire.internal.common.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The object picker item of the toolbar. */
class ActionToolBarTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void cancelledPickerKeepsTheSelection() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());
		List<List<SobjectSummary>> delivered = new ArrayList<>();
		// One-element array so the lambda can refer to itself and reschedule itself after each
		// pass.
		Runnable[] closer = new Runnable[1];
		closer[0] = () -> {
			for (Shell s : display.getShells())
				if (s != shell && !s.isDisposed())
					s.close();
			display.timerExec(200, closer[0]);
		};
		try {
			ActionToolBar toolbar = new ActionToolBar(shell);
			toolbar.addMultiObjectPicker(() -> org.con, new ObjectPickerOptions(), () -> List.of(), delivered::add);
			// The picker is the last item the toolbar has, since it was just added.
			ToolItem picker = toolbar.getItem(toolbar.getItemCount() - 1);
			shell.open();
			display.timerExec(200, closer[0]);
			picker.notifyListeners(SWT.Selection, new Event());
			// Nothing was picked, so the callback never ran and the list is still empty.
			assertEquals(List.of(), delivered);
		} finally {
			// A negative delay cancels the pending timer, so the closer stops before the shell is
			// disposed.
			display.timerExec(-1, closer[0]);
			shell.dispose();
		}
	}
}

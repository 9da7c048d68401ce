package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;

import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A picker of connected orgs only, as the Open Resource view has it, and the combo of the same kind. */
class ConnectionComboPickerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/** When the chosen connection disconnects, the picker and the combo fall back to their first entry. */
	@Test
	void aDisconnectedConnectionFallsBackToThePlaceholder() throws Exception {
		Field connected = SalesforceConnection.class.getDeclaredField("connected");
		connected.setAccessible(true);
		Shell shell = new Shell();
		try {
			ConnectionComboPicker picker = new ConnectionComboPicker(shell, null,
					new ConnectionPickerOptions().setPlaceholderText("All Connected").setRequired(true));
			ConnectionCombo combo = new ConnectionCombo(shell, null,
					new ConnectionPickerOptions().setPlaceholderText("All Connected").setRequired(true));
			EventService.INSTANCE.publish(EventType.Connection_Connected, org.con);
			picker.setSelectedConnection(org.con);
			combo.select(org.con);
			assertEquals(org.con, picker.getSelectedConnection());
			assertEquals(org.con, combo.getSelectedConnection());

			// As disconnect() does; its project closing needs the Eclipse workspace.
			connected.set(org.con, false);
			EventService.INSTANCE.publish(EventType.Connection_Disconnected, org.con);
			assertEquals("All Connected", ((Combo) picker.getChildren()[0]).getText());
			assertEquals("All Connected", ((Combo) combo.getChildren()[0]).getText());
		} finally {
			connected.set(org.con, true);
			shell.dispose();
		}
	}

	/** Closing the window that holds a picker and a combo drops their event subscriptions. */
	@Test
	void closingTheWindowDropsTheSubscriptions() throws Exception {
		Field f = EventService.class.getDeclaredField("subscribers");
		f.setAccessible(true);
		Map<?, ? extends Map<?, ?>> subscribers = (Map<?, ? extends Map<?, ?>>) f.get(EventService.INSTANCE);
		int before = subscribers.containsKey(EventType.Connection_Added) ? subscribers.get(EventType.Connection_Added).size() : 0;
		Shell shell = new Shell();
		new ConnectionComboPicker(shell);
		new ConnectionCombo(shell);
		assertEquals(before + 2, subscribers.get(EventType.Connection_Added).size());
		shell.dispose();
		assertEquals(before, subscribers.get(EventType.Connection_Added).size());
	}
}

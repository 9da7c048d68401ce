package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A picker of connected orgs only, as the Open Resource view has it. */
class ConnectionComboPickerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/** When the chosen connection disconnects, the picker falls back to its first entry. */
	@Test
	void aDisconnectedConnectionFallsBackToThePlaceholder() throws Exception {
		Field connected = SalesforceConnection.class.getDeclaredField("connected");
		connected.setAccessible(true);
		Shell shell = new Shell();
		try {
			ConnectionComboPicker picker = new ConnectionComboPicker(shell, null,
					new ConnectionPickerOptions().setPlaceholderText("All Connected").setRequired(true));
			EventService.INSTANCE.publish(EventType.Connection_Connected, org.con);
			picker.setSelectedConnection(org.con);
			assertEquals(org.con, picker.getSelectedConnection());

			// As disconnect() does; its project closing needs the Eclipse workspace.
			connected.set(org.con, false);
			EventService.INSTANCE.publish(EventType.Connection_Disconnected, org.con);
			assertEquals("All Connected", ((Combo) picker.getChildren()[0]).getText());
		} finally {
			connected.set(org.con, true);
			shell.dispose();
		}
	}
}

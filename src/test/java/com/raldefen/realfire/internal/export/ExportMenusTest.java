/*
 * Builds ExportMenu's items into a bare MenuManager with two fields and one extra contributor. It
 * finds the Export Other submenu by its text and checks its labelled entries in order. The
 * workspace is set once for the class.
 */
package com.raldefen.realfire.internal.export;

import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without a licence the grids' Export Other menu offers no Excel or Gsheet entries. */
class ExportMenusTest {
	@BeforeAll
	static void workspace(@TempDir Path dir) throws Exception {
		StandInConnection.useWorkspace(dir);
	}

	private final List<Field> fields = List.of(new Field("Name"), new Field("Amount"));

	/**
	 * An action item yields its action's text and a submenu yields its menu text. Any other item
	 * gives null, which the assertion filters out.
	 */
	static String label(IContributionItem i) {
		return i instanceof ActionContributionItem a ? a.getAction().getText()
				: i instanceof MenuManager m ? m.getMenuText() : null;
	}

	@Test
	void withoutLicenceExportOtherOffersNoExcelOrGsheet() {
		MenuManager menu = new MenuManager();
		// The last argument adds an "Extra" item. The expected list shows it lands at the head of
		// Export Other, ahead of the built-in entries.
		new ExportMenu().addMenuItems("Accounts", new MenuBuilder(menu), fields, fields, 0, 2, List::of, List::of, null,
				b -> b.addItem("Extra", () -> {}));
		// orElseThrow fails with NoSuchElementException if no top-level item carries the Export
		// Other text.
		MenuManager other = (MenuManager) Arrays.stream(menu.getItems()).filter(i -> "Export Other".equals(label(i)))
				.findFirst().orElseThrow();
		assertEquals(List.of("Extra", "Export selected Columns as CSV", "Export selected Columns as TSV",
				"Export all (2) Records in Data Grid as CSV", "Export all (2) Records in Data Grid as TSV", "Export..."),
				Arrays.stream(other.getItems()).map(ExportMenusTest::label).filter(l -> l != null).toList());
	}
}

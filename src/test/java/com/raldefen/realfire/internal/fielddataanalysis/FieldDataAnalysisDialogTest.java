package com.raldefen.realfire.internal.fielddataanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.ui.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** A Field Data Analysis job needs one or more objects: OK keeps the dialog open without them. */
class FieldDataAnalysisDialogTest {

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void refusesAJobWithoutObjects() throws Exception {
		Field app = Application.class.getDeclaredField("instance");
		app.setAccessible(true);
		app.set(null, new Application()); // the connection picker lists connections only once the program runs
		Shell parent = new Shell();
		FieldDataAnalysisDialog dialog = new FieldDataAnalysisDialog(parent,
				new FdaJob().setName("No objects").setConnId(org.con.getId()).setSobjects(new ArrayList<>()));
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			dialog.okPressed();
			assertEquals("Please select one or more Objects whose fields needs to be analyzed", dialog.getErrorMessage());
		} finally {
			dialog.close();
			parent.dispose();
			app.set(null, null);
		}
	}
}

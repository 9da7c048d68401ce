/*
 * Shows a reference table that explains the icons used across the application. createDialogArea
 * builds a checkable data table with Icon, Category and Description columns inside a
 * SubscribedComposite, then fills it from createLegendItems, which returns a fixed list of
 * IconLegendItem rows sorted by category. Each row's icon path goes straight to
 * UIResources.getImage to draw the first column. Only a Close button is offered, and help is
 * switched off in the constructor.
 */
package com.raldefen.realfire.internal.legend;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IconsLegendDialog extends BaseDialog2 {

	public IconsLegendDialog(Shell shell) {
		super(shell, "IconsLegendDialog", false);
		// Turns help off for this dialog.
		this.setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// The table is built inside a SubscribedComposite nested in the base dialog area, not
		// directly in that area.
		SubscribedComposite c = new SubscribedComposite(composite);

		setTitle("Realfire Icons Legend");

		DataTableBuilder<IconLegendItem> builder = new DataTableBuilder<>();
		builder.setCheckable(true);

		// The Icon column's text provider returns an empty string so only the image shows; the
		// image provider looks up each row's icon path, which for some rows is two file names
		// joined by a semicolon and is passed whole.
		builder.addColumn("Icon", ColumnType.text, 50, item -> "")
				.setImageProvider(item -> UIResources.getImage(item.getIconPath()));
		// Column widths 50, 125 and 500 add up to 675, which fits within the 700-wide initial
		// size.
		builder.addColumn("Category", ColumnType.text, 125, IconLegendItem::getCategory);
		builder.addColumn("Description", ColumnType.text, 500, IconLegendItem::getDescription);

		DatatableViewer<IconLegendItem> viewer = new DatatableViewer<>(c, builder);
		// Items are set once, when the area is created; the table is not refreshed afterwards.
		viewer.setItems(createLegendItems());

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Starting width 700 and height 600.
		return new Point(700, 600);
	}

	private List<IconLegendItem> createLegendItems() {
		// Each IconLegendItem takes an icon path, a category and a description; one icon can serve
		// several descriptions, for example icons2/xml.png for three Metadata rows.
		List<IconLegendItem> items = Dtils.listOf(new IconLegendItem(
				"icons2/db_set_breakpoint_green.png;icons2/db_set_breakpoint_green_dark.png", "Diff",
				"Added (available in Source but not in Target)"),
				new IconLegendItem("icons2/db_set_breakpoint.png;icons2/db_set_breakpoint_dark.png", "Diff",
						"Deleted (available in Target but not in Source)"),
				new IconLegendItem(
						"icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png", "Diff",
						"Modified (available in both Source/Target and content is different)"),
				new IconLegendItem("icons2/db_muted_breakpoint.png;icons2/db_muted_breakpoint_dark.png", "Diff",
						"Same (available in both Source/Target and content is same)"),
				new IconLegendItem("diff-unknown.png", "Diff",
						"Diff Not Calculated (available in Source/Target but diff status is not calculated yet)"),

				new IconLegendItem("icons2/parameter.png", "Profile/Permsets", "Profile Standard"),
				new IconLegendItem("icons2/parameter.png", "Profile/Permsets", "Profile Custom"),
				new IconLegendItem("icons2/property.png", "Profile/Permsets", "Permission Set Standard"),
				new IconLegendItem("icons2/property.png", "Profile/Permsets", "Permission Set Custom"),

				new IconLegendItem("icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png",
						"Connection", "Connection which is connected to Salesforce org"),
				new IconLegendItem("icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png", "Connection",
						"Connection which is not connected to Salesforce Org"),

				new IconLegendItem("icons2/xml.png", "Metadata", "Metadata File"),
				new IconLegendItem("icons2/xml.png", "Metadata", "Metadata File, whose details not fetched yet"),

				new IconLegendItem("icons2/xml.png", "Metadata", "Recenty used Metadata Files"),
				new IconLegendItem("icons2/Module.png", "Metadata", "Metadata Folder"),

				new IconLegendItem("icons2/class.png", "Object",
						"Custom Data Object, Custom Settings or Custom Metadata"),
				new IconLegendItem("icons2/functionRun.png", "Object", "Favorite Object"),
				new IconLegendItem("icons2/object_scala.png", "Object", "Standard Data Object"),
				new IconLegendItem("icons2/method.png", "Object",
						"Standard non-Data Object (Metadata, History, Share objects etc)"),

				new IconLegendItem("icons2/supertypes.png;icons2/supertypes_dark.png", "Field", "Parent Field"),
				new IconLegendItem("icons2/supertypes.png;icons2/supertypes_dark.png", "Field", "Custom Parent Field"),
				new IconLegendItem("icons2/subtypes.png;icons2/subtypes_dark.png", "Field", "Child Field"),
				new IconLegendItem("icons2/subtypes.png;icons2/subtypes_dark.png", "Field", "Custom Child Field"),
				new IconLegendItem("icons2/codeAssistantFunction.png", "Field", "Custom Field"),
				new IconLegendItem("icons2/codeAssistantField.png", "Field", "Standard Field"),
				new IconLegendItem("icons2/codeAssistantField.png", "Field", "Standard Id Field"),
				new IconLegendItem("icons2/codeAssistantField.png", "Field", "Standard Name Field"));

		// Sorting by category keeps the rows of each category together; the list is already
		// written grouped by category, so the sort mainly decides the order of the groups.
		items.sort(TypeUtils.compare(e -> e.getCategory()));
		return items;
	}
}

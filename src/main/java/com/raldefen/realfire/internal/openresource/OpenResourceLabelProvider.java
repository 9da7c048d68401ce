/*
 * Builds the text and icon for each row of the open-resource list, handling resource items, object
 * summaries, explorer metadata and connections. The styled text is the item's label followed by a
 * decoration naming its connection, and getText reuses it without styles. Icons come from the
 * item's type or from ImageProvider.
 */
package com.raldefen.realfire.internal.openresource;

import static java.lang.String.format;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.LabelProvider2;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class OpenResourceLabelProvider extends LabelProvider implements
		IStyledLabelProvider {

	@Override
	public StyledString getStyledText(Object element) {
		StyledString str = new StyledString();

		// Any exception while building the label, such as a missing connection, appends the
		// LabelProvider2 display text after whatever was already appended.
		try {
			if (element instanceof ResourceItem) {
				str.append(((ResourceItem) element).getUILabel());
				str.append(format(" - %s", ((ResourceItem) element).connection
						.getName()), StyledString.DECORATIONS_STYLER);
			} else if (element instanceof SobjectSummary) {
				str.append(((SobjectSummary) element).getUILabel());
				// Summaries without a connection show only their label.
				if (((SobjectSummary) element).getConnection() != null)
					str.append(
							format(" - %s", ((SobjectSummary) element)
									.getConnection().getName()),
							StyledString.DECORATIONS_STYLER);
			} else if (element instanceof ExplorerMetadataBase) {
				// Only the last path segment is the main text, and the parent path and connection
				// go in the decoration. So "src/classes/Foo.cls" shows "Foo.cls - src/classes - "
				// followed by the connection name.
				File f = new File(((ExplorerMetadataBase) element).getFileName());
				str.append(f.getName());
				str.append(format(" - %s - %s", f.getParent(),
						((ExplorerMetadataBase) element).getConnection()
								.getName()), StyledString.DECORATIONS_STYLER);
			} else if (element instanceof SalesforceConnection) {
				str.append(((SalesforceConnection) element).getName());
			}
		} catch (Exception e) {
			str.append(LabelProvider2.instance.getDisplayText(element));
		}

		return str;
	}

	@Override
	public String getText(Object element) {
		return getStyledText(element).toString();
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ResourceItem) {
			// Types other than sobject and metadata get no icon, and other element classes,
			// including connections, also return null.
			switch (((ResourceItem) element).type) {
			case sobject:
				return UIResources.getImage("icons2/object_scala.png");

			case metadata:
				return UIResources.getImage("icons2/xml.png");

			default:
				return null;
			}
		} else if (element instanceof SobjectSummary) {
			return ImageProvider.getSobjectImage((SobjectSummary) element);
		} else if (element instanceof ExplorerMetadataBase) {
			return ImageProvider.getExplorerMetadataImage((ExplorerMetadataBase) element);
		} else {
			return null;
		}
	}

}

/*
 * Eclipse view part that shows record previews on request. Its constructor subscribes to
 * RecordPreview_Show events, and each event's RecordPreviewRequest is passed to the
 * RecordPreviewWidget while the part is visible. A static enabled flag, set on construction and
 * cleared on dispose, combines with the license check in isEnabled. Without the Professional+
 * license, the part shows only a message panel and creates no widget.
 */
package com.raldefen.realfire.ui.view.recordpreview;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.recordpreview.RecordPreviewWidget;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class RecordPreviewView extends ViewPart {

	/**
	 * Static, so it reflects the latest constructor or dispose call across all instances of this
	 * view.
	 */
	private static boolean		enabled	= false;

	public final static String	ID		= "com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView";

	private Subscriptions		subs	= new Subscriptions();

	private Composite			parent;

	private RecordPreviewWidget	widget;

	public RecordPreviewView() {
		subs.subscribe(EventType.RecordPreview_Show, e -> handleEvent(e));
		enabled = true;
		this.setTitleImage(UIResources.getImage("icons2/preview.png;icons2/preview_dark.png"));
	}

	private void handleEvent(Event2 e) {
		// Events are ignored while this part is not visible on the active page.
		if (!Utils.getActivePage2().isPartVisible(this)) return;

		widget.show((RecordPreviewRequest) e.getData());
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;

		if (!LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			new MessagePanel(new SubscribedComposite(parent), "Record Preview is availale in Professional+ editions");
			return;
		}

		widget = new RecordPreviewWidget(parent);

		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(),
			Utils.createAction("Test", () -> System.out.println("Copied!")));
	}

	@Override
	public void dispose() {
		enabled = false;
		super.dispose();
		// The widget is null when the license message was shown instead.
		if (widget != null) widget.dispose();
		// Unsubscribing stops further events from reaching handleEvent after disposal.
		subs.unsubscribe();
	}

	@Override
	public void setFocus() {
	}

	public static boolean isEnabled() {
		// Both the flag and the license check must hold; if either is false, the result is false.
		if (enabled && LicenseFeatures.INSTANCE.isProfessionalPlus()) return true;

		return false;
	}
}

/*
 * Modal message dialog showing a title icon chosen by type, a text pane with the message, a row of
 * caller-defined buttons and, when details exist, a toggle that swaps the pane between message and
 * details. Constructors turn an optional Throwable into the message plus stack-trace details.
 * createButtonsForButtonBar gives custom buttons the ids 500, 501, … in list order and records
 * them in buttonIds. buttonPressed maps an id back to its DialogButton and closes the dialog only
 * when that button's action returns true; getResult reports the last pressed id.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDialog2 extends BaseDialog2 {
    private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.common.widgets.RfeMessageDialog");

    private String title;
    private String message;
    private List<DialogButton> buttons;
    private List<Integer> buttonIds = new ArrayList<>();
    /**
     * Id of the last button pressed: 0 for the built-in Close, 500 and up for custom buttons, 999
     * for the details toggle.
     */
    private int result;
    private MessageType type;

    /**
     * Stack-trace text when the dialog was built from an error; when blank, no details button is
     * created.
     */
    private String details;
    private boolean showingDetails;

    private CodeEditor messagePane;
    private Button detailsButton;

    public MessageDialog2(Shell parentShell, MessageType type, String title, String message, Throwable error, List<DialogButton> buttons) {
        // A null error leaves details null, so no details toggle appears.
        this(parentShell, type, title, buildMessage(message, error),
                error == null ? null : Throwables.getStackTraceAsString(error), buttons);
    }

    private static String buildMessage(String message, Throwable error) {
        if(error == null) return message;

        // A BusinessException shows only its message, while other errors use toString, which
        // includes the class name.
        String errorMessage = error instanceof BusinessException ? error.getMessage() : error.toString();
        // A non-blank caller message wins; for example, a null message with an IOException falls
        // back to the exception's toString text.
        return Dtils.firstNotBlank(message, errorMessage);
    }


    public MessageDialog2(Shell parentShell, MessageType type, String title, String message) {
        // The cast selects the String-details constructor, because a bare null would match both
        // this one and the Throwable one.
        this(parentShell, type, title, message, (String)null, null);
    }

    public MessageDialog2(Shell parentShell, MessageType type, String title, String message, String details, List<DialogButton> buttons) {
        super(parentShell, "RfeMessageDialog", true);
        this.type = type;
        this.title = title;
        this.message = message;
        this.details = details;

        this.buttons = Utils.nonNullList(buttons);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(getTypeImage());
        setTitle(title);

        Composite area = (Composite) super.createDialogArea(parent);

        Composite pane = new Composite(area, SWT.NONE);
        pane.setLayout(new GridLayout(1, false));

        pane.setLayoutData(new GridData(GridData.FILL_BOTH));

        messagePane = new CodeEditor(pane, true, true, false);
        messagePane.setBackground(UIResources.getColorWidgetBg());
        // Error dialogs draw the message in the error color, and every other type keeps the pane's
        // default foreground.
        if(type == MessageType.error)
            messagePane.setForeground(UIResources.getColorErrorFg());
        messagePane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // The pane starts on the message; updateDetailsText swaps it to the details later.
        messagePane.setText(message);

        return area;
    }

    private Image getTypeImage() {
        switch (type) {
            case warning: return UIResources.getImage("wiz_warning.png");
            case error: return UIResources.getImage("wiz_error.png");
            case info: return UIResources.getImage("wiz_action.png");
            // Info and success use the same image.
            case success: return UIResources.getImage("wiz_action.png");
        }
        // Returns no image for any type not listed above.
        return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // create a Close button by default
        if (buttons == null || buttons.isEmpty()) {
            // Id 0 reaches buttonPressed's empty-list branch, which closes through okPressed.
            createButton(parent, 0, "Close", true);

        } else {

            // With three custom buttons, for example, the ids are 500, 501 and 502, kept apart
            // from Close's 0 and the details toggle's 999.
            int nextId = 500;
            for (DialogButton button : buttons) {
                createButton(parent, nextId, button.getLabel(), button.isDefaultButton());
                // Positions in buttonIds match positions in buttons, and buttonPressed relies on
                // this to find the pressed DialogButton.
                buttonIds.add(nextId);
                nextId++;
            }
        }

        // Create show details button
        if(Dtils.isNotBlank(details))
            detailsButton = createButton(parent, 999, "Show Details", false);
    }

    /**
     * Flips showingDetails and the button caption, then redraws the pane to match.
     */
    private void toggleDetails() {
        if(showingDetails) {
            showingDetails = false;
            detailsButton.setText("Show Details");
        } else {
            showingDetails = true;
            detailsButton.setText("Hide Details");
        }

        updateDetailsText();
    }

    private void updateDetailsText() {
        // Details are shown only while toggled on and non-blank; otherwise the pane shows the
        // original message.
        if(showingDetails && Dtils.isNotBlank(details)) {
            messagePane.setText(details);
        } else {
            messagePane.setText(message);
        }
    }

    @Override
    protected Point getRfeInitialSize() {
        // Starting size in pixels: 600 wide by 300 high.
        return new Point(600, 300);
    }


    @Override
    protected void buttonPressed(int buttonId) {

        // The id is stored before any branch, so getResult also reflects presses of the details
        // toggle.
        result = buttonId;

        // The toggle only swaps the pane content and leaves the dialog open.
        if(buttonId == 999) { // Show details button
            toggleDetails();
            return;
        }

        // No custom buttons, so just close
        if(buttons.isEmpty()) {
            // Only the built-in Close button exists in this case.
            super.okPressed();
            return;
        }


        // Turns the id back into a list position; for example, id 501 gives index 1.
        int buttonIndex = buttonIds.indexOf(buttonId);
        DialogButton customButton = this.buttons.get(buttonIndex);
        if(customButton != null && customButton.getAction() != null) {
            Boolean result = customButton.getAction().apply(customButton);
            // When the action returns false the dialog stays open, so the action can refuse to
            // close it.
            if(result) super.okPressed();
        }
    }

    public int getResult() {
        return this.result;
    }

}

/*
 * Reports that the internet cannot be reached and lets the user retry, open the network
 * preferences or quit. The static isInternetAvailable and canReach methods probe the production
 * login URL and the server URL. Each probe runs in a short-lived system job that the caller polls
 * against a deadline, and failure text is recorded in the shared static lastErrorMessage.
 * buildHelpText appends that message to fixed guidance, so the text shown reflects the latest
 * recorded failure. Try Again resets the proxy and REST client state and probes again, then either
 * closes the dialog or rewrites the message in place.
 */
package com.raldefen.realfire.internal.startup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.connection.LoginHandler;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class NetworkConnectionErrorDialog extends BaseDialog2 {

    private String title;
    private String detailMessage;
    /**
     * Static, so that probes run outside any dialog instance, such as the startup check, leave
     * their error for the next dialog to show. It is written from both the probe job and the
     * polling thread.
     */
    private static String lastErrorMessage;
    private CodeEditor messageText;

    public NetworkConnectionErrorDialog(Shell parentShell) {
        // With a null message, createDialogArea falls back to the generated help text.
        this(parentShell, "Network Connectivity Error", null);
    }
    
    public NetworkConnectionErrorDialog(Shell parentShell, String title, String message) {
        super(parentShell, "NetworkConnectionErrorDialog");
        this.title = title;
        this.detailMessage = message;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/web_wizban.png"));
        setTitle(this.title);
        Composite container = (Composite) super.createDialogArea(parent);
        Composite compRoot = new Composite(container, SWT.NONE);
        compRoot.setLayout(new GridLayout(1, false));
        compRoot.setLayoutData(new GridData(GridData.FILL_BOTH));

        // firstNotBlank keeps a message supplied by the caller. Otherwise the help text is built
        // now, embedding lastErrorMessage as it stands when the dialog opens.
        detailMessage = Dtils.firstNotBlank(detailMessage, "Error connecting to Internet. " + buildHelpText());
        messageText = new CodeEditor(compRoot, true, true, false);
        messageText.setBackground(UIResources.getColorWidgetBg());
        messageText.setForeground(UIResources.getColorErrorFg());
        // 4 is SWT.FILL for both alignments, so the editor fills the dialog area.
        messageText.setLayoutData(new GridData(4, 4, true, true, 1, 1));
        messageText.setText(detailMessage);
        
        return container;
    }

    private static String buildHelpText() {
        return "Realfire needs internet connection to interact with Salesforce and Realfire license server.\n\n"
                + "If you are using Realfire in your company network, this is usually due to Proxy requirements. You can try to do following things in the Network Config (button below).\n\n"
                + "1. If your company Network requires Proxy, configure proxy server settings (host, port, [and user name/passwrod if applicable]).\n"
                + "2. If error shown below is related to certificate verification, it means your company network is intercepting the SSL Certs and injecting custom Certs to decrypt https traffic. "
                + "Check the 'Ignore Certificate Errors' checkbox, which will supress Cert validation errors.\n"
                + "3. If your company requires all remote domains to be whitelisted, give them [*.salesforce.com, *.vendor.example].\n\n"
                + "If issue persists, please reach out to us (support@vendor.example) and will do our best to get you going.\n\n"
                + "Error: " + lastErrorMessage;
    }

	// Overriding this method allows you to set the
	// labels of the buttons
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Try Again uses OK_ID, so it is routed to okPressed and re-runs the connectivity check
        // instead of closing directly.
        createButton(parent, IDialogConstants.OK_ID, "Try Again", true);
        createButton(parent, 999, "Network Config", false);
        createButton(parent, 998, "Exit App", false);
    }

	@Override protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}
    
    @Override
    protected void buttonPressed(int buttonId) {
        // In debug mode, Exit App only closes the dialog through the superclass okPressed,
        // skipping the connectivity check; otherwise the JVM is terminated with status -1.
        if(buttonId == 998) {
            if(DebugSettings.INSTANCE.isDebugEnabled()) {
                super.okPressed();
                return;
            }
            System.exit(-1);
        }
        
        if(buttonId == 999) {
            Preferences.openNetworkPreferencesPage();
            // okPressed is scheduled as a separate system job after the preferences page is
            // opened, so the connection is re-checked using any settings the user changed.
            Utils.createSystemJob("", true, e -> { okPressed(); });
            return;
        }
        
        if(buttonId == 997) {
            Utils.restartWorkbench();
            return;
        }
        
        super.buttonPressed(buttonId);
    }

    @Override
    protected void okPressed() {
        // -1 requests indeterminate progress. The proxy settings and the REST client are reset
        // first, so the probe picks up any changed network configuration.
        Utils.runWithProgress("Checking Internet Connection...", -1, e -> { 
            ProxyProvider.reinit();
            RestClient.reset();
            
            boolean connected = isInternetAvailable();
            if(!connected) {
                // Widget updates are posted through runInUiThread rather than made directly in
                // this callback. On failure the dialog stays open, and its help text is rebuilt
                // with the newest error.
                Utils.runInUiThread(() -> {
                    setErrorMessage("Still not able to connect to Internet");
                    detailMessage = "Still not able to connect to Internet. " + buildHelpText();
                    messageText.setText(detailMessage);
                });
            } else {
                // Success closes the dialog through the superclass okPressed, bypassing this
                // override so the check does not run again.
                Utils.runInUiThread(() -> { super.okPressed(); });
            }
        });
        
    }

    public static boolean isInternetAvailable() {
        // Both endpoints must respond. The server URL is not probed if the login URL fails, so
        // lastErrorMessage then describes the login URL.
        if(canReach(LoginHandler.getLoginUrl(OrgType.production)) && canReach(UrlConstants.INSTANCE.getServerUrl())) {
            return true;
        }
        
        return false;
    }
    
    public static boolean canReach(String url) {
        try {
            // Stays true while the fetch is pending; the job's finally block clears it whether the
            // request succeeded or threw.
            AtomicBoolean fetchCompleted = new AtomicBoolean(true);
            AtomicBoolean success = new AtomicBoolean(false);
            Job job = Utils.createSystemJob("Connection detection", true, e ->
            {
                try {
                    // The overall time limit for this request is enforced by the polling loop
                    // below, not by the job.
                    RestClient client = new RestClient(null, null, 500, 2000);
                    client.setApplyTimeouts(false);
                    client.getText(url);
                    success.set(true);
                } catch (Exception e1) {
                    Utils.logError(e1);
                    lastErrorMessage = e1.getMessage();
                } finally {
                    fetchCompleted.set(false);
                }
            });
            
            long startTime = System.currentTimeMillis();
            try {
                // Polls about every 10 ms and gives up once more than 5000 ms have passed. One
                // probe therefore costs at most about five seconds, and the two sequential probes
                // in isInternetAvailable about ten.
                while(fetchCompleted.get()) {
                    Thread.yield();
                    if(System.currentTimeMillis() - startTime > 5000L) {
                        lastErrorMessage = "Timed out connecting to " + url;
                        return false;
                    }
                    Dtils.sleepMs(10);
                }
                return success.get();
            } finally {
                // Requests cancellation of the job on every exit path, including the timeout.
                job.cancel();
            }
            
        } catch (Exception e) {
            Utils.logError(e);
            return false;
        }
    }
}

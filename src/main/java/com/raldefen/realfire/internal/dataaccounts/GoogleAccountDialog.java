/*
 * Edits a Google data account through a name field and a read-only group showing the name and
 * email of the authorized Google user. Opening the dialog fills the fields from the account and
 * looks up any stored authorization. The Authorize and Re-authorize buttons run the browser OAuth
 * flow through GoogleAuthService while a progress dialog polls for completion. A successful
 * authorization writes the user's email and name into the account. OK is accepted only when a name
 * is entered and the account has a username, and then marks the account as Google.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.OauthUser;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataAccountType;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.ui.Utils;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAccountDialog extends BaseDialog2 {

    private static final Logger log = LoggerFactory.getLogger(GoogleAccountDialog.class);

    private GoogleAuthService authService = GoogleAuthService.instance;

    private Text nameText;
    private DataAccount account;
    private CLabel nameLabel;
    private CLabel emailLabel;
    private OauthUser userInfo;
    private Group authGroup;

    public GoogleAccountDialog(Shell parentShell, DataAccount account) {
        super(parentShell, GoogleAccountDialog.class.getSimpleName(), true);

        // With null, as when adding, a fresh DataAccount is used. Otherwise the caller's object is
        // edited in place and returned by getAccount.
        this.account = Dtils.firstNotNull(account, new DataAccount());

    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 300);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Specify Google Account details. You can use authorize and reauthorize to confirm the Data Account validity");
        setTitle("Google Account");

        Composite container = (Composite) super.createDialogArea(parent);

        Composite form = new Composite(container, SWT.NONE);
        form.setLayout(new GridLayout(2, false));
        form.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Name
        new HelpLabel(form, "Name", "Any descriptive name for this Data Account");
        this.nameText = new Text(form, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Two empty labels fill one row of the two-column grid as spacing before the group, which
        // spans both columns.
        new Label(form, SWT.NONE);
        new Label(form, SWT.NONE);

        this.authGroup = new Group(form, SWT.NONE);
        authGroup.setText("Authorized User");
        authGroup.setLayout(new GridLayout(2, false));
        authGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        new Label(authGroup, SWT.NONE).setText("Name");
        nameLabel = new CLabel(authGroup, SWT.NONE);
        nameLabel.setText("");

        new Label(authGroup, SWT.NONE).setText("Email");
        emailLabel = new CLabel(authGroup, SWT.NONE);
        emailLabel.setText("");

        populateFields();
        
        return container;
    }

    private void populateFields() {
        nameText.setText(Dtils.emptyIfNull(account.getName()));

        refreshUserInfo();
    }

    private void refreshUserInfo() {
        try {
            // Reads the user stored for this account id. When one is found and the name field is
            // blank, the email becomes the default name. authGroup.layout() resizes the labels to
            // their new text. Any failure is only logged, so the dialog still opens without user
            // details.
            userInfo = authService.getUserInfo(account.getId());

            if (userInfo != null) {
                emailLabel.setText(Dtils.emptyIfNull(userInfo.getEmail()));
                nameLabel.setText(Dtils.emptyIfNull(userInfo.getName()));

                if (Dtils.isBlank(nameText.getText())) {
                    nameText.setText(userInfo.getEmail());
                }
            } else {
                emailLabel.setText("");
                nameLabel.setText("");
            }
            authGroup.layout();
        } catch (Exception e) {
            log.warn("Error while getting user info which we will ignore for now " + e.getMessage());
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

        // 999 and 998 are this dialog's own ids for Authorize and Re-authorize. buttonPressed
        // routes them to authorize and sends every other id, including OK and Cancel, to the
        // default handling.
        createButton(parent, 999, "Authorize", false);
        createButton(parent, 998, "Re-authorize", false);

        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == 999) {
            authorize(false);
        } else if (buttonId == 998) {
            authorize(true);
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private boolean authorize(boolean reauthorize) {

        // If already authorized, show message
        if(!reauthorize) {
            OauthUser oauthUser = null;
            try {
                oauthUser = authService.getUserInfo(account.getId());
                if(oauthUser != null) {
                    Utils.showInfo("Authorized Successfully", "Google Account [" + oauthUser.getEmail() +"] is authorized successfully!");
                    return true;
                }
            }catch(Exception e) {
                e.printStackTrace();
                authService.clearCredentials(account.getId());
            }
            
        } else {
            authService.clearCredentials(account.getId());
        }
        
        // Atomic holders let the background job and the polling loop share the completion flag,
        // the result and the receiver across threads.
        AtomicBoolean oauthCompleted = new AtomicBoolean();
        AtomicReference<Object> authCodeResponse = new AtomicReference<Object>();
        AtomicReference<LocalServerReceiver> localServerReceiver = new  AtomicReference<LocalServerReceiver>();
        
        Utils.runWithProgress("Authorizing Google Account (Please navigate to browser and grant access)...", IProgressMonitor.UNKNOWN, m -> {
            // The job starts a LocalServerReceiver and blocks in oauthInit until the user finishes
            // in the browser; only then is oauthCompleted set.
            Job authInitJob = Utils.createJob("Google Account Authorizer", m1 -> {
                localServerReceiver.set(new LocalServerReceiver());
                Object authCode = authService.oauthInit(account.getId(), localServerReceiver.get());
                authCodeResponse.set(authCode);
                oauthCompleted.set(true);
            });
            
            long authStartTime = System.currentTimeMillis();
            // Polls every 3000 ms until the job completes, the user cancels the progress dialog,
            // or 300000 ms pass. On cancel or timeout the receiver is stopped, releasing its local
            // listener, and the job is cancelled; errors from stop are ignored. The subtask shows
            // whole seconds, so 12500 ms elapsed reads "12 secs".
            while(true) {
                if(oauthCompleted.get()) {
                    break;
                }
                // If user cancels
                if(m.isCanceled()) {
                    authInitJob.cancel();
                    try {
                        localServerReceiver.get().stop();
                    } catch (IOException e) {
                    }
                    break;
                }
                // Check expiry
                long elapsed = System.currentTimeMillis() - authStartTime;
                if(elapsed > 300000) { // 5 minutes
                    try {
                        localServerReceiver.get().stop();
                    } catch (IOException e) {
                    }
                    authInitJob.cancel();
                    break;
                }
                // Sleep a bit
                m.subTask("Still waiting for User to authorize the request (" + (elapsed /  1000) + " secs)...");
                Dtils.sleepMs(3000);
            }
        });
        
        
        // Handle the result
        try {
            // Success is judged by whether user info is now stored, not by how the loop ended. On
            // success the account gets the email as username and the name in its details, and the
            // labels are refreshed. If no user is stored, BusinessException sends control to the
            // catch, which reports a timeout or cancellation and returns false.
            userInfo = this.authService.getUserInfo(account.getId());
            if(userInfo != null) {
                Utils.showInfo("Authorized Successfully", "Google Account [" + userInfo.getEmail() +"] is authorized successfully!");
                account.setDetails("Name: " + Dtils.emptyIfNull(userInfo.getName()));
                account.setUsername(userInfo.getEmail());
                refreshUserInfo();
                
            } else {
                throw new BusinessException("Could not successfully authorize!");
            }
        } catch(Exception e) {
            e.printStackTrace();
            Utils.showError("Authorization Error", "Either authorization is timed out or user cancelled the Authorization request.");
            return false;
        }
        return true;
    }

    @Override
    protected void okPressed() {

        // Username is set only by a successful authorize or is already present on an edited
        // account, so an unauthorized new account cannot be saved. The name is copied into the
        // account only after both checks pass.
        if (Dtils.isBlank(nameText.getText())) {
            setErrorMessage("Please enter Google Account Name");
            nameText.setFocus();
            return;
        }
        if(Dtils.isBlank(account.getUsername())) {
            setErrorMessage("Google Account is not authorized. Please clieck Authorize button to authorize the account");
            return;
        }

        account.setName(nameText.getText());
        account.setType(DataAccountType.google);
        
        super.okPressed();
    }

    public DataAccount getAccount() {
        return account;
    }

}

/*
 * Shared singleton over GauthService that keeps Google credentials in the workspace's gauth
 * directory and uses the REST client's HTTP transport. Token refresh runs under a progress dialog,
 * and credentialsFor resolves the credentials of a data account from its name and id.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.restclient.ResponseTransformer;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;

public class GoogleAuthService extends GauthService {

    public static GoogleAuthService instance = new GoogleAuthService();

    /**
     * Private constructor for Singleton
     */
    private GoogleAuthService() {
        super(new File(WorkspaceManager.instance.getGauthDir()), ResponseTransformer.INSTANCE.httpTransport);
    }

    @Override
    public void refreshAccessToken(String accountId) {
        // The refresh runs inside the progress runnable, so a SystemException is caught there,
        // held here, and rethrown to the caller once the dialog finishes.
        AtomicReference<SystemException> ex = new AtomicReference<>();
        Utils.runWithProgress("Refreshing Google Account Access Token...", IProgressMonitor.UNKNOWN, m -> {
            try {
                super.refreshAccessToken(accountId);
            }catch(SystemException se) {
                ex.set(se);
            }
        });
        if(ex.get() != null) {
            throw ex.get();
        }
    }

    public GoogleCreds credentialsFor(DataAccount da) {
        return getCredentials(da.getName(), da.getId());
    }

}

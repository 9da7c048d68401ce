package com.raldefen.realfire.internal.dataload;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a dataload run starts: where its files go, whether it asks before changing Salesforce, what
 * it shows and whom it tells when it ends.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RunOptions {
    private boolean confirmChanges = true;
    private boolean openOnFinish;
    private boolean runInBackground;
    private boolean showProgress = true;
    private boolean notifyOnFinish = true;
    private boolean dml;
    private boolean debug;
    private boolean dryRun;
    private String folder;
    private String runDirectory = WorkspaceManager.instance.getDataloadsDir();
    private Consumer<DataloadRun> onFinish;

    /**
     * A run that doesn't confirm its changes first.
     */
    public boolean isSilent() {
        return !confirmChanges;
    }

    public Consumer<DataloadRun> getCallback() {
        return onFinish;
    }

    public boolean isWithNotifications() {
        return notifyOnFinish;
    }

    /**
     * A dry run is prepared but not launched.
     */
    public boolean shouldLaunch() {
        return !dryRun;
    }
}

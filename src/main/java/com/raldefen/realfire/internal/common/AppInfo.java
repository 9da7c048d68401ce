/*
 * Holds static application information: version strings taken from the plugin version, a
 * user-agent string, and one background update task. startUpdateCheck creates and schedules the
 * task the first time it is called. wakeUpScheduler does nothing until that has happened.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.update.SemanticVersion;

public class AppInfo {

    private static String BUILD_DATE = "2021-09-01";

    public static String VERSION = "232.0";

    public static final String EDITION_LABEL = null;
    public static final SemanticVersion VERSION_INFO = new SemanticVersion(Utils.getPluginVersion());
    public static final String VERSION_STRING = VERSION_INFO.toString();
    public static final String USER_AGENT = "Realfire/" + VERSION_STRING;
    /**
     * EDITION_LABEL is null, so the suffix is empty and FULL_NAME equals VERSION_STRING.
     */
    public static final String FULL_NAME = VERSION_INFO.toString() + (Dtils.isBlank(EDITION_LABEL) ? "" : " (" + EDITION_LABEL + ")");
    private static UpdateTask updateTask;

    public static boolean isEvaluationExpired() {
        // Returns true only when the day count for BUILD_DATE is above 365; a count of exactly 365
        // returns false.
        long days = Utils.daysFromNow(TypeUtils.toDateTime(BUILD_DATE));
        if (days > 365) {
            return true;
        }
        return false;
    }

    public static void startUpdateCheck() {
        // Later calls do nothing, so repeated calls schedule only one task.
        if (updateTask == null) {
            updateTask = new UpdateTask();
            updateTask.schedule();
        }
    }

    public static void wakeUpScheduler() {
        // Before startUpdateCheck has run, updateTask is null and this call does nothing.
        if (updateTask != null)
            Dtils.runQuietly(() -> updateTask.wakeUp());
    }

}

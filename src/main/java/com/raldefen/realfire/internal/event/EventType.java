/*
 * Names every kind of event routed through EventService, grouped by the area it concerns. Handlers
 * are keyed by these constants, so adding one needs no other registration. Publishers and
 * subscribers must agree on the constant, since publish finds handlers only through the event's
 * type.
 */
package com.raldefen.realfire.internal.event;

public enum EventType {

    Connection_Added,
    Connection_Disconnected,
    Connection_Connected,
    Connection_StatsUpdated,
    Connection_Removed,
    Connection_Updated,
    Connection_Renamed,
    Connections_Updated,

    Dataload_Added,
    Dataload_Deleted,
    Dataload_Updated,
    Dataloads_Updated,

    DataloadRun_Added,
    DataloadRun_Completed,
    DataloadRun_Deleted,
    DataloadRun_Updated,

    DebugLog_OpenExecuteApexLog,
    DebugLog_SaveExecuteApexLog,
    DebugLogsLocal_Updated,

    Dml_Added,
    Dml_Removed,
    Dml_Updated,

    EditorFiles_Updated,
    Entity_Refreshed,
    Entity_Updated,
    ExecutionHistory_Updated,
    Favorites_Refreshed,
    Explorer_EntityUpdate,
    Explorer_Expand,
    Explorer_Selection,

    FieldAnalysisRun_Updated,
    FieldAnalysisRun_UpdatedFinal,
    FieldGroup_Added,
    FieldGroup_Removed,
    FieldGroup_Updated,

    /**
     * Not an event kind: its name() is the map key under which data is stored by publish(type,
     * data) and publishAsync, and read by Event2.getData.
     */
    Key_Data,
    Listviews_Refreshed,

    MetadataList_Refreshed,
    Deployment_Added,
    Deployment_Removed,
    Deployment_Updated,
    DeploymentRun_Added,
    DeploymentRuns_Removed,
    DeploymentRun_Updated,
    MetadataFile_Refreshed,
    MetadataFiles_Refreshed,

    RecentFiles_Updated,
    RecentObjects_Updated,
    RecordPreview_Show,

    ScheduledJob_Added,
    ScheduledJob_Deleted,
    ScheduledJob_Updated,

    ScheduledRun_Added,
    ScheduledRun_Updated,
    ScheduledRuns_Deleted,

    Scripts_Updated,
    Sobject_Refreshed,
    SobjectList_Refreshed,
    Stats_Updated,

    TestDataProfile_Added,
    TestDataProfile_Deleted,
    TestDataProfile_Updated,

    Users_Refreshed,

    Toolbar_ErrorMessage,
    Toolbar_InfoMessage,

    DebugLogs_ServerLogsUpdated,
    Vars_Refreshed,
    AsyncSoql_Refreshed,

    ValueViewer_Value,

    OpenResource_IndexingStarted,
    OpenResource_IndexingFinished
    ;

}

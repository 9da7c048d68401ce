/*
 * Runs SOQL queries for an object's triggers, workflow rules, validation rules and page layouts,
 * and for the org's tabs, over one connection. Each public getter caches its list under a key
 * built from the object name plus the metadata type. Later calls reuse the cached list unless
 * refresh is true. Custom object names are first turned into an object id through getObjectId.
 * Values placed into the query text go through escapeSoql.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.realfire.internal.connection.model.query.WorkflowRuleRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataQueries {

    private SalesforceConnection connection;
    /**
     * Keys look like "Account.ApexTrigger" or "TabDefinition", so each object and type pair is
     * cached separately.
     */
    private Map<String, Object> cache = new StringMap();

    public MetadataQueries(SalesforceConnection connection) {
        this.connection = connection;
    }

    // Escapes a value placed inside a quoted SOQL string literal
    private static String escapeSoql(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a\b'c becomes a\\b\'c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // APEX TRIGGER
    public List<ApexTriggerRecord> getApexTriggers(String sobjectName, boolean refresh, IProgressMonitor monitor) {
        String key = sobjectName + ".ApexTrigger";
        // refresh forces a new query even when a cached list exists, and the result replaces the
        // old entry.
        if (!cache.containsKey(key) || refresh) {
            cache.put(key, queryApexTriggers(sobjectName, monitor));
        }

        return (List<ApexTriggerRecord>) cache.get(key);
    }

    private List<ApexTriggerRecord> queryApexTriggers(String sobjectName, IProgressMonitor monitor) {
        String soql = "select UsageAfterDelete, UsageAfterInsert, UsageAfterUndelete, UsageAfterUpdate, "
                + "ApiVersion, UsageBeforeDelete, UsageBeforeInsert, UsageBeforeUpdate, "
                + "CreatedById, CreatedBy.Name, CreatedDate, TableEnumOrId, "
                + "IsValid, UsageIsBulk, LastModifiedById, LastModifiedBy.Name, LastModifiedDate, "
                + "Name, NamespacePrefix, LengthWithoutComments, Status, SystemModstamp, Id from ApexTrigger "
                + "where TableEnumOrId = '" + escapeSoql(sobjectName) + "' order by Name";

        SoqlQueryState queryState = connection.queryAllRows(soql, monitor);
        // The cast requires that queryAllRows returns ApexTriggerRecord instances for this query;
        // any other record type raises ClassCastException.
        return queryState.getRecords().stream().map(x -> (ApexTriggerRecord) x).collect(Collectors.toList());
    }

    // WORKFLOW RULE
    public List<WorkflowRuleRecord> getWorkflowRules(String sobjectName, boolean refresh, IProgressMonitor monitor) {
        String key = sobjectName + ".WorkflowRule";
        if (!cache.containsKey(key) || refresh) {
            cache.put(key, queryWorkflowRules(sobjectName, monitor));
        }

        return (List<WorkflowRuleRecord>) cache.get(key);
    }

    private List<WorkflowRuleRecord> queryWorkflowRules(String sobjectName, IProgressMonitor monitor) {
        String soql = "select TableEnumOrId, Name, NamespacePrefix, Id, "
                + "CreatedById, CreatedBy.Name, CreatedDate, "
                + "LastModifiedById, LastModifiedBy.Name, LastModifiedDate "
                + "from WorkflowRule where TableEnumOrId = '" + escapeSoql(sobjectName) + "' order by Name";

        SoqlQueryState queryState = connection.queryAllRows(soql, monitor);
        // Each rule needs its own metadata query, so the rules are processed in parallel.
        // Collectors.toList still keeps the original order by Name.
        return queryState.getRecords().parallelStream().map(x -> attachWorkflowActiveState(connection, x, monitor))
                .collect(Collectors.toList());
    }

    /**
     * Reads the Metadata JSON for one rule and copies its "active" value onto the record. If the
     * query returns no row, the record is returned unchanged.
     */
    private WorkflowRuleRecord attachWorkflowActiveState(SalesforceConnection conn, SfdcRecord wf, IProgressMonitor monitor) {
        SoqlQueryState queryState = conn.runSoql(
                "select metadata from WorkflowRule where id = '" + escapeSoql(wf.getId()) + "'", monitor);
        if (!queryState.getRecords().isEmpty()) {
            String json = queryState.getRecords().get(0).getString("metadata");
            Map<String, Object> metadata = JsonMapper.INSTANCE.toObject(json);
            wf.updateField("active", metadata.get("active"));
        }

        return (WorkflowRuleRecord) wf;
    }

    // VALIDATION RULE
    public List<ValidationRuleRecord> getValidationRules(String sobjectName, boolean refresh, IProgressMonitor monitor) {
        String key = sobjectName + ".ValidationRule";
        if (!cache.containsKey(key) || refresh) {
            cache.put(key, queryValidationRules(sobjectName, monitor));
        }

        return (List<ValidationRuleRecord>) cache.get(key);
    }

    private List<ValidationRuleRecord> queryValidationRules(String sobjectName, IProgressMonitor monitor) {
        // Names containing "__" are resolved to an object id for the EntityDefinitionId filter below.
        String id = sobjectName.indexOf("__") >= 0 ? getObjectId(sobjectName, monitor) : sobjectName;
        String soql = "select Active, CreatedById, CreatedBy.Name, CreatedDate, Description, EntityDefinitionId, "
                + "ErrorDisplayField, ErrorMessage, LastModifiedById, LastModifiedBy.Name, LastModifiedDate, "
                + "ManageableState, NamespacePrefix, ValidationName, Id from ValidationRule "
                + "where EntityDefinitionId = '" + escapeSoql(id) + "' order by ValidationName";

        SoqlQueryState queryState = connection.queryAllRows(soql, monitor);
        return queryState.getRecords().stream().map(x -> (ValidationRuleRecord) x).collect(Collectors.toList());
    }

    // PAGE LAYOUT
    public List<PageLayoutRecord> getPageLayouts(String sobjectName, boolean refresh, IProgressMonitor monitor) {
        String key = sobjectName + ".Layout";
        if (!cache.containsKey(key) || refresh) {
            cache.put(key, queryPageLayouts(sobjectName, monitor));
        }

        return (List<PageLayoutRecord>) cache.get(key);
    }

    private List<PageLayoutRecord> queryPageLayouts(String sobjectName, IProgressMonitor monitor) {
        String id = sobjectName;
        if (sobjectName.indexOf("__") >= 0) {
            id = getObjectId(sobjectName, monitor);
        }

        // A custom object whose id cannot be resolved stops here with a BusinessException instead
        // of running a query with a blank filter.
        if (Dtils.isBlank(id)) {
            throw new BusinessException("Could not query page layouts for Sobject [" + sobjectName + "]");
        }

        String soql = "select CreatedById, CreatedBy.Name, CreatedDate, "
                + "EntityDefinitionId, TableEnumOrId, LastModifiedById, LastModifiedBy.Name, LastModifiedDate, "
                + "LayoutType, ManageableState, NamespacePrefix, Id, Name, ShowSubmitAndAttachButton "
                + "from Layout where TableEnumOrId = '" + escapeSoql(id) + "' order by Name";

        SoqlQueryState queryState = connection.queryAllRows(soql, monitor);
        return queryState.getRecords().stream().map(x -> (PageLayoutRecord) x).collect(Collectors.toList());
    }

    /**
     * Tries the cached object details first and only queries EntityDefinition.DurableId when that
     * id is blank. If neither source has a value, the blank or null id is returned.
     */
    public String getObjectId(String sobjectName, IProgressMonitor monitor) {
        String id = connection.getObjectDetailsCached(sobjectName, monitor).getId();
        if (Dtils.isBlank(id)) {
            String soql = "select DurableId from entitydefinition where QualifiedApiName = '"
                    + escapeSoql(sobjectName) + "'";
            SoqlQueryState state = connection.queryAllRows(soql, monitor);
            if (!state.getRecords().isEmpty()) {
                id = state.getRecords().get(0).getString("durableid");
            }
        }
        return id;
    }

    // TAB
    public List<TabRecord> getTabs(boolean refresh, IProgressMonitor monitor) {
        String key = "TabDefinition";
        if (!cache.containsKey(key) || refresh) {
            cache.put(key, queryTabs(monitor));
        }

        return (List<TabRecord>) cache.get(key);
    }

    /**
     * The raw record list is returned, and getTabs treats it as a list of TabRecord.
     */
    private List queryTabs(IProgressMonitor monitor) {
        String soql = "select IsAvailableInAloha, IsAvailableInLightning, IsCustom, Label, Name, SobjectName, "
                + "DurableId, Id, Url from TabDefinition order by Label";

        SoqlQueryState queryState = connection.queryAllRows(soql, monitor);
        return queryState.getRecords();
    }


}

/*
 * Builds flat lists of access rows, one per profile or permission set and resource, for a given
 * set of prosets across several resource types. getAccessForTypes runs one ParallelExecutor task
 * per resource type, each calling getAccess, and collects the results in a shared synchronized
 * list that is sorted once every task has finished. getAccess picks a loader by type. The object,
 * field and setup-entity loaders query the permission tables by permset id and pass the records
 * through queryAccess, which matches each record to its proset by ParentId. The system-permission
 * and tab loaders use the compare-prosets fetchers instead and do their own matching.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.manageprosets.model.ProsetAccess;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ProsetAccessLoader {

    /**
     * Single shared instance. The private constructor below blocks other instances, and the class
     * keeps no fields, so concurrent calls share no state.
     */
    public static ProsetAccessLoader instance = new ProsetAccessLoader();

    private ProsetAccessLoader() {}

    public List<ProsetAccess> getAccessForTypes(
            SalesforceConnection connection, List<Proset> prosets,
            List<ProsetResourceType> resourceTypes, IProgressMonitor monitor) {
        // Tasks append from several threads at once, so the list must be synchronized.
        List<ProsetAccess> result = Collections.synchronizedList(new ArrayList<>());
        ParallelExecutor executor = new ParallelExecutor("Fetch Access", resourceTypes.size());
        resourceTypes.forEach(type -> {
            executor.submit(() -> {
                List<ProsetAccess> access = getAccess(connection, prosets, type, monitor);
                result.addAll(access);
                return null;
            });
        });
        // Blocks until all submitted tasks finish, so the sort below sees every row.
        executor.await();
        // Sort key is resource type plus resource name, so "Field-Name" sorts before "Tab-Home"
        // and rows of one type are grouped together.
        result.sort(TypeUtils.compare(a -> a.resourceType + "-" + a.resourceName));
        return result;
    }
    public List<ProsetAccess> getAccess(
            SalesforceConnection connection, List<Proset> prosets,
            ProsetResourceType resourceType, IProgressMonitor monitor) {
        // Every type with a setup entity goes through SetupEntityAccess except TabSet. TabSet is
        // excluded here so it falls through to the tab-security path.
        if (Objects.nonNull(resourceType.getSetupEntity())
                && resourceType != ProsetResourceType.TabSet) {
            return getSetupEntityAccess(
                    connection, prosets, resourceType.getSetupEntity(), monitor);
        }
        if (resourceType == ProsetResourceType.Object) return getObjectAccess(connection, prosets, monitor);
        if (resourceType == ProsetResourceType.Field) return getFieldAccess(connection, prosets, monitor);
        if (resourceType == ProsetResourceType.SystemPerm) return getSystemPermAccess(connection, prosets, monitor);
        if (resourceType == ProsetResourceType.TabSet) return getTabAccess(connection, prosets, monitor);

        // Reached by any type that has no setup entity and is not one of the four handled above.
        throw new BusinessException("Getting access for type " + resourceType + " is not supported!");
    }

    private List<ProsetAccess> getSystemPermAccess(SalesforceConnection connection,
            List<Proset> prosets, IProgressMonitor monitor) {
        PermissionsAccessInfo accessInfo = connection.getCompareProSets().fetchPermissionsSecurity(prosets, monitor);
        // Keyed by proset id, not permset id, because that is the id these assignments carry in
        // getProsetId.
        Map<String, Proset> prosetMap = Dtils.toMap(prosets, p->p.getId());
        return accessInfo.getAssignments().stream().map(a -> {
            ProsetAccess ret = new ProsetAccess();
            Proset proset = prosetMap.get(a.getProsetId());
            // Assignments for prosets outside the given list become null and are removed by the
            // filter below.
            if (Objects.nonNull(proset)) {
                ret.name = proset.getName();
                ret.type = proset.getType().getLabel();
                ret.resourceType = "System Permission";
                ret.resourceName = a.getField();
                ret.access = "Assigned";
                return ret;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<ProsetAccess> getTabAccess(SalesforceConnection connection, List<Proset> prosets,
            IProgressMonitor monitor) {
        TabSecurityInfo securityInfo = connection.getCompareProSets().fetchTabSecurity(prosets, monitor);
        // Unlike system permissions, tab assignments are matched by permset id.
        Map<String, Proset> prosetMap = Dtils.toMap(prosets, p->p.getPermsetId());
        return securityInfo.getAssignments().stream().map(a -> {
            ProsetAccess ret = new ProsetAccess();
            Proset proset = prosetMap.get(a.getProsetId());
            if (Objects.nonNull(proset)) {
                ret.name = proset.getName();
                ret.type = proset.getType().getLabel();
                ret.resourceType = "Tab";
                // Strips the "standard-" prefix, so "standard-Account" is shown as "Account".
                ret.resourceName = Dtils.stripPrefix(a.getTabName(), "standard-");
                ret.access = a.isDefaultOn() ? "Default On" : "Default Off";
                return ret;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<ProsetAccess> getFieldAccess(SalesforceConnection connection,
            List<Proset> prosets, IProgressMonitor monitor) {
        Map<String, Proset> prosetMap = Dtils.toMap(prosets, p->p.getPermsetId());
        // Loads field permissions for the permset ids of every given proset in a single query.
        String query = "select PermissionsEdit, Field, Id, ParentId, "
                + "PermissionsRead, SobjectType from FieldPermissions where ParentId in "
                + Dtils.joinAsInClause(Dtils.mapValues(prosets, p->p.getPermsetId()));

        return queryAccess(connection, query, prosetMap, record -> {
            ProsetAccess access = new ProsetAccess();
            access.accesId = record.getId();
            access.resourceType = "Field";
            // Keeps only the part after the first dot: "Account.Name" becomes "Name", and the
            // object goes into parent.
            access.resourceName = StringUtils.substringAfter(record.getString("Field"), ".");
            access.parent = record.getString("SobjectType");
            // Edit takes precedence over Read. A row with neither is kept with an empty access
            // string.
            access.access = record.getBoolean("PermissionsEdit") ? "Edit" : 
                record.getBoolean("PermissionsRead") ? "Read" : "";
            return access;
        }, monitor);
    }
    
    private List<ProsetAccess> getSetupEntityAccess(SalesforceConnection connection,
            List<Proset> prosets, SetupEntityType entityType, IProgressMonitor monitor) {

        Map<String, Proset> prosetMap = Dtils.toMap(prosets, p->p.getPermsetId());
        // The setup entity type's enum name is placed, quoted, into the filter, so the query
        // returns only rows of that one entity type.
        String query = "select ParentId, SetupEntityId, Id from SetupEntityAccess where "
                + "SetupEntityType = '" + entityType.name()
                + "' and ParentId in " + Utils.joinSqlList(Dtils.mapValues(prosets, p-> p.getPermsetId()));

        return queryAccess(connection, query, prosetMap, record -> {
            // Looks up the entity for each record one at a time. Records whose entity is not found
            // return null, and queryAccess drops them.
            SetupEntity entity = connection.getCompareProSets().getSetupEntitySecurity()
                    .getById(entityType, record.getString("SetupEntityId"), monitor);
            if (Objects.isNull(entity)) {
                return null;
            }
            ProsetAccess access = new ProsetAccess();
            access.accesId = record.getId();
            // Uses the enum constant name as the resource type, unlike the fixed labels used by
            // the other loaders.
            access.resourceType = entityType.name();
            access.resourceName = entity.getFullName();
            access.access = "Assigned";
            return access;
        }, monitor);
    }

    private List<ProsetAccess> getObjectAccess(SalesforceConnection connection,
            List<Proset> prosets, IProgressMonitor monitor) {
        Map<String, Proset> prosetMap = Dtils.toMap(prosets, p->p.getPermsetId());
        String query = "select Id, ParentId, PermissionsCreate, PermissionsDelete, PermissionsEdit, "
                + "PermissionsModifyAllRecords, PermissionsRead, PermissionsViewAllRecords, SobjectType"
                + " from ObjectPermissions"
                + " where ParentId in " + Dtils.joinAsInClause(Dtils.mapValues(prosets, p->p.getPermsetId()));

        return queryAccess(connection, query, prosetMap, record -> {
            // Object rows are built by ProsetAccessMapper, which ViewAccessDialog also uses, so
            // both screens format object access the same way.
            return ProsetAccessMapper.toProsetAccess(record);
        }, monitor);
    }

    /**
     * Runs the query and keeps only records whose ParentId belongs to one of the given prosets.
     */
    private List<ProsetAccess> queryAccess(SalesforceConnection connection, String query,
            Map<String, Proset> prosetMap,
            Function<SfdcRecord, ProsetAccess> accessFunction, IProgressMonitor monitor) {

        // Name and type are filled in here from the matched proset, after the mapper runs, so
        // mappers only need to read the record itself.
        return connection.queryAllRows(query, monitor).getRecords().stream().map(record -> {
            String parentId = record.getString("ParentId");
            Proset proset = prosetMap.get(parentId);
            // Records whose parent is not one of the given prosets are skipped before the mapper
            // is called.
            if (Objects.isNull(proset)) return null;

            ProsetAccess access = accessFunction.apply(record);
            // A mapper may return null to drop a record, as the setup-entity loader does; such
            // records are removed by the filter.
            if (Objects.nonNull(access)) {
                access.name = proset.getName();
                access.type = proset.getType().getLabel();
            }
            return access;
        }).filter(Objects::nonNull)
          .collect(Collectors.toList());

    }
}

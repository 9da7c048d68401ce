package com.raldefen.realfire.internal.compareprosets.permissions.model;

import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The system/app permissions (Permissions* fields) of profiles and permission sets on one connection, and which prosets have them enabled.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PermissionsAccessInfo {
	private Map<String, SobjectField> profilesPermissionFieldsMap = new StringMap<>();
	private Map<String, SobjectField> permsetPermissionFieldsMap = new StringMap<>();
	private List<PermissionsAssignment> assignments = new ArrayList<>();
}

/*
 * Merges per-connection setup-entity security data into one view. add stores each connection's
 * SetupEntitySecurityInfo in a map. getEntities combines every connection's entities into one
 * list, with no repeated full names, sorted by UI label. getAssignments concatenates every
 * connection's assignments. The proset list is held alongside for callers and is set through a
 * chaining setter.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalSetupEntitySecurityInfo
{
	private List<Proset> prosets;
	/**
	 * Keyed by connection, one info per connection; calling add again for the same connection
	 * replaces the earlier info.
	 */
	private Map<SalesforceConnection, SetupEntitySecurityInfo> infoByConnMap = new HashMap<>();
	
	
	public synchronized void add(SalesforceConnection conn, SetupEntitySecurityInfo info)
	{
		infoByConnMap.put(conn, info);
	}
	
	
	public List<SetupEntity> getEntities()
	{
		Map<String, SetupEntity> entitiesMap = new StringMap<>();
		
		for(SalesforceConnection conn : infoByConnMap.keySet())
		{
			SetupEntitySecurityInfo info = infoByConnMap.get(conn);
			
			for(SetupEntity se : info.getEntities())
			{
				// The first entity seen for a full name is kept and later ones are skipped; since
				// HashMap iteration order is not defined, which connection's copy survives is not
				// fixed.
				if(!entitiesMap.containsKey(se.getFullName()))
					entitiesMap.put(se.getFullName(), se);
			}
		}
		
		// The merged entities are ordered by UI label through Dtils.compareStringsIgnoreCase.
		return entitiesMap.values().stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());
	}


	public GlobalSetupEntitySecurityInfo setProsets(List<Proset> prosets)
	{
		this.prosets = prosets;
		return this;
	}


	public List<Proset> getProsets()
	{
		return prosets;
	}


	public List<SetupEntityAssignment> getAssignments()
	{
		List<SetupEntityAssignment> list = new ArrayList<>();
		
		// Assignments are appended one connection at a time, so each connection's assignments stay
		// together in the result.
		for(SalesforceConnection conn : infoByConnMap.keySet())
		{
			list.addAll(infoByConnMap.get(conn).getAssignments());
		}

		return list;
	}


	public SetupEntitySecurityInfo getSetupEntityAccessInfo(SalesforceConnection conn)
	{
		return infoByConnMap.get(conn);
	}


	public Map<SalesforceConnection, SetupEntitySecurityInfo> getInfoByConnMap()
	{
		// Returns the live map, so changes made by callers change this object.
		return infoByConnMap;
	}

}

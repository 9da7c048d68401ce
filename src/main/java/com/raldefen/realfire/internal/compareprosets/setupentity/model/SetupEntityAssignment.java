/*
 * Holds one link between a setup entity id and a proset id, with an optional record id, a deleted
 * flag and a list of error messages, plus the connection it belongs to. Setters return this so
 * calls can be chained. deepClone copies the object through JsonMapper and then sets the same
 * connection object on the copy.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class SetupEntityAssignment
{
	/**
	 * Marked transient; deepClone reattaches it explicitly, so a clone shares this instance's
	 * connection object.
	 */
	private transient SalesforceConnection connection;

	private String id;
	private String prosetId;
	private String setupEntityId;
	private boolean deleted;
	/**
	 * Starts empty, so a new assignment is not errored; isErrored and clearErrors call this list
	 * directly, so setErrors needs a non-null list.
	 */
	private List<String> errors = new ArrayList<>();


	public SetupEntityAssignment()
	{
	}


	/**
	 * Argument order is setup entity id first, then proset id, the reverse of the field order.
	 */
	public SetupEntityAssignment(String setupEntityId, String prosetId)
	{
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}
	
	public SetupEntityAssignment(String id, String setupEntityId, String prosetId)
	{
		this.id = id;
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}
	

	public String getProsetId()
	{
		return prosetId;
	}


	public SetupEntityAssignment setProsetId(String assigneeId)
	{
		this.prosetId = assigneeId;
		return this;
	}


	public String getSetupEntityId()
	{
		return setupEntityId;
	}


	public SetupEntityAssignment setSetupEntityId(String permSetId)
	{
		this.setupEntityId = permSetId;
		return this;
	}


	public String getId()
	{
		return id;
	}


	public SetupEntityAssignment setId(String id)
	{
		this.id = id;
		return this;
	}


	public boolean isDeleted()
	{
		return deleted;
	}


	public SetupEntityAssignment setDeleted(boolean deleted)
	{
		this.deleted = deleted;
		return this;
	}


	public List<String> getErrors()
	{
		return errors;
	}


	public SetupEntityAssignment setErrors(List<String> errors)
	{
		this.errors = errors;
		return this;
	}


	/**
	 * True once at least one error message is in the list.
	 */
	public boolean isErrored()
	{
		return !errors.isEmpty();
	}


	public void clearErrors()
	{
		// Empties the list in place, so a list obtained earlier from getErrors is emptied too.
		errors.clear();
	}


	public SalesforceConnection getConnection()
	{
		return connection;
	}


	public SetupEntityAssignment setConnection(SalesforceConnection connection)
	{
		this.connection = connection;
		return this;
	}


	public SetupEntityAssignment deepClone()
	{
		// The copy is made through JsonMapper, then the connection is set on the result so the
		// clone can still be used against the same org.
		SetupEntityAssignment c = JsonMapper.INSTANCE.deepClone(this);
		c.setConnection(connection);
		return c;
	}
	
	

}

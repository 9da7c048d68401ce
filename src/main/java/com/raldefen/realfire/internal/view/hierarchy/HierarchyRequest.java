/*
 * Carries the inputs of one hierarchy build and the consumer that receives its root node.
 */
package com.raldefen.realfire.internal.view.hierarchy;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.function.Consumer;

public class HierarchyRequest {

	public SalesforceConnection connection;

	public SobjectDetails sobject;

	public String fieldName;

	public String recordId;
	
	/**
	 * Not set by the constructor; assign it before the job runs.
	 */
	public Consumer<HierarchyNode> callback;

	public HierarchyRequest(SalesforceConnection connection, SobjectDetails sobject, String fieldName, String recordId) {
		this.connection = connection;
		this.sobject = sobject;
		this.fieldName = fieldName;
		this.recordId = recordId;
	}

}

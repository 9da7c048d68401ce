/*
 * Empty callbacks that DetailsRetrievalJob invokes on the UI thread; subclasses override only the
 * ones they need.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.realfire.ui.model.ObjectComponent;

/**
 * METHOD ORDER
 * 
 * startingToRetrieveDetails 
 * detailsRetrieved 
 * success completed
 */
public class RetrievalListener {

	public void startingToRetrieveDetails(ObjectComponent co, int totalCount, int retrieved) {
		
	}

	public void detailsRetrieved(ObjectComponent co, int totalCount, int retrieved) {
		
	}

	public void success() {
		
	}
	
	
	public void completed() {
		
	}
}

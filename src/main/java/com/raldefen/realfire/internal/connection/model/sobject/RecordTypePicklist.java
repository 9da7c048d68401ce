package com.raldefen.realfire.internal.connection.model.sobject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The values of one picklist that a record type allows.
 */
@Accessors(chain = true)
@Getter
@Setter
public class RecordTypePicklist {

	private String picklist;
	private List<PicklistValue> picklistValues = new ArrayList<>();
}

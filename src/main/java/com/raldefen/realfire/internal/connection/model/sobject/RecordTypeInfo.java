package com.raldefen.realfire.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A record type of an sobject describe (recordTypeInfos), with details added from its metadata.
 * Once the describe name has been moved to the label, the API name is the developer name.
 */
@Accessors(chain = true)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordTypeInfo extends Component {

	private String label;
	private String developerName;
	private String recordTypeId;
	private boolean active;
	private boolean available;
	private boolean defaultRecordTypeMapping;
	private boolean master;
	private String description;
	private String businessProcess;
	private String compactLayoutAssignment;
	private List<RecordTypePicklist> picklists = new ArrayList<>();

	@Override
	public String getName() {
		return super.getName() != null ? super.getName() : developerName;
	}
}

/*
 * Builds one new SobjectDetails from a tooling describe in three passes: first the object's labels
 * and flags, then one SobjectField per describe field, then one ChildField per child relationship.
 * Every field is stamped with the object's own name and passed through deriveValues before it is
 * stored, so whatever that step computes is set on each of them. The describe result is only read.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.tooling.ChildRelationship;
import com.sforce.soap.tooling.DescribeSObjectResult;
import com.sforce.soap.tooling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a tooling SOAP describe into the same SobjectDetails that the REST describe gives, for
 * objects only the tooling API knows.
 */
public class SobjectDetailsConverter {

	public SobjectDetails convert(DescribeSObjectResult result) {
		SobjectDetails details = new SobjectDetails();
		details.setName(result.getName());
		details.setLabel(result.getLabel());
		details.setKeyPrefix(result.getKeyPrefix());
		details.setLabelPlural(result.getLabelPlural()).setCustom(result.getCustom())
				.setCustomSetting(result.getCustomSetting()).setCreateable(result.getCreateable())
				.setUpdateable(result.getUpdateable()).setDeletable(result.getDeletable())
				.setQueryable(result.getQueryable()).setSearchable(result.getSearchable())
				.setRetrieveable(result.getRetrieveable()).setTriggerable(result.getTriggerable());

		List<SobjectField> fields = new ArrayList<>();
		for (Field f : result.getFields()) {
			SobjectField field = new SobjectField().setSobject(result.getName()).setLabel(f.getLabel())
					.setType(f.getType()).setLength(f.getLength()).setPrecision(f.getPrecision())
					.setScale(f.getScale()).setCustom(f.getCustom()).setNillable(f.getNillable())
					.setCreateable(f.getCreateable()).setUpdateable(f.getUpdateable())
					.setFilterable(f.getFilterable()).setSortable(f.getSortable()).setCalculated(f.getCalculated())
					.setExternalId(f.getExternalId()).setNameField(f.getNameField())
					.setRelationshipName(f.getRelationshipName())
					.setReferenceTo(new ArrayList<>(Arrays.asList(f.getReferenceTo())));
			field.setName(f.getName());
			// deriveValues returns the field, and that returned object is what goes into the list.
			fields.add(field.deriveValues());
		}
		details.setFields(fields);

		List<ChildField> children = new ArrayList<>();
		// Each relationship keeps only its child object, field, relationship name and cascade
		// flag.
		for (ChildRelationship rel : result.getChildRelationships()) {
			ChildField child = new ChildField();
			child.setChildSObject(rel.getChildSObject());
			child.setField(rel.getField());
			child.setRelationshipName(rel.getRelationshipName());
			child.setCascadeDelete(rel.getCascadeDelete());
			children.add(child);
		}
		details.setChildRelationships(children);
		return details;
	}
}

/*
 * Holds the analysis result for one field: descriptive metadata about the field and its sobject,
 * counters and numeric or date bounds gathered from the data, and per-record-type value tallies.
 * Setters return this so calls can be chained, except setFirstModified, which returns void. Value
 * tallies live in a two-level map keyed by record type and then by value. getValuesList,
 * getRecordTypeNames and getValueCount read that map, and clearCache resets the two transient
 * caches.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analysis results for one field of one sobject. Counters start at 0, while the Integer and Double
 * bounds stay null until set.
 */
public class FdaField {
	/**
	 * The logger is registered under this literal name rather than this class's name, so logging
	 * configuration has to target that exact string.
	 */
	public static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.fielddataanalysis.model.FieldDataAnalysisField");
	public String sobjectName;
	public String sobjectLabel;
	public String fieldName;
	public String fieldLabel;
	public String fieldType;
	public String fieldCreatedBy;
	public ZonedDateTime fieldCreatedDate;
	public String fieldModifiedBy;
	public ZonedDateTime fieldModifiedDate;
	public int analyzedCount;
	/**
	 * No setter for populatedCount exists in this class, so it changes only through direct writes
	 * to the public field.
	 */
	public int populatedCount;
	public int blankCount;
	public int defaultCount;
	public int distinctCount;
	public Integer maxLength;
	public Integer minLength;
	public Double maxValue;
	public Double minValue;
	public int analysisErrors;
	public ZonedDateTime earliestValue;
	public ZonedDateTime latestValue;
	public ZonedDateTime firstCreated;
	public ZonedDateTime lastCreated;
	public ZonedDateTime firstModified;
	public ZonedDateTime lastModified;
	public ZonedDateTime createdDate;
	public String createdBy;
	public String createdById;
	/**
	 * Keyed by record type name, then by value. The ALL_RECORDTYPE entry is a reserved key, not a
	 * real record type.
	 */
	public Map<String, Map<String, FdaValue>> values = new HashMap<>();
	/**
	 * Transient caches, excluded from Java serialization and reset by clearCache.
	 */
	public transient Map<String, String> recordTypeValues;
	/**
	 * Used as a key in values next to real record type names. getRecordTypeNames skips it, while
	 * getValuesList and getValueCount treat it like any other key.
	 */
	public static final String ALL_RECORDTYPE = "__all__";
	/**
	 * Keys are raw Objects, so values of different types stay separate entries. clearCache empties
	 * this map in place rather than replacing it, so it stays non-null while the object lives in
	 * memory.
	 */
	public transient Map<Object, Boolean> distinctValuesMap = new HashMap<>();
	public boolean deepAnalyzed;

	public String getFieldCreatedBy() {
		return fieldCreatedBy;
	}

	public FdaField setFieldCreatedBy(String fieldCreatedBy) {
		this.fieldCreatedBy = fieldCreatedBy;
		return this;
	}

	public ZonedDateTime getFieldCreatedDate() {
		return fieldCreatedDate;
	}

	public FdaField setFieldCreatedDate(ZonedDateTime fieldCreatedDate) {
		this.fieldCreatedDate = fieldCreatedDate;
		return this;
	}

	public String getFieldModifiedBy() {
		return fieldModifiedBy;
	}

	public FdaField setFieldModifiedBy(String fieldModifiedBy) {
		this.fieldModifiedBy = fieldModifiedBy;
		return this;
	}

	public ZonedDateTime getFieldModifiedDate() {
		return fieldModifiedDate;
	}

	public FdaField setFieldModifiedDate(ZonedDateTime fieldModifiedDate) {
		this.fieldModifiedDate = fieldModifiedDate;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public FdaField setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public int getBlankCount() {
		return blankCount;
	}

	public FdaField setBlankCount(int blankValues) {
		this.blankCount = blankValues;
		return this;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public FdaField setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public FdaField setMinLength(Integer minLength) {
		this.minLength = minLength;
		return this;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public FdaField setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	public Double getMinValue() {
		return minValue;
	}

	public FdaField setMinValue(Double minValue) {
		this.minValue = minValue;
		return this;
	}

	public ZonedDateTime getEarliestValue() {
		return earliestValue;
	}

	public FdaField setEarliestValue(ZonedDateTime firstValue) {
		this.earliestValue = firstValue;
		return this;
	}

	public ZonedDateTime getLatestValue() {
		return latestValue;
	}

	public FdaField setLatestValue(ZonedDateTime lastValue) {
		this.latestValue = lastValue;
		return this;
	}

	public ZonedDateTime getFirstCreated() {
		return firstCreated;
	}

	public FdaField setFirstCreated(ZonedDateTime firstCreatedAt) {
		this.firstCreated = firstCreatedAt;
		return this;
	}

	public ZonedDateTime getLastModified() {
		return lastModified;
	}

	public FdaField setLastModified(ZonedDateTime lastModified) {
		this.lastModified = lastModified;
		return this;
	}

	public void setFirstModified(ZonedDateTime firstModified) {
		this.firstModified = firstModified;
	}

	public ZonedDateTime getFirstModified() {
		return firstModified;
	}

	/**
	 * setAnalysisErrors must not receive null, because the Integer is unboxed into an int field.
	 */
	public Integer getAnalysisErrors() {
		// Boxes the int field, so the result is never null; a field that was never set reads as 0.
		return analysisErrors;
	}

	public FdaField setAnalysisErrors(Integer analysisErrors) {
		this.analysisErrors = analysisErrors;
		return this;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public FdaField setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
		return this;
	}

	public String getFieldType() {
		return fieldType;
	}

	public FdaField setFieldType(String fieldType) {
		this.fieldType = fieldType;
		return this;
	}

	/**
	 * Label "Industry" with name "Industry__c" gives "Industry (Industry__c)". A null part prints
	 * as "null".
	 */
	public String getFieldDisplayLabel() {
		return getFieldLabel() + " (" + getFieldName() + ")";
	}

	public ZonedDateTime getLastCreated() {
		return lastCreated;
	}

	public FdaField setLastCreated(ZonedDateTime lastCreated) {
		this.lastCreated = lastCreated;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public FdaField setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public String getCreatedById() {
		return createdById;
	}

	public FdaField setCreatedById(String createdById) {
		this.createdById = createdById;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public FdaField setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getSobjectName() {
		return sobjectName;
	}

	public FdaField setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public FdaField setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public int getDefaultCount() {
		return defaultCount;
	}

	public FdaField setDefaultCount(int defaultValues) {
		this.defaultCount = defaultValues;
		return this;
	}

	public int getDistinctCount() {
		return distinctCount;
	}

	/**
	 * Sets distinctCount, the field read back by getDistinctCount.
	 */
	public FdaField setDistinctValues(int distinctValues) {
		this.distinctCount = distinctValues;
		return this;
	}

	public int getPopulatedCount() {
		return populatedCount;
	}

	public int getAnalyzedCount() {
		return analyzedCount;
	}

	public FdaField setAnalyzedCount(int analyzedCount) {
		this.analyzedCount = analyzedCount;
		return this;
	}

	public Map<String, Map<String, FdaValue>> getValues() {
		return values;
	}

	public FdaField setValues(Map<String, Map<String, FdaValue>> values) {
		this.values = values;
		return this;
	}

	/**
	 * Merges value strings across every record type, including ALL_RECORDTYPE, so a value seen in
	 * several types is listed once. The result is sorted.
	 */
	public List<String> getValuesList() {
		// The map is used as a set. If record type "A" has value "Red" and record type "B" also
		// has "Red", one "Red" key remains. The strings come from each FdaValue's getValue, not
		// from the inner map keys.
		Map<String, Boolean> map = new HashMap<>();
		for (String r : values.keySet()) {
			for (String f : values.get(r).keySet()) {
				map.put(values.get(r).get(f).getValue(), true);
			}
		}
		List<String> list = Dtils.listOf(map.keySet());
		// Strings are sorted in natural order, which is case-sensitive, so "Zeta" sorts before
		// "alpha". A null value string in the list makes Collections.sort throw
		// NullPointerException.
		Collections.sort(list);
		return list;
	}

	/**
	 * Sorted record type names with the reserved ALL_RECORDTYPE key left out.
	 */
	public List<String> getRecordTypeNames() {
		// Every outer key except the reserved one is collected. For keys {"__all__", "B", "A"} the
		// sorted result is ["A", "B"].
		Set<String> map = new HashSet<>();
		for (String r : values.keySet()) {
			if (r.equals(ALL_RECORDTYPE)) {
				continue;
			}
			map.add(r);
		}
		List<String> list = Dtils.listOf(map);
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns null, not 0, when the record type or the value has no entry. This lets absent values
	 * be told apart from counted ones.
	 */
	public Integer getValueCount(String recordType, String value) {
		// With values {"Retail": {"Red": count 5}}, the call ("Retail", "Red") returns 5, while
		// ("Retail", "Blue") and ("Wholesale", "Red") both return null. Passing ALL_RECORDTYPE as
		// the record type reads the combined tally, if one was stored.
		Map<String, FdaValue> vlist = values.get(recordType);
		if (vlist == null) {
			return null;
		}
		FdaValue v = vlist.get(value);
		return v == null ? null : v.getCount();
	}

	public void clearCache() {
		// recordTypeValues becomes null rather than empty, so code that reads it must check for
		// null before use.
		recordTypeValues = null;
		distinctValuesMap.clear();
	}

	public boolean isDeepAnalyzed() {
		return deepAnalyzed;
	}

	public FdaField setDeepAnalyzed(boolean deepAnalyzed) {
		this.deepAnalyzed = deepAnalyzed;
		return this;
	}

}

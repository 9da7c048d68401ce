// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.sfdc.model.SfdcFieldType;

import org.apache.commons.lang3.StringUtils;

/** Maps one input field to one output field, with optional types, formulas and a lookup. */
public class DataloadMappingEntry {

	private Integer order;
	private String input_field;
	private String output_field;
	private SfdcFieldType input_type;
	private String input_formats;
	private String default_formula;
	private String transform_formula;
	private SfdcFieldType output_type;
	private String output_formats;
	private LookupConfig value_lookup;

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public String getInput_field() {
		return input_field;
	}

	public DataloadMappingEntry setInput_field(String input_field) {
		this.input_field = input_field;
		return this;
	}

	public String getOutput_field() {
		return output_field;
	}

	public DataloadMappingEntry setOutput_field(String output_field) {
		this.output_field = output_field;
		return this;
	}

	public SfdcFieldType getInput_type() {
		return input_type;
	}

	public void setInput_type(SfdcFieldType input_type) {
		this.input_type = input_type;
	}

	public String getInput_formats() {
		return input_formats;
	}

	public void setInput_formats(String input_formats) {
		this.input_formats = input_formats;
	}

	public String getDefault_formula() {
		return default_formula;
	}

	public void setDefault_formula(String default_formula) {
		this.default_formula = default_formula;
	}

	public String getTransform_formula() {
		return transform_formula;
	}

	public void setTransform_formula(String transform_formula) {
		this.transform_formula = transform_formula;
	}

	public SfdcFieldType getOutput_type() {
		return output_type;
	}

	public void setOutput_type(SfdcFieldType output_type) {
		this.output_type = output_type;
	}

	public String getOutput_formats() {
		return output_formats;
	}

	public void setOutput_formats(String output_formats) {
		this.output_formats = output_formats;
	}

	public LookupConfig getValue_lookup() {
		return value_lookup;
	}

	public void setValue_lookup(LookupConfig value_lookup) {
		this.value_lookup = value_lookup;
	}

	@JsonIgnore
	public boolean isValueLookup() {
		return value_lookup != null && value_lookup.getType() != null && value_lookup.getType() != LookupType.none;
	}

	/** True when any type, format or formula is set. */
	@JsonIgnore
	public boolean isAdvancedMapping() {
		return input_type != null || output_type != null || StringUtils.isNotBlank(input_formats)
				|| StringUtils.isNotBlank(output_formats) || StringUtils.isNotBlank(default_formula)
				|| StringUtils.isNotBlank(transform_formula);
	}
}

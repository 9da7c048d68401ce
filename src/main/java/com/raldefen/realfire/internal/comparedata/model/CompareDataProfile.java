package com.raldefen.realfire.internal.comparedata.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.sfsql.utils.SoqlStmt;

/**
 * A saved data comparison: a query on a source and a target connection and the fields that match
 * their rows. A blank target query or match list falls back to the source's or the first field.
 */
public class CompareDataProfile implements UILabelProvider {

	public String name;
	public String conn1;
	public String conn2;
	public String soql1;
	public String soql2;
	public String matchFields1;
	public String matchFields2;

	/** The parsed queries of the last compare; not saved. */
	public transient SoqlStmt soqlStmtSrc;
	public transient SoqlStmt soqlStmtTar;

	@Override
	public String getUILabel() {
		return name;
	}

	/** The name and the connections compared, e.g. "Accounts [Dev -> Prod]". */
	public String getInfo() {
		return name + " [" + conn1 + " -> " + conn2 + "]";
	}

	/** A copy through JSON: the parsed queries are not copied. */
	public CompareDataProfile deepClone() {
		return JsonMapper.INSTANCE.deepClone(this);
	}
}

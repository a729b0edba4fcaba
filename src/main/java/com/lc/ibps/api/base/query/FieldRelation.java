package com.lc.ibps.api.base.query;

/** How a condition joins the ones before it. */
public enum FieldRelation {
	AND, OR
}

// Stands in for the platform's form service: one business data record (a row of ibps_form_bo_data).
package com.lc.ibps.base.bo.model;

import java.io.Serializable;

/** One business data record of the form service. */
public class DataObjectModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String boCode;
	private Integer version;
	private String id;
	private String data;

	public DataObjectModel() {
	}

	public DataObjectModel(String boCode, Integer version, String id, String data) {
		this.boCode = boCode;
		this.version = version;
		this.id = id;
		this.data = data;
	}

	public String getBoCode() {
		return boCode;
	}

	public void setBoCode(String boCode) {
		this.boCode = boCode;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The data, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

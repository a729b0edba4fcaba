// Stands in for the platform's form service: a business-object definition (read from forms.json by FormStore).
package com.lc.ibps.base.bo.persistence.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A business-object definition of the form service. */
public class BoDefPo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String code;
	private String name;
	private Integer version;
	private String pkKey;
	private List<String> subKeys = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/** The key of the field that holds a record's id. */
	public String getPkKey() {
		return pkKey;
	}

	public void setPkKey(String pkKey) {
		this.pkKey = pkKey;
	}

	public List<String> getSubKeys() {
		return subKeys;
	}

	public void setSubKeys(List<String> subKeys) {
		this.subKeys = subKeys;
	}
}

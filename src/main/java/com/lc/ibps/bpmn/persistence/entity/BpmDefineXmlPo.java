package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** The BPMN 2.0 XML of a process definition; the row id is the definition id. */
public class BpmDefineXmlPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	protected String defXml;

	/** The definition id: the row id. */
	public String getDefId() {
		return id;
	}

	public void setDefId(String defId) {
		this.id = defId;
	}

	public String getDefXml() {
		return defXml;
	}

	public void setDefXml(String defXml) {
		this.defXml = defXml;
	}
}

package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * The XML of a process definition, kept apart from the definition row: the row id is the definition id
 * ({@link BpmDefinePo#getDefId()}) and {@code defXml} holds the BPMN 2.0 XML the engine reads.
 */
public class BpmDefineXmlPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** The BPMN 2.0 XML of the definition. */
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

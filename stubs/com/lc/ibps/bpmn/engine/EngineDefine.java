// Stand-in for the BPM engine's stored-definition model: a definition row as the engine hands it out.
package com.lc.ibps.bpmn.engine;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;

/** A stored definition: its id, key, name, state and version, taken from its row. */
public class EngineDefine implements IBpmDefine, Serializable {

	private static final long serialVersionUID = 1L;

	private final String defId;
	private final String defKey;
	private final String name;
	private final String status;
	private final Integer version;

	public EngineDefine(BpmDefinePo po) {
		this.defId = po.getDefId();
		this.defKey = po.getDefKey();
		this.name = po.getName();
		this.status = po.getStatus();
		this.version = po.getVersion();
	}

	@Override
	public String getDefId() {
		return defId;
	}

	@Override
	public String getDefKey() {
		return defKey;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public Integer getVersion() {
		return version;
	}
}

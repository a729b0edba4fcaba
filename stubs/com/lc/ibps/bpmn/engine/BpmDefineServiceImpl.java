// Stand-in for the BPM engine's definition look-up service.
package com.lc.ibps.bpmn.engine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

/** Looks up stored definitions by key (the version started by the key) or by id. */
@Service
public class BpmDefineServiceImpl implements BpmDefineService {

	private BpmDefineRepository bpmDefineRepository;

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	/** The main (else newest) version of the key when it is deployed; null otherwise. */
	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		if (StringUtil.isBlank(defKey)) {
			return null;
		}
		BpmDefinePo po = bpmDefineRepository.getByDefKey(defKey);
		if (po == null || !BpmDefinePo.STATUS_DEPLOY.equals(po.getStatus())) {
			return null;
		}
		return new EngineDefine(po);
	}

	@Override
	public IBpmDefine getDefinitionById(String defId) {
		BpmDefinePo po = StringUtil.isBlank(defId) ? null : bpmDefineRepository.get(defId);
		return po == null ? null : new EngineDefine(po);
	}
}

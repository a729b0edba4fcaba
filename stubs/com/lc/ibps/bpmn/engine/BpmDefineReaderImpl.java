// Stand-in for the BPM engine's definition reader: parsed definitions from the define tables, cached per id.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/**
 * Reads a definition (row of {@code ibps_bpm_define}) with its BPMN XML (row of {@code ibps_bpm_define_xml} with
 * the same id) and parses it once: a definition id names one version, which does not change, so the parsed model is
 * kept until {@link #evict(String)}. An unknown id, or one without XML, gives null and is not cached.
 */
@Service
public class BpmDefineReaderImpl implements IBpmDefineReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmDefineReaderImpl.class);

	private final Map<String, EngineProcDefine> cache = new ConcurrentHashMap<String, EngineProcDefine>();

	private BpmDefineRepository bpmDefineRepository;
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setBpmDefineXmlRepository(BpmDefineXmlRepository bpmDefineXmlRepository) {
		this.bpmDefineXmlRepository = bpmDefineXmlRepository;
	}

	@Override
	public IBpmProcDefine<IBpmProcExtendDefine> getBpmProcDefine(String defId) {
		return getProcDefine(defId);
	}

	/** The parsed definition with the engine's own types, or null. */
	public EngineProcDefine getProcDefine(String defId) {
		if (StringUtil.isBlank(defId)) {
			return null;
		}
		EngineProcDefine cached = cache.get(defId);
		if (cached != null) {
			return cached;
		}
		BpmDefinePo define = bpmDefineRepository.get(defId);
		BpmDefineXmlPo xml = define == null ? null : bpmDefineXmlRepository.get(defId);
		if (define == null || xml == null || StringUtil.isBlank(xml.getDefXml())) {
			LOGGER.debug("Definition {} not found or without XML", defId);
			return null;
		}
		EngineProcDefine parsed = BpmnXmlParser.parse(define, xml.getDefXml());
		EngineProcDefine raced = cache.putIfAbsent(defId, parsed);
		return raced != null ? raced : parsed;
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		EngineProcDefine define = getProcDefine(defId);
		return define == null ? null : define.getStartEvent();
	}

	@Override
	public List<IBpmNodeDefine> findStartNode(String defId) {
		IBpmNodeDefine start = getStartEvent(defId);
		return start == null ? new ArrayList<IBpmNodeDefine>() : new ArrayList<IBpmNodeDefine>(start.getOutgoingNodeList());
	}

	@Override
	public IBpmNodeDefine getNode(String defId, String nodeId) {
		EngineProcDefine define = getProcDefine(defId);
		return define == null ? null : define.getNode(nodeId);
	}

	/** Drops the parsed definition, so that the next read parses the stored XML again. */
	public void evict(String defId) {
		if (defId != null) {
			cache.remove(defId);
		}
	}

	/** Drops every parsed definition. */
	public void evictAll() {
		cache.clear();
	}
}

// Stand-in for the BPM engine's definition reader and look-up: parsed definitions from the define tables, cached per id.
package com.lc.ibps.bpmn.engine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/** Reads a definition row with its BPMN XML (same id) and parses it once: an id names one version, which does not change. */
@Service
public class BpmDefineReaderImpl implements IBpmDefineReader, BpmDefineService {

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
		return StringUtil.isBlank(defId) ? null : cache.computeIfAbsent(defId, this::read);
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

	/** The main (else newest) version of the key when it is deployed; null otherwise. */
	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		BpmDefinePo po = StringUtil.isBlank(defKey) ? null : bpmDefineRepository.getByDefKey(defKey);
		return po == null || !BpmDefinePo.STATUS_DEPLOY.equals(po.getStatus()) ? null : getProcDefine(po.getDefId());
	}

	private EngineProcDefine read(String defId) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		BpmDefineXmlPo xml = po == null ? null : bpmDefineXmlRepository.get(defId);
		return xml == null || StringUtil.isBlank(xml.getDefXml()) ? null : parse(po, xml.getDefXml());
	}

	/** Reads the first process: nodes, flows, user-task users, the start event's form and the process flags (by local name). */
	private static EngineProcDefine parse(BpmDefinePo po, String xml) {
		Element process;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			process = (Element) document.getElementsByTagNameNS("*", "process").item(0);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable BPMN XML of definition " + po.getDefId() + ": " + e.getMessage(), e);
		}
		EngineProcDefine define = new EngineProcDefine(po.getDefId(), po.getDefKey(), po.getName(), po.getBpmnDefId());
		define.getExtendAttributes().setFirstNodeUserAssign(Boolean.parseBoolean(attr(process, "firstNodeUserAssign")));
		define.getExtendAttributes().setSkipFirstNode(Boolean.parseBoolean(attr(process, "skipFirstNode")));
		NodeList children = process.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			NodeType type = NodeType.fromKey(children.item(i).getLocalName());
			if (type == null) {
				continue;
			}
			Element el = (Element) children.item(i);
			EngineNodeDefine node = define.addNode(attr(el, "id"), attr(el, "name"), type);
			node.setUsers(attr(el, "assignee"), EngineRuntime.split(attr(el, "candidateUsers")));
			if (NodeType.START.equals(type) && StringUtil.isNotBlank(attr(el, "formKey"))) {
				FormCategory category = FormCategory.fromValue(attr(el, "formType"));
				String formKey = attr(el, "formKey");
				define.setGlobalForm(new EngineFormModel(category == null ? FormCategory.INNER : category, null, formKey, formKey, null, null));
			}
		}
		NodeList flows = process.getElementsByTagNameNS("*", "sequenceFlow");
		for (int i = 0; i < flows.getLength(); i++) {
			EngineNodeDefine source = define.getNode(attr((Element) flows.item(i), "sourceRef"));
			EngineNodeDefine target = define.getNode(attr((Element) flows.item(i), "targetRef"));
			if (source != null && target != null) {
				source.link(target);
			}
		}
		return define;
	}

	private static String attr(Element el, String localName) {
		NamedNodeMap attributes = el.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (localName.equals(attributes.item(i).getLocalName())) {
				return attributes.item(i).getNodeValue();
			}
		}
		return null;
	}
}

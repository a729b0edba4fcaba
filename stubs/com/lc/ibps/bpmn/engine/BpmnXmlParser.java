// Stand-in for the BPM engine's BPMN reader: turns a definition's BPMN 2.0 XML into the engine's model.
package com.lc.ibps.bpmn.engine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;

/**
 * Reads the first {@code <process>} of a BPMN 2.0 document with the JDK's DOM. Elements and attributes are matched
 * by local name, whatever their namespace prefix. What is read:
 * <ul>
 * <li>{@code startEvent}, {@code userTask}, {@code exclusiveGateway}, {@code parallelGateway},
 * {@code inclusiveGateway}, {@code endEvent}: the nodes (id, name);</li>
 * <li>{@code sequenceFlow}: {@code sourceRef} to {@code targetRef} (conditions are not evaluated);</li>
 * <li>on a userTask, {@code assignee} (a user id, or {@code ${starter}}) and {@code candidateUsers}
 * (comma-separated user ids);</li>
 * <li>on the startEvent, {@code formKey} (the key of the global form) and optionally {@code formType}
 * ({@code inner} when absent);</li>
 * <li>on the process, the optional flags {@code firstNodeUserAssign} and {@code skipFirstNode} ({@code true} /
 * {@code false}, false when absent).</li>
 * </ul>
 */
public final class BpmnXmlParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmnXmlParser.class);

	private BpmnXmlParser() {
	}

	/** The definition of the row with the given XML; IllegalArgumentException when the XML is unreadable. */
	public static EngineProcDefine parse(BpmDefinePo define, String xml) {
		Element process = firstChild(readDocument(xml).getDocumentElement(), "process");
		if (process == null) {
			throw new IllegalArgumentException("No <process> in the XML of definition " + define.getDefId());
		}
		String key = StringUtil.isNotBlank(define.getDefKey()) ? define.getDefKey() : attr(process, "id");
		String name = StringUtil.isNotBlank(define.getName()) ? define.getName() : attr(process, "name");
		String bpmnDefId = StringUtil.isNotBlank(define.getBpmnDefId()) ? define.getBpmnDefId() : key + ":" + define.getVersion();
		EngineProcDefine procDefine = new EngineProcDefine(define.getDefId(), key, name, bpmnDefId);

		List<Element> flowElements = new ArrayList<Element>();
		NodeList children = process.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element el = (Element) children.item(i);
			String local = localName(el);
			if ("sequenceFlow".equals(local)) {
				flowElements.add(el);
				continue;
			}
			NodeType type = NodeType.fromKey(local);
			if (type == null) {
				continue;
			}
			String id = attr(el, "id");
			if (StringUtil.isBlank(id)) {
				throw new IllegalArgumentException("A <" + local + "> without id in definition " + define.getDefId());
			}
			EngineNodeDefine node = new EngineNodeDefine(id, attr(el, "name"), type);
			if (NodeType.USER_TASK.equals(type)) {
				String assignee = attr(el, "assignee");
				node.setAssignee(StringUtil.isBlank(assignee) ? null : assignee.trim());
				node.setCandidateUsers(splitIds(attr(el, "candidateUsers")));
			} else if (NodeType.START.equals(type)) {
				String formKey = attr(el, "formKey");
				node.setFormKey(StringUtil.isBlank(formKey) ? null : formKey.trim());
				node.setFormType(attr(el, "formType"));
			}
			procDefine.addNode(node);
		}
		for (Element flow : flowElements) {
			if (!procDefine.addFlow(attr(flow, "id"), attr(flow, "sourceRef"), attr(flow, "targetRef"))) {
				LOGGER.warn("Definition {}: flow {} joins unknown nodes {} -> {}", define.getDefId(), attr(flow, "id"),
						attr(flow, "sourceRef"), attr(flow, "targetRef"));
			}
		}

		BpmDefineAttributes attributes = new BpmDefineAttributes();
		attributes.setFirstNodeUserAssign(Boolean.parseBoolean(attr(process, "firstNodeUserAssign")));
		attributes.setSkipFirstNode(Boolean.parseBoolean(attr(process, "skipFirstNode")));
		EngineExtForm globalForm = null;
		EngineNodeDefine start = procDefine.getStartEvent();
		if (start != null && StringUtil.isNotBlank(start.getFormKey())) {
			FormCategory category = StringUtil.isBlank(start.getFormType()) ? FormCategory.INNER : FormCategory.fromValue(start.getFormType());
			globalForm = new EngineExtForm(category == null ? FormCategory.INNER : category, start.getFormKey());
		}
		procDefine.setBpmProcExtendDefine(new EngineProcExtendDefine(attributes, globalForm));
		return procDefine;
	}

	private static Document readDocument(String xml) {
		if (StringUtil.isBlank(xml)) {
			throw new IllegalArgumentException("Empty BPMN XML");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The stored XML may carry the encoded line breaks the diagram endpoint strips; they are whitespace here.
			return builder.parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable BPMN XML: " + e.getMessage(), e);
		}
	}

	private static String localName(Node node) {
		String local = node.getLocalName();
		if (local == null) {
			local = node.getNodeName();
			int colon = local.indexOf(':');
			if (colon >= 0) {
				local = local.substring(colon + 1);
			}
		}
		return local;
	}

	private static Element firstChild(Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		if (localName.equals(localName(parent))) {
			return parent;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && localName.equals(localName(child))) {
				return (Element) child;
			}
		}
		return null;
	}

	/** The value of the attribute with that local name in any namespace, or null. */
	private static String attr(Element el, String localName) {
		NamedNodeMap attributes = el.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (localName.equals(localName(attr))) {
				return attr.getValue();
			}
		}
		return null;
	}

	private static List<String> splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		if (StringUtil.isBlank(ids)) {
			return list;
		}
		for (String id : ids.split(",")) {
			if (StringUtil.isNotBlank(id) && !list.contains(id.trim())) {
				list.add(id.trim());
			}
		}
		return list;
	}
}

/*
 * Builds process-instance start commands from an API request (possibly resuming a draft) or from a
 * definition key and business data. It resolves the definition id, takes the business key from the
 * data's primary key or reads an inner form's stored data when none is sent, and refuses a
 * business key already started. Other helpers load start-form data, strip primary keys from copied
 * data, describe an instance's diagram, flatten outgoing nodes through gateways and resolve node
 * users. setCmd stores a command in the BPMN context under an instance id and calcUsers removes
 * it, so both are called with the same id.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;

/** Helpers of the process-instance endpoints: start commands, start data, diagrams, next nodes and their users. */
public final class BpmInstUtil {

	/** How the form service stores the business data of the forms started from. */
	public static final String SAVE_TYPE_TABLE = "table";

	/**
	 * Message key of the already-started error; when I18nUtil returns the key itself, isStarted
	 * falls back to an English text.
	 */
	private static final String STARTED_KEY = "com.lc.ibps.bpmn.utils.BpmInstUtil.isStarted";

	private BpmInstUtil() {
	}

	/** The start (or draft) command of a start request; a business key started already is refused. */
	public static IbpsProcInstCmd getStartCmd(BpmDefineService bpmDefineService, BpmInstRepository bpmInstRepository, IBpmDefineReader bpmDefineReader,
			BpmFormService bpmFormService, IBoDefService boDefService, IBoInstanceService boInstanceService, HttpServletRequest request, APIRequest apiRequest) {
		String proInstId = RequestUtil.getString(apiRequest, "proInstId");
		String defId = RequestUtil.getString(apiRequest, "defId");
		String bizKey = RequestUtil.getString(apiRequest, "bizKey");
		// Read through getJson so that an object or list sent as data arrives as JSON text rather
		// than a map.
		String data = getJson(apiRequest, "data");
		BpmInstPo draft = null;
		// A given instance id must name a stored draft; the request's defId and bizKey win, and
		// the draft fills in only the blank ones.
		if (StringUtil.isNotBlank(proInstId)) {
			draft = bpmInstRepository.get(proInstId);
			if (draft == null || !ProcInstStatus.STATUS_DRAFT.getKey().equals(draft.getStatus())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), proInstId);
			}
			if (StringUtil.isBlank(defId)) {
				defId = draft.getProcDefId();
			}
			if (StringUtil.isBlank(bizKey)) {
				bizKey = draft.getBizKey();
			}
		}
		// defKey is only consulted when neither the request nor the draft gave a defId; either way
		// the id is checked to have a process definition.
		defId = getDefId(bpmDefineService, bpmDefineReader, defId, RequestUtil.getString(apiRequest, "defKey"));
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);

		// Set when the data was loaded from the stored record, so the command does not write that
		// same data back.
		boolean dataRead = false;
		IFormModel form = bpmFormService.getByDefId(defId, proInstId);
		if (form != null && FormCategory.INNER.equals(form.getType())) {
			// With data but no business key, the key is the data's primary-key field, named by the
			// form's BO definition; for data {"id":"42"} with pkKey "id", bizKey becomes "42".
			if (StringUtil.isBlank(bizKey) && StringUtil.isNotBlank(data)) {
				APIResult<BoDefPo> boDef = boDefService.getByFormKey(form.getKey());
				if (!boDef.isSuccess()) {
					throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), boDef.getCause());
				}
				bizKey = getPk(data, boDef.getData().getPkKey());
			}
			// With a business key but no data, the stored record is read; a failed or empty read
			// leaves data null and dataRead false.
			if (StringUtil.isBlank(data) && StringUtil.isNotBlank(bizKey)) {
				data = readData(boInstanceService, form.getKey(), bizKey);
				dataRead = data != null;
			}
		}
		// Resuming a draft skips the duplicate-start check; a fresh start whose business key
		// already has a started instance throws here.
		if (draft == null) {
			isStarted(bpmInstRepository, bizKey, procDefine.getProcDefineKey());
		}

		IbpsProcInstCmd cmd = newCmd(defId, procDefine, bizKey, data, getJson(apiRequest, "nodeUsers"), RequestUtil.getString(apiRequest, "destination"),
				RequestUtil.getString(apiRequest, "subject"));
		// Carries the draft's id when one is resumed, and otherwise whatever proInstId the request
		// held.
		cmd.setInstId(proInstId);
		if (dataRead) {
			cmd.setSaveBusinessData(false);
		}
		return cmd;
	}

	/** The start command for the business data {@code pk}; blank data is read from the stored record. */
	public static IbpsProcInstCmd getStartCmd(BpmDefineService bpmDefineService, BpmInstRepository bpmInstRepository, IBpmDefineReader bpmDefineReader,
			BpmFormService bpmFormService, IBoInstanceService boInstanceService, HttpServletRequest request, String defKey, String destination, String nodeUsers,
			String data, String pk) {
		// No subject is passed on this path.
		return getBusDataStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, request, defKey, destination,
				nodeUsers, null, data, pk);
	}

	/** As above, with {@code nodeUsers}, {@code destination} and {@code subject} from the request. */
	public static IbpsProcInstCmd getStartCmd(BpmDefineService bpmDefineService, BpmInstRepository bpmInstRepository, IBpmDefineReader bpmDefineReader,
			BpmFormService bpmFormService, IBoInstanceService boInstanceService, HttpServletRequest request, APIRequest apiRequest, String defKey, String data,
			String pk) {
		return getBusDataStartCmd(bpmDefineService, bpmInstRepository, bpmDefineReader, bpmFormService, boInstanceService, request, defKey,
				RequestUtil.getString(apiRequest, "destination"), getJson(apiRequest, "nodeUsers"), RequestUtil.getString(apiRequest, "subject"), data, pk);
	}

	private static IbpsProcInstCmd getBusDataStartCmd(BpmDefineService bpmDefineService, BpmInstRepository bpmInstRepository, IBpmDefineReader bpmDefineReader,
			BpmFormService bpmFormService, IBoInstanceService boInstanceService, HttpServletRequest request, String defKey, String destination, String nodeUsers,
			String subject, String data, String pk) {
		// A null defId forces the lookup by key, so a blank defKey throws the parameter-empty
		// error.
		String defId = getDefId(bpmDefineService, bpmDefineReader, null, defKey);
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		// Unlike the request path, the duplicate-start check always runs here, before any data is
		// read.
		isStarted(bpmInstRepository, pk, procDefine.getProcDefineKey());

		boolean dataRead = false;
		if (StringUtil.isBlank(data) && StringUtil.isNotBlank(pk)) {
			// The form is looked up by definition only, with no instance.
			IFormModel form = bpmFormService.getByDefId(defId, null);
			if (form != null && FormCategory.INNER.equals(form.getType())) {
				data = readData(boInstanceService, form.getKey(), pk);
				dataRead = data != null;
			}
		}
		IbpsProcInstCmd cmd = newCmd(defId, procDefine, pk, data, nodeUsers, destination, subject);
		if (dataRead) {
			cmd.setSaveBusinessData(false);
		}
		return cmd;
	}

	/** The id of the definition given by id (checked) or, when the id is blank, by key. */
	private static String getDefId(BpmDefineService bpmDefineService, IBpmDefineReader bpmDefineReader, String defId, String defKey) {
		if (StringUtil.isBlank(defId)) {
			if (StringUtil.isBlank(defKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "defId/defKey"),
						"defId/defKey");
			}
			IBpmDefine define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
			if (define == null) {
				throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defKey), defKey);
			}
			defId = define.getDefId();
		}
		// Checks ids resolved by key too, so the returned id always has a process definition.
		if (bpmDefineReader.getBpmProcDefine(defId) == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defId), defId);
		}
		return defId;
	}

	private static IbpsProcInstCmd newCmd(String defId, IBpmProcDefine<?> procDefine, String bizKey, String data, String nodeUsers,
			String destination, String subject) {
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setActionName(ActionType.START.getKey());
		cmd.setProcDefId(defId);
		cmd.setFlowKey(procDefine.getProcDefineKey());
		// Blank strings become null, so the command never carries empty values.
		cmd.setBusinessKey(StringUtil.isBlank(bizKey) ? null : bizKey);
		cmd.setBusData(StringUtil.isBlank(data) ? null : data);
		cmd.setNodeUsers(StringUtil.isBlank(nodeUsers) ? null : nodeUsers);
		cmd.setDestination(StringUtil.isBlank(destination) ? null : destination);
		cmd.setSubject(StringUtil.isBlank(subject) ? null : subject);
		return cmd;
	}

	/** The stored business data of a form's record, or null when there is none. */
	private static String readData(IBoInstanceService boInstanceService, String formKey, String id) {
		APIResult<DataObjectModel> stored = boInstanceService.getDataObjectByFormKey(SAVE_TYPE_TABLE, formKey, id);
		// A failed call or a missing data object both give null.
		return stored.isSuccess() && stored.getData() != null ? stored.getData().getData() : null;
	}

	/** The value of the primary-key field of business data, or null. */
	private static String getPk(String data, String pkKey) {
		// The data is expected as a JSON object; {"id":""} or {"id":null} give null, and {"id":42}
		// gives "42".
		JsonNode node = JacksonUtil.getDTO(data, JsonNode.class);
		JsonNode pk = node == null ? null : node.get(pkKey);
		return pk == null || pk.isNull() || StringUtil.isBlank(pk.asText()) ? null : pk.asText();
	}

	/** A request parameter as JSON text (an object or list written as JSON); null when absent. */
	private static String getJson(APIRequest apiRequest, String key) {
		if (apiRequest == null || apiRequest.getParameters() == null) {
			return null;
		}
		// The first parameter with the key wins; text is returned as it is, other values are
		// serialized, so a map {n1=u1} becomes {"n1":"u1"}.
		for (APIRequest.Parameter p : apiRequest.getParameters()) {
			if (key.equals(p.getKey())) {
				Object value = p.getValue();
				if (value == null || value instanceof CharSequence) {
					return value == null ? null : value.toString();
				}
				return JacksonUtil.toJson(value);
			}
		}
		return null;
	}

	/** The business data a start form shows: the draft's, or the empty data of the definition. */
	public static DataObjectModel getDataObject(BpmBoService bpmBoService, BpmInstRepository bpmInstRepository, String proInstId, String defId) {
		if (StringUtil.isBlank(proInstId)) {
			// No instance means a fresh start, which gets the definition's empty data.
			return bpmBoService.getDataByDefId(defId);
		}
		BpmInstPo inst = bpmInstRepository.get(proInstId);
		if (inst == null) {
			// An instance no longer in the running table is looked up in history.
			inst = bpmInstRepository.getHistoryById(proInstId);
		}
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), proInstId);
		}
		return bpmBoService.getDataByInst(inst);
	}

	/** For a start copying another instance's data: clears its primary keys so that saving makes new records. */
	public static void dealCopyFormData(IBoDefService boDefService, DataObjectModel dataObject, boolean copy) {
		// Does nothing unless copying non-blank data.
		if (!copy || dataObject == null || StringUtil.isBlank(dataObject.getData())) {
			return;
		}
		APIResult<BoDefPo> boDef = boDefService.getByCode(dataObject.getBoCode(), dataObject.getVersion());
		if (!boDef.isSuccess()) {
			throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), boDef.getCause());
		}
		String pkKey = boDef.getData().getPkKey();
		JsonNode data = JacksonUtil.getDTO(dataObject.getData(), JsonNode.class);
		// The same pkKey is removed from the top level and from each row of each sub-table array;
		// {"id":"1","items":[{"id":"a"}]} with sub key items becomes {"items":[{}]}.
		if (data instanceof ObjectNode) {
			((ObjectNode) data).remove(pkKey);
			for (String subKey : boDef.getData().getSubKeys()) {
				JsonNode rows = data.get(subKey);
				if (rows != null && rows.isArray()) {
					for (JsonNode row : rows) {
						if (row instanceof ObjectNode) {
							((ObjectNode) row).remove(pkKey);
						}
					}
				}
			}
			dataObject.setData(JacksonUtil.toJson(data));
		}
		// The id is cleared even when the data is not a JSON object.
		dataObject.setId(null);
	}

	/** The diagram of an instance, running or ended, with its id, definition, subject and status. */
	public static Map<String, Object> getFlowImage(BpmInstRepository bpmInstRepository, BpmInstHisRepository bpmInstHisRepository, DiagramService diagramService,
			String id) {
		// A blank id is never queried and ends in the not-found error.
		BpmInstPo inst = StringUtil.isBlank(id) ? null : bpmInstRepository.get(id);
		if (inst == null && StringUtil.isNotBlank(id)) {
			inst = bpmInstHisRepository.get(id);
		}
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), id);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("instId", inst.getId());
		map.put("defId", inst.getProcDefId());
		map.put("subject", inst.getSubject());
		map.put("status", inst.getStatus());
		map.put("image", diagramService.getDiagramSvg(inst.getProcDefId(), inst.getId()));
		return map;
	}

	/** The nodes a start goes on to, gateways replaced by the nodes behind them; selectable ones go to {@code nodeSupportSelectPath}. */
	public static List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes, Map<String, String> nodeSupportSelectPath,
			boolean replaceGateway) {
		List<IBpmNodeDefine> result = new ArrayList<IBpmNodeDefine>();
		// Shared across all starting nodes so each node appears once in the result; the
		// gateway-visited set is fresh for each starting node.
		Set<String> added = new LinkedHashSet<String>();
		if (outgoingNodes == null) {
			return result;
		}
		for (IBpmNodeDefine node : outgoingNodes) {
			collect(node, null, nodeSupportSelectPath, replaceGateway, result, added, new LinkedHashSet<String>());
		}
		return result;
	}

	/**
	 * Walks through gateways: a plain node is added once and mapped to the nearest exclusive or
	 * inclusive gateway above it, with the first mapping kept; nodeSupportSelectPath must be a
	 * mutable map once such a gateway is reached.
	 */
	private static void collect(IBpmNodeDefine node, String selectGatewayId, Map<String, String> nodeSupportSelectPath, boolean replaceGateway,
			List<IBpmNodeDefine> result, Set<String> added, Set<String> visitedGateways) {
		if (node == null) {
			return;
		}
		if (!isGateway(node)) {
			if (selectGatewayId != null) {
				nodeSupportSelectPath.putIfAbsent(node.getNodeId(), selectGatewayId);
			}
			if (added.add(node.getNodeId())) {
				result.add(node);
			}
			return;
		}
		// Stops at a gateway already seen in this walk, so loops between gateways end.
		if (!visitedGateways.add(node.getNodeId())) {
			return;
		}
		// Without replacement the gateway itself is a result node, and the plain nodes behind it
		// are only mapped, not added.
		if (!replaceGateway && added.add(node.getNodeId())) {
			result.add(node);
		}
		boolean selectable = NodeType.EXCLUSIVE_GATEWAY.equals(node.getType()) || NodeType.INCLUSIVE_GATEWAY.equals(node.getType());
		// A parallel gateway passes on the selecting gateway above it; for start→G1(exclusive)→[A,
		// P(parallel)→[B, C]] with replacement, the result is [A, B, C] and A, B and C all map to
		// G1.
		String gatewayId = selectable ? node.getNodeId() : selectGatewayId;
		if (node.getOutgoingNodeList() == null) {
			return;
		}
		for (IBpmNodeDefine next : node.getOutgoingNodeList()) {
			// Without replacement only gateways are followed; for the example above the result is
			// [G1, P], with the same mapping.
			if (replaceGateway || isGateway(next)) {
				collect(next, gatewayId, nodeSupportSelectPath, replaceGateway, result, added, visitedGateways);
			} else if (gatewayId != null) {
				nodeSupportSelectPath.putIfAbsent(next.getNodeId(), gatewayId);
			}
		}
	}

	private static boolean isGateway(IBpmNodeDefine node) {
		return NodeType.EXCLUSIVE_GATEWAY.equals(node.getType()) || NodeType.INCLUSIVE_GATEWAY.equals(node.getType())
				|| NodeType.PARALLEL_GATEWAY.equals(node.getType());
	}

	/** Registers the start command of an instance not yet stored, for working out its node users; {@link #calcUsers} drops it. */
	public static void setCmd(IBpmDefineReader bpmDefineReader, IBoInstanceService boInstanceService, String defId, String instId, String busData) {
		// Only validates that defId has a process definition: with a defId set the key branch and
		// its null service are never reached.
		getDefId(null, bpmDefineReader, defId, null);
		// Only the business data is set; the key, node users, destination and subject stay null.
		IbpsProcInstCmd cmd = newCmd(defId, bpmDefineReader.getBpmProcDefine(defId), null, busData, null, null, null);
		cmd.setInstId(instId);
		// Stays in the context until calcUsers for the same instId removes it.
		BpmnContextUtil.setActionCmd(instId, cmd);
	}

	/** Puts the users of the nodes on the result as the variable {@code variableName}, by node id. */
	public static void calcUsers(BpmIdentityService bpmIdentityService, BpmIdentityExtractService bpmIdentityExtractService, String userId, String defId,
			String instId, List<IBpmNodeDefine> nodes, APIResult<?> result, String variableName, boolean extractUser, boolean userTaskOnly) {
		try {
			Map<String, List<BpmIdentity>> usersMap = new LinkedHashMap<String, List<BpmIdentity>>();
			if (nodes != null) {
				for (IBpmNodeDefine node : nodes) {
					// Nodes other than user tasks get an empty list, or no entry when userTaskOnly
					// is set.
					if (!NodeType.USER_TASK.equals(node.getType())) {
						if (!userTaskOnly) {
							usersMap.put(node.getNodeId(), new ArrayList<BpmIdentity>());
						}
						continue;
					}
					List<BpmIdentity> identities = bpmIdentityService.searchByNode(defId, node.getNodeId(), instId, userId);
					// With extractUser, group identities are replaced by the users they resolve
					// to.
					if (extractUser && BeanUtils.isNotEmpty(identities)) {
						identities = bpmIdentityExtractService.extractUser(identities);
					}
					usersMap.put(node.getNodeId(), identities == null ? new ArrayList<BpmIdentity>() : identities);
				}
			}
			// Keyed by node id in the order of the given nodes.
			result.addVariable(variableName, usersMap);
		} finally {
			// Runs even when a lookup throws, and whether or not setCmd registered a command.
			BpmnContextUtil.removeActionCmd(instId);
		}
	}

	/** Throws when the definition was started (drafts aside) for the business key; false otherwise. */
	public static boolean isStarted(BpmInstRepository bpmInstRepository, String id, String defKey) {
		// Without both keys there is nothing to check, and no query runs.
		if (StringUtil.isBlank(id) || StringUtil.isBlank(defKey)) {
			return false;
		}
		List<BpmInstPo> running = bpmInstRepository.findByDefKeyBizKey(defKey, id);
		boolean started = false;
		for (BpmInstPo inst : running) {
			// Any running instance other than a draft counts as started.
			if (!ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus())) {
				started = true;
			}
		}
		// Ended instances are only checked when nothing runs for the key; running drafts alone
		// mean not started.
		if (!started && running.isEmpty()) {
			IBpmProcInst ended = bpmInstRepository.getByDefKeyBizKey(defKey, id);
			started = ended != null;
		}
		if (started) {
			String message = I18nUtil.getMessage(STARTED_KEY, defKey, id);
			if (STARTED_KEY.equals(message)) {
				message = "The process " + defKey + " was already started for the business data " + id;
			}
			throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), message);
		}
		return false;
	}
}

package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.BpmUserDataHandoverType;
import com.lc.ibps.bpmn.model.statistics.handover.DefaultHandoverMessage;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverLogPo;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmUserDataHandoverLogRepository;
import com.lc.ibps.bpmn.repository.BpmUserDataHandoverRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * The user data handover: the kinds of BPM data it moves ({@link BpmUserDataHandoverPo}) and the handover itself
 * ({@link #userHandover}), which gives one user's data of each enabled kind to another user and logs what it
 * moved. Built-in kinds: the open tasks ({@code task}) and the node users of the process definitions
 * ({@code define}); any other kind runs its own SQL.
 */
@Service
public class BpmUserDataHandover extends AbstractDomain<BpmUserDataHandoverPo> {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmUserDataHandover.class);

	/** At most this many data rows are named per kind in the log (the count is always complete). */
	private static final int MAX_LOGGED_ITEMS = 200;

	/** The user attributes of the BPMN XML: {@code activiti:assignee} and {@code activiti:candidateUsers}. */
	private static final Pattern XML_USER_ATTRIBUTE = Pattern.compile("(\\s(?:[\\w.-]+:)?(?:assignee|candidateUsers)\\s*=\\s*)([\"'])(.*?)\\2");

	private BpmUserDataHandoverRepository bpmUserDataHandoverRepository;
	private BpmUserDataHandoverLogRepository bpmUserDataHandoverLogRepository;
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	private BpmDefineRepository bpmDefineRepository;
	private IPartyUserService partyUserService;
	private TransactionTemplate transactionTemplate;

	@Autowired
	public void setBpmUserDataHandoverRepository(BpmUserDataHandoverRepository bpmUserDataHandoverRepository) {
		this.bpmUserDataHandoverRepository = bpmUserDataHandoverRepository;
	}

	@Autowired
	public void setBpmUserDataHandoverLogRepository(BpmUserDataHandoverLogRepository bpmUserDataHandoverLogRepository) {
		this.bpmUserDataHandoverLogRepository = bpmUserDataHandoverLogRepository;
	}

	@Autowired
	public void setBpmDefineXmlRepository(BpmDefineXmlRepository bpmDefineXmlRepository) {
		this.bpmDefineXmlRepository = bpmDefineXmlRepository;
	}

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	/** Each kind is handed over in a transaction of its own. */
	@Autowired
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	@Override
	protected JdbcRepository<BpmUserDataHandoverPo> getRepository() {
		return bpmUserDataHandoverRepository;
	}

	/**
	 * Saves a kind: a built-in kind keeps its key. Enabled unless said otherwise; creation and change are stamped.
	 */
	@Override
	public void save(BpmUserDataHandoverPo po) {
		if (StringUtil.isBlank(po.getType())) {
			throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(), String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(), "type"), "type");
		}
		po.setType(po.getType().trim());
		BpmUserDataHandoverPo stored = StringUtil.isBlank(po.getId()) ? null : bpmUserDataHandoverRepository.get(po.getId());
		if (stored != null && BpmUserDataHandoverType.contains(stored.getType()) && !stored.getType().equals(po.getType())) {
			throw new BaseException(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE.getCode(),
					String.format(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE.getText(), stored.getTypeName()), stored.getTypeName());
		}
		if (StringUtil.isBlank(po.getIsEnabled())) {
			po.setIsEnabled(BpmUserDataHandoverPo.ENABLED);
		}
		Date now = new Date();
		String userId = ContextUtil.getCurrentUserId();
		if (stored != null) {
			po.setCreateBy(stored.getCreateBy());
			po.setCreateTime(stored.getCreateTime());
			if (StringUtil.isBlank(po.getTenantId())) {
				po.setTenantId(stored.getTenantId());
			}
		} else {
			po.setCreateBy(userId);
			po.setCreateTime(now);
			if (StringUtil.isBlank(po.getTenantId())) {
				po.setTenantId(TenantContext.getCurrentTenantId());
			}
		}
		po.setUpdateBy(userId);
		po.setUpdateTime(now);
		super.save(po);
	}

	/** Enables ({@code Y}) or disables ({@code N}) a kind; an unknown id changes nothing. */
	public void setEnable(String id, String isEnabled) {
		BpmUserDataHandoverPo po = bpmUserDataHandoverRepository.get(id);
		if (po == null) {
			return;
		}
		po.setIsEnabled(isEnabled);
		po.setUpdateBy(ContextUtil.getCurrentUserId());
		po.setUpdateTime(new Date());
		bpmUserDataHandoverRepository.update(po);
	}

	/**
	 * Hands the data of the user {@code handoverId} to the user {@code recipientId}: of each enabled kind (only the
	 * kinds whose ids the comma-separated scope names, when it is not blank), in their order, each kind in a
	 * transaction of its own; a kind that fails is logged with its cause and does not stop the others. Writes one
	 * log row with what moved; the message types are kept in it.
	 */
	public void userHandover(DefaultHandoverMessage<?> message, String handoverScope) {
		String from = message.getHandoverId();
		String to = message.getRecipientId();
		List<BpmUserDataHandoverPo> kinds = kindsOf(handoverScope);
		List<Map<String, Object>> content = new ArrayList<Map<String, Object>>();
		int total = 0;
		boolean failed = false;
		for (BpmUserDataHandoverPo kind : kinds) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("type", kind.getType());
			result.put("typeName", kind.getTypeName());
			try {
				Handed handed = transactionTemplate.execute(status -> handover(kind, from, to));
				result.put("count", handed.count);
				result.put("items", handed.items.size() > MAX_LOGGED_ITEMS ? handed.items.subList(0, MAX_LOGGED_ITEMS) : handed.items);
				total += handed.count;
			} catch (RuntimeException e) {
				LOGGER.error("User data handover of {} from {} to {} failed: {}", kind.getType(), from, to, e.getMessage(), e);
				failed = true;
				result.put("count", 0);
				result.put("error", ExceptionUtil.analysisCause(e));
			}
			content.add(result);
		}

		BpmUserDataHandoverLogPo log = new BpmUserDataHandoverLogPo();
		log.setHandoverId(from);
		log.setHandoverName(fullname(from));
		log.setHandoverType(message.getHandoverType());
		log.setRecipientId(to);
		log.setRecipientName(fullname(to));
		log.setRecipientType(message.getRecipientType());
		log.setMessageTypes(message.getMessageTypes());
		log.setTypes(kinds.stream().map(BpmUserDataHandoverPo::getType).collect(Collectors.joining(",")));
		log.setContent(JacksonUtil.toJson(content));
		log.setTotal(total);
		log.setStatus(failed ? BpmUserDataHandoverLogPo.STATUS_FAILURE : BpmUserDataHandoverLogPo.STATUS_SUCCESS);
		log.setTenantId(StringUtil.isNotBlank(message.getTenantId()) ? message.getTenantId() : TenantContext.getCurrentTenantId());
		log.setCreateBy(ContextUtil.getCurrentUserId());
		log.setCreateTime(new Date());
		bpmUserDataHandoverLogRepository.create(log);
	}

	/** The enabled kinds the scope names (all enabled ones for a blank scope), in their order. */
	private List<BpmUserDataHandoverPo> kindsOf(String handoverScope) {
		if (StringUtil.isBlank(handoverScope)) {
			return bpmUserDataHandoverRepository.findEnabled();
		}
		List<String> ids = Arrays.stream(handoverScope.split(",")).map(String::trim).filter(StringUtil::isNotBlank).distinct()
				.collect(Collectors.toList());
		return bpmUserDataHandoverRepository.findByIds(ids).stream()
				.filter(po -> BpmUserDataHandoverPo.ENABLED.equals(po.getIsEnabled()))
				.sorted(Comparator.comparing(BpmUserDataHandoverPo::getSn, Comparator.nullsLast(Comparator.naturalOrder()))
						.thenComparing(BpmUserDataHandoverPo::getCreateTime, Comparator.nullsLast(Comparator.naturalOrder()))
						.thenComparing(BpmUserDataHandoverPo::getId))
				.collect(Collectors.toList());
	}

	/** Hands over one kind; how many data rows it moved, and their names. */
	private Handed handover(BpmUserDataHandoverPo kind, String from, String to) {
		if (BpmUserDataHandoverType.TASK.getKey().equals(kind.getType())) {
			return new Handed(handoverTasks(from, to));
		}
		if (BpmUserDataHandoverType.DEFINE.getKey().equals(kind.getType())) {
			return new Handed(handoverDefineUsers(from, to));
		}
		return handoverBySql(kind, from, to);
	}

	/** The open tasks: those the user handles, owns, has locked or may take become the recipient's. */
	private List<String> handoverTasks(String from, String to) {
		List<String> items = new ArrayList<String>();
		for (Map<String, Object> task : bpmUserDataHandoverRepository.findTasksOfUser(from)) {
			Object subject = task.get("SUBJECT_");
			Object name = task.get("NAME_");
			items.add(StringUtil.build(subject == null ? task.get("ID_") : subject, name == null ? "" : " - " + name));
		}
		if (!items.isEmpty()) {
			bpmUserDataHandoverRepository.handoverTasks(from, to);
		}
		return items;
	}

	/** The node users of the definitions: the user's id in the assignee and candidate users of their BPMN XML. */
	private List<String> handoverDefineUsers(String from, String to) {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		filter.addFilterWithRealValue("DEF_XML_", from, from, QueryOP.LIKE);
		List<String> items = new ArrayList<String>();
		for (BpmDefineXmlPo xml : bpmDefineXmlRepository.query(filter)) {
			String changed = replaceXmlUser(xml.getDefXml(), from, to);
			if (changed.equals(xml.getDefXml())) {
				continue;
			}
			xml.setDefXml(changed);
			bpmDefineXmlRepository.update(xml);
			BpmDefinePo define = bpmDefineRepository.get(xml.getId());
			items.add(define == null || StringUtil.isBlank(define.getName()) ? xml.getId() : define.getName() + " (" + xml.getId() + ")");
		}
		return items;
	}

	/** The XML with the user's id replaced by the recipient's in every assignee and candidate-users attribute. */
	private static String replaceXmlUser(String xml, String from, String to) {
		if (xml == null) {
			return "";
		}
		Matcher m = XML_USER_ATTRIBUTE.matcher(xml);
		StringBuilder out = new StringBuilder(xml.length());
		int last = 0;
		while (m.find()) {
			String[] users = m.group(3).split(",", -1);
			boolean found = false;
			Set<String> replaced = new LinkedHashSet<String>();
			for (String user : users) {
				String id = user.trim();
				if (id.equals(from)) {
					found = true;
					id = to;
				}
				if (!id.isEmpty()) {
					replaced.add(id);
				}
			}
			if (!found) {
				continue;
			}
			out.append(xml, last, m.start());
			out.append(m.group(1)).append(m.group(2)).append(String.join(",", replaced)).append(m.group(2));
			last = m.end();
		}
		out.append(xml, last, xml.length());
		return out.toString();
	}

	/**
	 * A kind with SQL of its own: the rows its SELECT lists (named by the select field, else by their first
	 * column) are the data moved, then its hand-over statement runs; without a SELECT, the rows the statement
	 * changed are counted.
	 */
	private Handed handoverBySql(BpmUserDataHandoverPo kind, String from, String to) {
		List<String> items = new ArrayList<String>();
		if (StringUtil.isBlank(kind.getUpdateSql())) {
			LOGGER.warn("The handover type {} has no statement to hand its data over; nothing is moved", kind.getType());
			return new Handed(items);
		}
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("handoverId", from);
		params.put("recipientId", to);
		if (StringUtil.isNotBlank(kind.getSelectSql())) {
			String field = kind.getSelectField();
			// the rows' maps look their columns up regardless of case
			for (Map<String, Object> row : bpmUserDataHandoverRepository.queryData(kind.getSelectSql(), params)) {
				items.add(String.valueOf(StringUtil.isBlank(field) ? row.values().iterator().next() : row.get(field.trim())));
			}
			bpmUserDataHandoverRepository.updateData(kind.getUpdateSql(), params);
			return new Handed(items);
		}
		return new Handed(bpmUserDataHandoverRepository.updateData(kind.getUpdateSql(), params), items);
	}

	/** The user's full name from the org service, or null when unknown. */
	private String fullname(String userId) {
		try {
			APIResult<PartyUserPo> user = partyUserService.get(userId);
			return user != null && user.isSuccess() && user.getData() != null ? user.getData().getFullname() : null;
		} catch (RuntimeException e) {
			LOGGER.warn("User {} could not be looked up: {}", userId, e.getMessage());
			return null;
		}
	}

	/** What one kind's handover moved: the number of data rows and the names of those it can name. */
	private static class Handed {
		private final int count;
		private final List<String> items;

		Handed(List<String> items) {
			this(items.size(), items);
		}

		Handed(int count, List<String> items) {
			this.count = count;
			this.items = items;
		}
	}
}

// Stand-in for the BPM engine's identity service: who a node's tasks go to, from the node's user settings.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * The parties of a user node: its assignee ({@code ${starter}} being the starter: the one given, else the creator of
 * the stored instance, else the current user), or else its candidate users. The definitions name users only, so
 * every party is a user.
 */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService {

	private BpmDefineReaderImpl bpmDefineReader;
	private BpmInstRepository bpmInstRepository;
	private EngineUsers engineUsers;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	@Override
	public List<BpmIdentity> searchByNode(String defId, String nodeId, String instId, String startUserId) {
		List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		EngineNodeDefine node = define == null ? null : define.getNode(nodeId);
		if (node == null || !NodeType.USER_TASK.equals(node.getType())) {
			return identities;
		}
		for (String userId : nodeUserIds(node, starterOf(instId, startUserId))) {
			identities.add(new BpmIdentity(userId, engineUsers.name(userId), BpmIdentity.TYPE_USER));
		}
		return identities;
	}

	/**
	 * The ids of the users a user node names: its assignee (the starter for {@code ${starter}}), or else its
	 * candidates; empty when it names nobody (or the starter is unknown).
	 */
	public static List<String> nodeUserIds(EngineNodeDefine node, String starterId) {
		List<String> ids = new ArrayList<String>();
		String assignee = node.getAssignee();
		if (StringUtil.isNotBlank(assignee)) {
			String userId = EngineNodeDefine.STARTER_EXPRESSION.equals(assignee) ? starterId : assignee;
			if (StringUtil.isNotBlank(userId)) {
				ids.add(userId);
			}
			return ids;
		}
		ids.addAll(node.getCandidateUsers());
		return ids;
	}

	/** The starter: the one given, else the creator of the stored instance, else the current user. */
	private String starterOf(String instId, String startUserId) {
		if (StringUtil.isNotBlank(startUserId)) {
			return startUserId;
		}
		BpmInstPo inst = StringUtil.isBlank(instId) ? null : bpmInstRepository.get(instId);
		if (inst == null && StringUtil.isNotBlank(instId)) {
			inst = bpmInstRepository.getHistoryById(instId);
		}
		return inst != null ? inst.getCreateBy() : engineUsers.currentId();
	}
}

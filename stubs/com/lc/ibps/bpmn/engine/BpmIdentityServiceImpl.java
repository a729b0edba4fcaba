// Stand-in for the BPM engine's identity services: who a node's tasks go to, the users parties stand for, user names.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.org.api.IPartyUserService;

/** The users a node names (definitions name users only) and user names from the org service, which lists no groups. */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService, BpmIdentityExtractService {

	private BpmDefineReaderImpl bpmDefineReader;
	private IPartyUserService partyUserService;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	@Override
	public List<BpmIdentity> searchByNode(String defId, String nodeId, String instId, String startUserId) {
		List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
		EngineNodeDefine node = (EngineNodeDefine) bpmDefineReader.getNode(defId, nodeId);
		for (String userId : node == null ? new ArrayList<String>() : node.userIds(startUserId)) {
			identities.add(new BpmIdentity(userId, name(userId), BpmIdentity.TYPE_USER));
		}
		return identities;
	}

	@Override
	public List<BpmIdentity> extractUser(List<BpmIdentity> identities) {
		Map<String, BpmIdentity> users = new LinkedHashMap<String, BpmIdentity>();
		for (BpmIdentity identity : identities) {
			if (StringUtil.isBlank(identity.getType()) || BpmIdentity.TYPE_USER.equals(identity.getType())) {
				String name = StringUtil.isNotBlank(identity.getName()) ? identity.getName() : name(identity.getId());
				users.putIfAbsent(identity.getId(), new BpmIdentity(identity.getId(), name, BpmIdentity.TYPE_USER));
			}
		}
		return new ArrayList<BpmIdentity>(users.values());
	}

	/** The full name of the user, or the id when unknown. */
	public String name(String userId) {
		if (StringUtil.isBlank(userId)) {
			return null;
		}
		User user = ContextUtil.getCurrentUser();
		if (user == null || !userId.equals(user.getUserId())) {
			user = partyUserService.get(userId).getData();
		}
		return user != null && StringUtil.isNotBlank(user.getFullname()) ? user.getFullname() : userId;
	}

	public String names(Collection<String> userIds) {
		List<String> names = new ArrayList<String>();
		for (String userId : userIds) {
			names.add(name(userId));
		}
		return String.join(",", names);
	}
}

// Stand-in for the BPM engine's identity extraction: parties turned into the users they stand for.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * Turns parties into users, each once, in their order: users stay (their name filled in when missing). The org
 * service this stand-in talks to lists users only, no groups, so a group party has no members and yields nobody.
 */
@Service
public class BpmIdentityExtractServiceImpl implements BpmIdentityExtractService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmIdentityExtractServiceImpl.class);

	private EngineUsers engineUsers;

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	@Override
	public List<BpmIdentity> extractUser(List<BpmIdentity> identities) {
		Map<String, BpmIdentity> users = new LinkedHashMap<String, BpmIdentity>();
		if (identities == null) {
			return new ArrayList<BpmIdentity>();
		}
		for (BpmIdentity identity : identities) {
			if (identity == null || StringUtil.isBlank(identity.getId())) {
				continue;
			}
			if (StringUtil.isBlank(identity.getType()) || BpmIdentity.TYPE_USER.equals(identity.getType())) {
				String name = StringUtil.isNotBlank(identity.getName()) ? identity.getName() : engineUsers.name(identity.getId());
				users.putIfAbsent(identity.getId(), new BpmIdentity(identity.getId(), name, BpmIdentity.TYPE_USER));
			} else {
				LOGGER.debug("Party {} of type {} has no members known to the org service", identity.getId(), identity.getType());
			}
		}
		return new ArrayList<BpmIdentity>(users.values());
	}
}

// Stand-in for the BPM engine's user look-up: names of users from the org service.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/** The users the engine names: the current user, and users by id from the org service. */
@Component
public class EngineUsers {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineUsers.class);

	private IPartyUserService partyUserService;

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	/** The signed-in user of this thread, or null. */
	public User current() {
		return ContextUtil.getCurrentUser();
	}

	/** The id of the signed-in user of this thread, or null. */
	public String currentId() {
		return ContextUtil.getCurrentUserId();
	}

	/** The user with that id, or null when the org service does not know him. */
	public User get(String userId) {
		if (StringUtil.isBlank(userId)) {
			return null;
		}
		try {
			APIResult<PartyUserPo> result = partyUserService.get(userId);
			return result != null && result.isSuccess() ? result.getData() : null;
		} catch (RuntimeException e) {
			LOGGER.warn("User {} not resolved: {}", userId, e.getMessage());
			return null;
		}
	}

	/** The full name of the user, or the id itself when he is unknown; null for a blank id. */
	public String name(String userId) {
		if (StringUtil.isBlank(userId)) {
			return null;
		}
		User current = current();
		if (current != null && userId.equals(current.getUserId()) && StringUtil.isNotBlank(current.getFullname())) {
			return current.getFullname();
		}
		User user = get(userId);
		return user != null && StringUtil.isNotBlank(user.getFullname()) ? user.getFullname() : userId;
	}

	/** The names of the users, comma-separated in their order. */
	public String names(Collection<String> userIds) {
		List<String> names = new ArrayList<String>();
		if (userIds != null) {
			for (String userId : userIds) {
				if (StringUtil.isNotBlank(userId)) {
					names.add(name(userId));
				}
			}
		}
		return String.join(",", names);
	}
}

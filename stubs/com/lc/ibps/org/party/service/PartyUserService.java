/*
 * Stand-in for the org service (another program of the platform): its users, held as data in org-users.json
 * (stubs/, on the class path).
 */
package com.lc.ibps.org.party.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * The org service's users, read once from the class-path resource {@value #USERS_RESOURCE}.
 */
@Service
public class PartyUserService implements IPartyUserService, InitializingBean {

	public static final String USERS_RESOURCE = "org-users.json";

	private Map<String, PartyUserPo> users = Collections.emptyMap();

	@Override
	public void afterPropertiesSet() throws IOException {
		try (InputStream in = new ClassPathResource(USERS_RESOURCE).getInputStream()) {
			List<PartyUserPo> list = new ObjectMapper().readValue(in, new TypeReference<List<PartyUserPo>>() {
			});
			Map<String, PartyUserPo> byId = new LinkedHashMap<String, PartyUserPo>();
			for (PartyUserPo user : list) {
				byId.put(user.getId(), user);
			}
			users = Collections.unmodifiableMap(byId);
		}
	}

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		APIResult<PartyUserPo> result = new APIResult<PartyUserPo>();
		result.setData(userId == null ? null : users.get(userId));
		return result;
	}
}

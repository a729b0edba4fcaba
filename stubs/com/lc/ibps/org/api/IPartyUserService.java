/*
 * Stand-in for the org service (another program of the platform): the part of its user API this service calls.
 */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * The org service's users.
 */
public interface IPartyUserService {

	/** The user with the given id; the result's data is null when there is no such user. */
	APIResult<PartyUserPo> get(String userId);
}

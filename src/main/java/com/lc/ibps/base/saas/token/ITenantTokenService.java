package com.lc.ibps.base.saas.token;

/**
 * Issues the access token with which this service calls the platform's services when no user request
 * carries one (scheduled jobs, background work).
 */
public interface ITenantTokenService {

	/** A valid access token. */
	String getAccessToken();
}

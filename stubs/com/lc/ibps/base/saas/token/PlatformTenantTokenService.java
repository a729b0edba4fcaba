/*
 * Stand-in for the platform's tenant/token service (another program of the platform): issues the service's
 * access token.
 */
package com.lc.ibps.base.saas.token;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Issues an access token and renews it when it has expired (after {@value #TTL_SECONDS} seconds).
 */
@Component
public class PlatformTenantTokenService implements ITenantTokenService {

	private static final long TTL_SECONDS = 1800;

	private String token;
	private long expiresAt;

	@Override
	public synchronized String getAccessToken() {
		long now = System.currentTimeMillis();
		if (token == null || now >= expiresAt) {
			token = UUID.randomUUID().toString().replace("-", "");
			expiresAt = now + TTL_SECONDS * 1000L;
		}
		return token;
	}
}

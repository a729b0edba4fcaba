/*
 * Stand-in for the platform's tenant/token service (another program of the platform): issues the service's
 * access token.
 */
package com.lc.ibps.base.saas.token;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Issues an access token and renews it when it has expired (setting {@code platform.token.ttl-seconds},
 * 1800 by default).
 */
@Component
public class PlatformTenantTokenService implements ITenantTokenService {

	private long ttlSeconds = 1800;
	private String token;
	private long expiresAt;

	@Value("${platform.token.ttl-seconds:1800}")
	public void setTtlSeconds(long ttlSeconds) {
		this.ttlSeconds = ttlSeconds;
	}

	@Override
	public synchronized String getAccessToken() {
		long now = System.currentTimeMillis();
		if (token == null || now >= expiresAt) {
			token = UUID.randomUUID().toString().replace("-", "");
			expiresAt = now + Math.max(ttlSeconds, 1) * 1000L;
		}
		return token;
	}
}

package com.lc.ibps.api.base.entity;

import java.io.Serializable;

import com.lc.ibps.api.base.model.User;

/**
 * What one thread's context carries: the current user, the tenant id and the access token. A copy of it is
 * handed to another thread so that work done there runs as the same user and tenant.
 */
public class ContextBaseModelVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private User user;
	private String tenantId;
	private String accessToken;

	public ContextBaseModelVo() {
	}

	/** A copy of the given context (the user object itself is shared); an empty context for null. */
	public ContextBaseModelVo(ContextBaseModelVo source) {
		if (source != null) {
			this.user = source.user;
			this.tenantId = source.tenantId;
			this.accessToken = source.accessToken;
		}
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String toString() {
		return "ContextBaseModelVo[user=" + (user == null ? null : user.getUserId()) + ", tenantId=" + tenantId + "]";
	}
}

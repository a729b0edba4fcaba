/*
 * Stand-in for signing in (done by the platform's gateway and auth service in production): the request
 * header X-Authorization-userid names the user.
 */
package com.lc.ibps.base.web.signin;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * Installs, for the request, the user that the header {@value #USER_HEADER} names (looked up in the org
 * service) and the tenant id of the header {@value #TENANT_HEADER}. No header or an unknown user: the
 * request has no user. The context is cleaned after the request.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class HeaderSignInFilter extends OncePerRequestFilter {

	public static final String USER_HEADER = "X-Authorization-userid";
	public static final String TENANT_HEADER = "X-Authorization-tenantid";

	private IPartyUserService partyUserService;

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// a pooled thread starts clean even if an earlier request left something behind
		clean();
		try {
			String userId = request.getHeader(USER_HEADER);
			if (StringUtil.isNotBlank(userId)) {
				APIResult<PartyUserPo> result = partyUserService.get(userId.trim());
				if (result != null && result.isSuccess() && result.getData() != null) {
					ContextUtil.setCurrentUser(result.getData());
				}
			}
			String tenantId = request.getHeader(TENANT_HEADER);
			if (StringUtil.isNotBlank(tenantId)) {
				ContextUtil.setCurrentTenantId(tenantId.trim());
			}
			chain.doFilter(request, response);
		} finally {
			clean();
		}
	}

	private static void clean() {
		ContextUtil.cleanAll();
		TenantContext.clear();
	}
}

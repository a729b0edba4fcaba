package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * The per-thread context: current user, tenant id and access token. A request gets it from the sign-in
 * filter; work handed to another thread takes a copy ({@link #getContextVo()}) and installs it there
 * ({@link #setContextVo(ContextBaseModelVo)}). {@link #cleanAll()} must follow on every thread that set it.
 */
public class ContextUtil {

	private static final ThreadLocal<ContextBaseModelVo> CONTEXT = new ThreadLocal<ContextBaseModelVo>();

	private ContextUtil() {
	}

	/** This thread's context, created empty on first use. */
	private static ContextBaseModelVo context() {
		ContextBaseModelVo vo = CONTEXT.get();
		if (vo == null) {
			vo = new ContextBaseModelVo();
			CONTEXT.set(vo);
		}
		return vo;
	}

	/** The current user, or null when nobody is signed in. */
	public static User getCurrentUser() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo == null ? null : vo.getUser();
	}

	/** The current user's id, or null when nobody is signed in. */
	public static String getCurrentUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	/** Whether the current user is a super user; false when nobody is signed in. */
	public static boolean isSuper() {
		User user = getCurrentUser();
		return user != null && user.isSuper();
	}

	public static void setCurrentUser(User user) {
		context().setUser(user);
	}

	/** The tenant id held in the context (not a tenant forced with TenantContext; see TenantContext.getCurrentTenantId). */
	public static String getCurrentTenantId() {
		ContextBaseModelVo vo = CONTEXT.get();
		return vo == null ? null : vo.getTenantId();
	}

	public static void setCurrentTenantId(String tenantId) {
		context().setTenantId(tenantId);
	}

	public static void setCurrentAccessToken(String accessToken) {
		context().setAccessToken(accessToken);
	}

	/**
	 * A copy of this thread's context, to hand to another thread. Its tenant id is the tenant this thread
	 * currently works for, a forced tenant included.
	 */
	public static ContextBaseModelVo getContextVo() {
		ContextBaseModelVo copy = new ContextBaseModelVo(CONTEXT.get());
		copy.setTenantId(TenantContext.getCurrentTenantId());
		return copy;
	}

	/** Installs a copy of the given context on this thread; null leaves an empty context. */
	public static void setContextVo(ContextBaseModelVo vo) {
		CONTEXT.set(new ContextBaseModelVo(vo));
	}

	/** Removes this thread's context. */
	public static void cleanAll() {
		CONTEXT.remove();
	}
}

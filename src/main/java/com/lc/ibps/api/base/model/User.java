package com.lc.ibps.api.base.model;

/**
 * A signed-in user as the service sees it: id, full name and whether the user is a super user.
 */
public interface User {

	/** The user's id. */
	String getUserId();

	/** The user's full (display) name. */
	String getFullname();

	/** Whether the user is a super user (sees and may act on everything). */
	boolean isSuper();
}

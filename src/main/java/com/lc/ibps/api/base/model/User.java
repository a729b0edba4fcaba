package com.lc.ibps.api.base.model;

/**
 * A signed-in user as the service sees it: id, account, full name and whether the user is a super user.
 */
public interface User {

	/** The user's id. */
	String getUserId();

	/** The user's full (display) name. */
	String getFullname();

	/** The user's sign-in account. */
	String getAccount();

	/** Whether the user is a super user (sees and may act on everything). */
	boolean isSuper();
}

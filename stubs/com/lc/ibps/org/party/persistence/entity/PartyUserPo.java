/*
 * Stand-in for the org service (another program of the platform): its user entity.
 */
package com.lc.ibps.org.party.persistence.entity;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lc.ibps.api.base.model.User;

/**
 * A user of the org service: id, full name and whether the user is a super user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyUserPo implements User, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String fullname;
	private boolean superUser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The same as {@link #getId()}. */
	@JsonIgnore
	@Override
	public String getUserId() {
		return id;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	@JsonProperty("isSuper")
	@Override
	public boolean isSuper() {
		return superUser;
	}

	@JsonProperty("isSuper")
	public void setSuper(boolean superUser) {
		this.superUser = superUser;
	}

	@Override
	public String toString() {
		return "PartyUserPo[id=" + id + ", fullname=" + fullname + ", isSuper=" + superUser + "]";
	}
}

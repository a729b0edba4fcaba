// Stands in for the platform's form service: the question "which rights has this user on this form here".
package com.lc.ibps.api.form.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A form-permission request; the rights map holds {@code flowKey} and {@code nodeId} for a form in a process. */
public class FormPermissionVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String formSource;
	private String userId;
	private String formKey;
	private Map<String, String> rightsMap = new HashMap<String, String>();

	public FormPermissionVo() {
	}

	public FormPermissionVo(String formSource, String userId, String formKey, Map<String, String> rightsMap) {
		this.formSource = formSource;
		this.userId = userId;
		this.formKey = formKey;
		if (rightsMap != null) {
			this.rightsMap = rightsMap;
		}
	}

	public String getFormSource() {
		return formSource;
	}

	public void setFormSource(String formSource) {
		this.formSource = formSource;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public Map<String, String> getRightsMap() {
		return rightsMap;
	}

	public void setRightsMap(Map<String, String> rightsMap) {
		this.rightsMap = rightsMap;
	}
}

package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.form.IFormModel;

/**
 * The forms of processes: which form a start or an instance shows, and the data that goes with it.
 */
public interface BpmFormService {

	/** The form of the definition's start (of the draft, when an instance id is given); null when there is none. */
	IFormModel getByDefId(String defId, String proInstId);

	/**
	 * The form of an instance as the user sees it: a map with {@code formModel} (the {@link IFormModel}) and
	 * {@code attributes} (a map of the settings the form needs).
	 */
	Map<String, Object> instFormInfoByInstId(String instId, String userId);

	/**
	 * Puts the instance's form data (business data, permissions) for the user into {@code attributes} and returns
	 * them; a task id narrows the permissions to that task's node.
	 */
	Map<String, Object> getFormInstData(String taskId, String instId, String userId, String formData, Map<String, Object> attributes);

	/** The form's opinions and the approval history of an instance as the user may see them. */
	Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId);
}

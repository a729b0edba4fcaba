package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.form.IFormModel;

/** The forms of processes and the data that goes with them. */
public interface BpmFormService {

	/** The form of the definition's start (or of the draft); null when there is none. */
	IFormModel getByDefId(String defId, String proInstId);

	/** The form of an instance as the user sees it: {@code formModel} and {@code attributes}. */
	Map<String, Object> instFormInfoByInstId(String instId, String userId);

	/** Puts the instance's form data and permissions into {@code attributes} and returns them. */
	Map<String, Object> getFormInstData(String taskId, String instId, String userId, String formData, Map<String, Object> attributes);

	/** The form's opinions and the approval history of an instance. */
	Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId);
}

// Stands in for the platform's form service: the cached field descriptions of its forms.
package com.lc.ibps.form.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;

/** The field descriptions of a form, as the form service caches them for the form renderer. */
public interface IFormFieldCacheService {

	/**
	 * The cache entries of a form: a new, modifiable map (callers add to it), holding {@code fieldCache} (field key
	 * to its label, type and whether it is required); empty for an unknown form.
	 */
	APIResult<Map<String, Object>> loadByFormId(String formId);
}

// Stands in for the platform's form service: the cached field descriptions of its forms.
package com.lc.ibps.form.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;

/** The field descriptions of a form, as the form service caches them. */
public interface IFormFieldCacheService {

	/** The cache entries of a form in a new, modifiable map: {@code fieldCache}. */
	APIResult<Map<String, Object>> loadByFormId(String formId);
}

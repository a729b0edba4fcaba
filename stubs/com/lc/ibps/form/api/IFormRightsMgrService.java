// Stands in for the platform's form service: the rights of users on form fields.
package com.lc.ibps.form.api;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.cloud.entity.APIResult;

/** Field rights of the form service. */
public interface IFormRightsMgrService {

	/** The rights on a form's fields for a user at a place, as JSON {@code {"fields":{..},"required":[..]}}. */
	APIResult<String> getPermission2(FormPermissionVo formPermissionVo);
}

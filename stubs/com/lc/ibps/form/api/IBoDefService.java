// Stands in for the platform's form service: its business-object definitions, reached over the network in production.
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/** Business-object definitions of the form service. */
public interface IBoDefService {

	/** The business object bound to a form; an error result when the form is unknown. */
	APIResult<BoDefPo> getByFormKey(String formKey);

	/** The business object with this code and version (any when null); an error result when unknown. */
	APIResult<BoDefPo> getByCode(String code, Integer version);
}

// Stands in for the platform's form service: its stored business data, reached over the network in production.
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.cloud.entity.APIResult;

/** Business data of the form service; the only save type is {@code table}. */
public interface IBoInstanceService {

	/** The stored record with this key; an error result when there is none. */
	APIResult<DataObjectModel> getDataObject(String saveType, String id, String code, Integer version);

	/** The stored record with this key of the business object bound to a form; an error result when there is none. */
	APIResult<DataObjectModel> getDataObjectByFormKey(String saveType, String formKey, String id);

	/** Stores a record (insert or update); the result's data is the record's id. */
	APIResult<String> saveDataObject(String saveType, DataObjectModel dataObject);
}

package com.lc.ibps.bpmn.demo.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * A record of the URL form demo: the business data a URL form submits with its process action.
 */
public class UrlFormPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	protected String title;
	protected String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

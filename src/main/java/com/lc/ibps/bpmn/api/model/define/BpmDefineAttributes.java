package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

/** The extended settings of a process definition that the start reads. */
public class BpmDefineAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean firstNodeUserAssign;
	private boolean skipFirstNode;

	/** Whether the starter picks the users of the first node. */
	public boolean isFirstNodeUserAssign() {
		return firstNodeUserAssign;
	}

	public void setFirstNodeUserAssign(boolean firstNodeUserAssign) {
		this.firstNodeUserAssign = firstNodeUserAssign;
	}

	/** Whether the start also completes the first user node. */
	public boolean isSkipFirstNode() {
		return skipFirstNode;
	}

	public void setSkipFirstNode(boolean skipFirstNode) {
		this.skipFirstNode = skipFirstNode;
	}
}

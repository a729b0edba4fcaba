package com.lc.ibps.bpmn.api.service;

/** Draws process diagrams. */
public interface DiagramService {

	/** The diagram of the definition as SVG, with the nodes the instance reached in their state's colours. */
	String getDiagramSvg(String defId, String instId);
}

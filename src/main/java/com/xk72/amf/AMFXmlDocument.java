package com.xk72.amf;

/**
 * An XML document (AMF0 xml-document, AMF3 XMLDocument), edited as its text.
 */
public class AMFXmlDocument implements AMFSimpleValue, AMFEditableValue, AMFReferenceable {
	private final String xml;

	public AMFXmlDocument(String xml) {
		this.xml = xml;
	}

	public String toString() {
		return xml;
	}

}

package com.xk72.amf;

/**
 * An AMF3 E4X XML value, which AMF0 has no form for.
 */
public final class AMFXml extends AMFXmlDocument {

	public AMFXml(String xml) {
		super(xml);
	}

}

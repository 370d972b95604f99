package com.xk72.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An array: a strict (dense) part and an associative (ECMA) part. An AMF0 array has only the one
 * part its type sends; an AMF3 array may have both.
 */
public final class AMFArray implements AMFReferenceable {
	private final List<Object> values = new ArrayList<>();
	private final Map<String, Object> properties = new LinkedHashMap<>();
	/** Whether it is an AMF0 ECMA array, which keeps its members in the associative part. */
	private final boolean ecma;
	/** Whether it was read as AMF3, so that it is written back as AMF3 inside AMF0 data too. */
	private final boolean amf3;

	public AMFArray(boolean ecma, boolean amf3) {
		this.ecma = ecma;
		this.amf3 = amf3;
	}

	public List<Object> getValues() {
		return values;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public boolean isECMA() {
		return ecma;
	}

	public boolean isAMF3() {
		return amf3;
	}

}

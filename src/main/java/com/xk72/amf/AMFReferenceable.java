package com.xk72.amf;

/**
 * A value that the AMF reference tables hold, so that an {@link AMFReference} can point at it.
 */
public interface AMFReferenceable {
}

package com.xk72.amf;

/**
 * A value that stands for a single scalar (undefined, a date, XML), so that the editor may switch
 * it to another simple type.
 */
public interface AMFSimpleValue {
}

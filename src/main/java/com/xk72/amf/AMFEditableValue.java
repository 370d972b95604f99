package com.xk72.amf;

/**
 * A value that the editor's value column edits as text. Its class is built again from the edited
 * text by a String constructor.
 */
public interface AMFEditableValue {
}

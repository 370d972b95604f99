package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFArray;
import com.xk72.amf.AMFByteArray;
import com.xk72.amf.AMFDate;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFObject;
import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFUndefined;
import com.xk72.amf.AMFXml;
import com.xk72.amf.AMFXmlDocument;
import com.xk72.charles.gui.transaction.viewers.common.AbstractTreeModel;
import com.xk72.charles.gui.transaction.viewers.common.NamedValue;

import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreePath;

/**
 * An AMF message or value as a tree: a message has its headers and bodies, each shown under its
 * name or target; objects and arrays have their members and elements. The nodes of headers, bodies,
 * members and elements are {@link AMFValueNode}s, which write an edit back into the AMF value.
 */
public class AMFTreeTableModel extends AbstractTreeModel {
	/**
	 * The child nodes made for each parent value, so that the tree gets the same node objects each
	 * time it asks.
	 */
	private final Map<Object, Object[]> children = new IdentityHashMap<>();

	public AMFTreeTableModel(Object root) {
		super(root);
	}

	public Object getChild(Object parent, int index) {
		Object value = parent instanceof NamedValue ? ((NamedValue)parent).getValue() : parent;
		Object[] nodes = children.computeIfAbsent(value, v -> new Object[getChildCount(parent)]);
		if (nodes[index] == null) {
			nodes[index] = super.getChild(parent, index);
		}
		return nodes[index];
	}

	/**
	 * The path to the node whose value is the given object, or null when the tree has none.
	 */
	public TreePath findPath(Object referencee) {
		return findPath(new TreePath(getRoot()), referencee);
	}

	private TreePath findPath(TreePath path, Object referencee) {
		Object node = path.getLastPathComponent();
		if ((node instanceof NamedValue ? ((NamedValue)node).getValue() : node) == referencee) {
			return path;
		}
		for (int i = 0; i < getChildCount(node); i++) {
			TreePath found = findPath(path.pathByAddingChild(getChild(node, i)), referencee);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The AMF type, with AMF3's integer apart from Number; null for the nodes that group others (the
	 * headers, the bodies, the methods).
	 */
	protected String getTypeName(Object object) {
		if (object instanceof AMFMessage) {
			return "Message";
		}
		else if (object instanceof AMFArray) {
			return ((AMFArray)object).isECMA() ? "ECMA Array" : "Array";
		}
		else if (object instanceof AMFObject) {
			return "Object";
		}
		else if (object instanceof Integer) {
			return "Integer";
		}
		else if (object instanceof AMFUndefined) {
			return "Undefined";
		}
		else if (object instanceof AMFDate) {
			return "Date";
		}
		else if (object instanceof AMFXml) {
			return "XML";
		}
		else if (object instanceof AMFXmlDocument) {
			return "XMLDocument";
		}
		else if (object instanceof AMFByteArray) {
			return "ByteArray";
		}
		else if (object instanceof AMFReference) {
			return "Reference";
		}
		else if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean) {
			return super.getTypeName(object);
		}
		return null;
	}

	/**
	 * A typed object shows its class name, a reference the type it refers to, a byte array its
	 * bytes in hex; other containers show their content in child rows only.
	 */
	protected Object getValue(Object object) {
		if (object instanceof AMFMessage) {
			return "Version " + ((AMFMessage)object).getVersion();
		}
		else if (object instanceof AMFTypedObject) {
			return ((AMFTypedObject)object).getClassDefinition().getClassName();
		}
		else if (object instanceof AMFReference) {
			return getTypeName(((AMFReference)object).getReferencee());
		}
		else if (object instanceof AMFByteArray) {
			return HexFormat.of().formatHex(((AMFByteArray)object).getBytes());
		}
		else if (object instanceof AMFObject || object instanceof AMFArray || getTypeName(object) == null) {
			return null;
		}
		return super.getValue(object);
	}

	protected Object getNodeChild(Object parent, int index) {
		if (parent instanceof AMFMessage) {
			AMFMessage message = (AMFMessage)parent;
			return index == 0 ? new NamedValue("Headers", message.getHeaders()) : new NamedValue("Bodies", message.getBodies());
		}
		else if (parent instanceof List) {
			return new AMFValueNode(((List)parent).get(index), null);
		}
		else if (parent instanceof AMFArray) {
			AMFArray array = (AMFArray)parent;
			if (index < array.getValues().size()) {
				return new AMFValueNode(array, index);
			}
			return new AMFValueNode(array, array.getProperties().keySet().toArray()[index - array.getValues().size()]);
		}
		else if (parent instanceof AMFObject) {
			return new AMFValueNode(parent, ((AMFObject)parent).getProperties().keySet().toArray()[index]);
		}
		return null;
	}

	protected int getNodeChildCount(Object parent) {
		if (parent instanceof AMFMessage) {
			return 2;
		}
		else if (parent instanceof List) {
			return ((List)parent).size();
		}
		else if (parent instanceof AMFArray) {
			return ((AMFArray)parent).getValues().size() + ((AMFArray)parent).getProperties().size();
		}
		else if (parent instanceof AMFObject) {
			return ((AMFObject)parent).getProperties().size();
		}
		return 0;
	}

}

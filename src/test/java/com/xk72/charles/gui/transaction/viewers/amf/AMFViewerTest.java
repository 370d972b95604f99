/*
 * Serialises AMF messages built in code, wraps them in application/x-amf transactions and checks
 * the tree tables that the AMF viewers and the AMF body editor build from them. The view helper
 * creates the table on the Swing event thread and then waits out what creation queued there. The
 * rows helper walks the tree on that thread, opening each row so nested members appear. Columns
 * read as name, type and value, and the editor test writes cells back and deserialises the saved
 * body to see the result.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.amf.*;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.editors.amf.AmfBodyEditor;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AMFViewerTest {

	/**
	 * Arguments come as target and value pairs, and each body gets response URI "/1", "/2" and so
	 * on by pair position. So amf(0, "a.b", x, "c.d", y) numbers a.b as 1 and c.d as 2, and an odd
	 * count runs past the array.
	 */
	static byte[] amf(int version, Object... bodies) throws Exception {
		AMFMessage message = new AMFMessage(version);
		for (int i = 0; i < bodies.length; i += 2) {
			message.getBodies().add(new AMFBody((String) bodies[i], "/" + (i / 2 + 1), bodies[i + 1]));
		}
		return new AMFSerializer().serialize(message);
	}

	static Transaction tx(byte[] request, byte[] response) throws Exception {
		Transaction t = new Transaction();
		String amf = "\nContent-Type: application/x-amf";
		t.setRequestHeader(HttpFields.parse("POST / HTTP/1.1" + amf));
		t.setRequestBody(request);
		t.setResponseHeader(HttpFields.parse("HTTP/1.1 200 OK" + amf));
		t.setResponseBody(response);
		return t;
	}

	/** Built on the event thread, as in the window, with the expansions it queues. */
	static JTable view(AbstractBodyViewer viewer, Transaction t, int type) throws Exception {
		assertTrue(viewer.hasContent(t, type));
		JTable[] table = new JTable[1];
		// A one-element array carries the table out of the lambda, which cannot assign a local.
		SwingUtilities.invokeAndWait(() -> table[0] = (JTable) viewer.createView(t, type).getViewport().getView());
		// An empty task queued after creation runs only once the tasks that creation queued on the
		// event thread have run.
		SwingUtilities.invokeAndWait(() -> {});
		return table[0];
	}

	/** The rows with every node expanded, a line each. */
	static String rows(JTable table) throws Exception {
		var tree = ((JTreeTable) table).getTree();
		StringBuilder s = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < tree.getRowCount(); r++) {
				// Expanding a row inserts its children right below it, and getRowCount is read
				// again on each pass, so the loop reaches them and leaves every node open.
				tree.expandRow(r);
				s.append(table.getValueAt(r, 0) + " " + table.getValueAt(r, 1) + " " + table.getValueAt(r, 2) + "\n");
			}
		});
		return s.toString();
	}

	static AMFArray array(Object... values) {
		AMFArray array = new AMFArray(false, false);
		array.getValues().addAll(List.of(values));
		return array;
	}

	@Test
	void showsMessageObjectOrNotAMF() throws Exception {
		// The same typed object is added twice and the message round-tripped through the
		// serializer, so its second occurrence shows as "[3] Reference Object". The integer 7
		// shows as Integer and the undefined member as "undefined".
		AMFObject amf3 = new AMFObject(new AMFClassDefinition("", true, false, List.of()), true);
		amf3.getProperties().put("n", 7);
		var foo = new AMFTypedObject(new AMFClassDefinition("Foo", true, false, List.of()), false);
		foo.getProperties().put("d", new AMFUndefined());
		AMFMessage message = new AMFDeserializer().deserialize(amf(3, "m", array(1.5, amf3, foo, foo)));
		// The header is added after the round trip and reaches the view through the second
		// serialisation.
		message.getHeaders().add(new AMFHeader("h", false, "v"));
		assertEquals("AMF Message Message Version 3\nHeaders null null\nh String v\nBodies null null\nm Array null\n[0] Number 1.5\n"
				+ "[1] Object null\nn Integer 7\n[2] Object Foo\nd Undefined undefined\n[3] Reference Object\n",
				rows(view(new AMFViewer(), tx(new AMFSerializer().serialize(message), null), 1)));

		byte[] object = {0x0A, 0x0B, 0x01, 0x03, 'a', 0x04, (byte) 0x81, 0x00, 0x01};
		// Only the response body is set, and its expected root row is "AMF Object" rather than
		// "AMF Message".
		assertEquals("AMF Object Object null\na Integer 128\n", rows(view(new AMFViewer(), tx(null, object), 2)));
		// The helper would cast to a table, but a body that is not AMF yields an error text area.
		var text = (JTextArea) new AMFViewer().createView(tx("<html>".getBytes(), null), 1).getViewport().getView();
		assertTrue(text.getText().startsWith("The data is not valid AMF."));
		// a cut message is not one AMF3 value (undefined) with data left over
		byte[] cut = Arrays.copyOf(amf(0, "a.b", array("x"), "c.d", 5.0), 30);
		text = (JTextArea) new AMFViewer().createView(tx(cut, null), 1).getViewport().getView();
		assertTrue(text.getText().startsWith("The data is not valid AMF."));
	}

	@Test
	void pairsRequestAndResponseBodies() throws Exception {
		// Responses are matched by the number in their target, not by order. "/1/onResult" answers
		// a.b and "/2/onStatus" answers c.d, which is how a.b gets the results array and c.d gets
		// "f".
		Transaction t = tx(amf(0, "a.b", array("x"), "c.d", 5.0), amf(0, "/2/onStatus", "f", "/1/onResult", array(1.0)));
		assertEquals("Methods null null\na.b Method a.b\nParameters Array null\n[0] String x\nResults Array \n[0] Number 1.0\n"
				+ "c.d Method c.d\nParameters Number 5.0\nResult String f\n", rows(view(new AMFRPCViewer(), t, 2)));
	}

	@Test
	void opensEachBodyButNoneOfItsMembers() throws Exception {
		var object = new AMFObject(new AMFClassDefinition("", true, false, List.of()), false);
		object.getProperties().put("k", "v");
		for (AbstractBodyViewer viewer : new AbstractBodyViewer[] {new AMFViewer(), new AmfBodyEditor()}) {
			// The seven rows are the message, Headers, Bodies, the body "t" and its three
			// elements, so row 6 is "[2]" and the object's "k" stays hidden.
			JTable table = view(viewer, tx(amf(0, "t", array(1.0, 2.0, object)), null), 1);
			assertEquals("[2]", table.getValueAt(6, 0).toString());
			assertEquals(7, table.getRowCount());
		}
	}

	@Test
	void doubleClickOnReferenceSelectsItsNode() throws Exception {
		AMFArray inner = array("a");
		// The same inner array is serialised twice; with no members opened, row 4 is "[0]" and row
		// 5 is "[1]".
		JTable table = view(new AMFViewer(), tx(amf(0, "t", array(inner, inner)), null), 1);
		assertEquals("[1]", table.getValueAt(5, 0).toString());
		// A double click at y = 5 × row height + 1 lands in row 5, and the selection moves to row
		// 4, where the repeated array first appears.
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 100, 5 * table.getRowHeight() + 1, 2, false));
		assertEquals(4, table.getSelectedRow());
	}

	@Test
	void editorSavesEditedValuesTypesAndNames() throws Exception {
		var object = new AMFObject(new AMFClassDefinition("", true, false, List.of()), false);
		object.getProperties().put("n", 1.0);
		object.getProperties().put("s", "12.5");
		object.getProperties().put("k", "v");
		Transaction t = tx(amf(0, "t", object), null);
		var editor = new AmfBodyEditor();
		JTable table = view(editor, t, 1);
		// rows opens every node, so indices found in its lines match the table as it now stands.
		List<String> rows = List.of(rows(table).split("\n"));
		// Column 2 is the value: "7" keeps the Number type and saves as 7.0.
		table.setValueAt("7", rows.indexOf("n Number 1.0"), 2);
		// Switching column 1 to Number turns the string "12.5" into the number 12.5.
		table.setValueAt("Number", rows.indexOf("s String 12.5"), 1);
		// Renaming in column 0 keeps the property in its place, as the saved map's order shows.
		table.setValueAt("key", rows.indexOf("k String v"), 0);
		assertTrue(editor.save());
		Object saved = new AMFDeserializer().deserialize(t.getRequestBodyStream()).getBodies().get(0).getValue();
		assertEquals("{n=7.0, s=12.5, key=v}", ((AMFObject) saved).getProperties().toString());
		// a body shown after that is not AMF is saved as it stands
		t.setRequestBody("a=1".getBytes());
		editor.createView(t, 1);
		assertTrue(editor.save());
		assertEquals("a=1", new String(t.getRequestBody()));
	}

}

/*
 * These tests cover the AMF classes and the text conversion used by the editor. Every AMF test
 * builds its input with b() from a readable byte spec. The main test deserializes a message that
 * holds the AMF0 and AMF3 samples, serializes it back, and compares the bytes with the input,
 * which pins the reader and writer to each other. Further tests cover data that isn't AMF,
 * encodings the serializer rewrites into a canonical form, how request and response bodies are
 * paired into method calls, and converting edited text through Conversions.
 */
package com.xk72.amf;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.amf.rpc.AMFRPC$AMFMethodList;
import com.xk72.util.ConversionException;
import com.xk72.util.Conversions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class AMFTest {

	/**
	 * Bytes from hex pairs and 'text' (no spaces); [ ... ] puts the length of its bytes before them.
	 */
	static byte[] b(String spec) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A stack of the enclosing streams lets brackets nest; each "]" pops back to the stream
		// that was current at its matching "[".
		ArrayDeque<ByteArrayOutputStream> outer = new ArrayDeque<>();
		for (String token : spec.trim().split("\\s+")) {
			if (token.equals("[")) {
				// The current stream is pushed aside and a fresh one gathers the bytes inside the
				// brackets, so their length can be counted once "]" arrives.
				outer.push(out);
				out = new ByteArrayOutputStream();
			}
			else if (token.equals("]")) {
				byte[] inner = out.toByteArray();
				out = outer.pop();
				// ByteBuffer is big-endian by default, so the length is written as four big-endian
				// bytes; for example b("[ 02 ]") gives 00 00 00 01 02.
				out.writeBytes(ByteBuffer.allocate(4).putInt(inner.length).array());
				out.writeBytes(inner);
			}
			else if (token.startsWith("'")) {
				// The quotes are stripped and the text is written with the platform default
				// charset. Because tokens are split on whitespace, quoted text can't contain
				// spaces.
				out.writeBytes(token.substring(1, token.length() - 1).getBytes());
			}
			else {
				// Any other token is parsed as hex. write keeps only the low eight bits, so each
				// token yields exactly one byte.
				out.write(Integer.parseInt(token, 16));
			}
		}
		// If a "[" is never closed, this returns only the bytes written after it, because out is
		// still the inner stream at this point.
		return out.toByteArray();
	}

	/**
	 * The doubled spaces only group values for the reader; b() treats any run of whitespace as one
	 * separator. The round-trip test reads this value's elements by position, so inserting a value
	 * shifts the indexes it checks.
	 */
	static final String AMF0 = "0A 00 00 00 0B  00 40 09 21 FB 54 44 2D 18  01 01  02 00 02 'hi'  0B 00 00 00 00 00 00 00 00 FF C4"
			+ " 05  06  03 00 01 'a' 00 3F F0 00 00 00 00 00 00 00 00 09  10 00 03 'Foo' 00 01 'b' 05 00 00 09"
			+ " 08 00 00 00 01 00 01 'k' 02 00 01 'v' 00 00 09  07 00 01  0F 00 00 00 04 '<a/>'";

	/** A typed object with sealed and dynamic members, strings, traits and objects sent by reference. */
	static final String AMF3 = "0A 2B 07 'Msg' 09 'body' 05 'id'"
			+ " 09 11 03 'x' 04 7F 01  04 FF FF FF FF  05 3F F8 00 00 00 00 00 00  06 06  0C 07 01 02 03"
			+ " 08 01 00 00 00 00 00 00 00 00  0A 07 43 'flex.messaging.io.ArrayCollection' 09 05 01 02 03  00  01"
			+ " 0A 07 3B 'flex.messaging.io.ObjectProxy' 0A 0B 01 06 00 01"
			+ " 03 'r' 0A 00  03 's' 0A 0D 01  01";

	@Test
	void readsAndWritesBackEveryType() throws Exception {
		// The message has one header named auth and two bodies. The first body carries the AMF0
		// sample. The second carries the AMF3 sample behind the 11 marker, which switches the rest
		// of that value to AMF3.
		byte[] data = b("00 03 00 01 00 04 'auth' 01 [ 02 00 03 'abc' ] 00 02 00 0A 'svc.method' 00 02 '/1' [ " + AMF0
				+ " ] 00 0B '/1/onResult' 00 04 'null' [ 11 " + AMF3 + " ]");
		AMFMessage message = new AMFDeserializer().deserialize(data);
		// Round-tripping must reproduce every byte, including lengths and references, so reader
		// and writer have to agree on each encoding that appears in the samples.
		assertArrayEquals(data, new AMFSerializer().serialize(message));

		List<Object> values = ((AMFArray)message.getBodies().get(0).getValue()).getValues();
		assertEquals(Math.PI, values.get(0));
		// The reference resolves to the very instance read earlier, not to a copy, so edits made
		// through either one are seen through both.
		assertSame(values.get(6), ((AMFReference)values.get(9)).getReferencee());
		assertEquals("Foo", ((AMFTypedObject)values.get(7)).getClassDefinition().getClassName());
		assertEquals("v", ((AMFArray)values.get(8)).getProperties().get("k"));

		AMFTypedObject msg = (AMFTypedObject)message.getBodies().get(1).getValue();
		// Property r of the message points back at the message itself. The deserializer must
		// register an object before reading its members, otherwise this cycle could not resolve.
		assertSame(msg, ((AMFReference)msg.getProperties().get("r")).getReferencee());
		AMFArray body = (AMFArray)msg.getProperties().get("body");
		assertEquals(List.of(-1, 1.5, "x"), body.getValues().subList(0, 3));
		AMFArray source = (AMFArray)((AMFObject)body.getValues().get(5)).getProperties().get("source");
		assertEquals(List.of(false, true), source.getValues());
		// The ObjectProxy's wrapped value is stored under "object", and the assertions below read
		// that object's x property and class definition.
		AMFObject proxied = (AMFObject)((AMFObject)msg.getProperties().get("id")).getProperties().get("object");
		assertInstanceOf(AMFUndefined.class, proxied.getProperties().get("x"));
		// An object that reuses traits gets the same class definition instance, not an equal copy.
		assertSame(proxied.getClassDefinition(), ((AMFObject)msg.getProperties().get("s")).getClassDefinition());
	}

	@Test
	void readsSingleAMF3Object() throws Exception {
		// In the AMF3 variable-length integer, 81 has its high bit set, so it continues into the
		// next byte: (0x01 << 7) | 0x00 = 128.
		AMFObject object = (AMFObject)new AMFDeserializer().deserializeAMF3Object(b("0A 0B 01 03 'a' 04 81 00 01"));
		assertEquals(128, object.getProperties().get("a"));
	}

	@Test
	void rejectsDataThatIsNotAMF() {
		AMFDeserializer deserializer = new AMFDeserializer();
		assertThrows(NotAMFException.class, () -> deserializer.deserialize(b("'<html>'")));
		// Because the bracket is left unclosed, b() returns only the four bytes after it, which
		// are far too short to form a message.
		assertThrows(NotAMFException.class, () -> deserializer.deserialize(b("00 00 00 00 00 01 00 01 'a' 00 00 [ 03 00 01 'b'")));
		// A reference to index 0 appears before any object has been read, so there is nothing it
		// can resolve to.
		assertThrows(NotAMFException.class, () -> deserializer.deserialize(b("00 00 00 00 00 01 00 01 'a' 00 00 [ 07 00 00 ]")));
		assertThrows(NotAMFException.class, () -> deserializer.deserializeAMF3Object(b("'{}'")));
	}

	/** Where AMF allows two encodings the serializer writes one: lengths, short strings, string references. */
	@Test
	void writesTheSameValuesInOneEncoding() throws Exception {
		String head = "00 00 00 00 00 02 00 01 'a' 00 00 ";
		// This input uses the alternative encodings: FF FF FF FF in place of a body length, the
		// long-string marker 0C for the short string "hi", and the string 'x' sent inline twice.
		byte[] other = b(head + "FF FF FF FF 0C 00 00 00 02 'hi' 00 01 'b' 00 00 [ 11 09 05 01 06 03 'x' 06 03 'x' ]");
		// The canonical output computes the body length, uses the short-string marker 02, and
		// sends the second 'x' as 06 00, a reference to string 0.
		byte[] canonical = b(head + "[ 02 00 02 'hi' ] 00 01 'b' 00 00 [ 11 09 05 01 06 03 'x' 06 00 ]");
		assertArrayEquals(canonical, new AMFSerializer().serialize(new AMFDeserializer().deserialize(other)));
	}

	@Test
	void pairsRequestBodiesWithTheirAnswers() throws Exception {
		AMFMessage request = new AMFDeserializer().deserialize(b("00 00 00 00 00 02 00 03 'a.b' 00 02 '/1' [ 05 ] 00 03 'c.d' 00 02 '/2' [ 05 ]"));
		AMFMessage response = new AMFDeserializer().deserialize(
				b("00 00 00 00 00 02 00 0B '/2/onStatus' 00 00 [ 02 00 01 'f' ] 00 0B '/1/onResult' 00 00 [ 02 00 01 'r' ]"));
		// Each response target such as "/1/onResult" is matched to the request body whose response
		// URI is "/1". The list keeps the request's order even though the response bodies arrive
		// reversed.
		AMFRPC$AMFMethodList methods = new AMFRPC$AMFMethodList(request, response);
		assertEquals(2, methods.size());
		assertEquals("a.b", methods.get(0).getTarget());
		assertEquals("r", methods.get(0).getResult());
		// The onStatus answer's value becomes the result just as an onResult value does.
		assertEquals("f", methods.get(1).getResult());
	}

	/** The editor converts edited text to the value's type; a date that doesn't parse reports a ParseException. */
	@Test
	void convertsEditedText() throws Exception {
		AMFDate date = new AMFDate(new Date(1234567890123L));
		// Converting the date's own toString back must give the same instant, so the text AMFDate
		// prints must parse again.
		assertEquals(date.getDate(), ((AMFDate)Conversions.convert(date.toString(), AMFDate.class)).getDate());
		// Double has a static valueOf(String), so convert takes that path and returns the boxed
		// 2.5.
		assertEquals(2.5, Conversions.convert("2.5", Double.class));
		ConversionException e = assertThrows(ConversionException.class, () -> Conversions.convert("soon", AMFDate.class));
		// Whichever of valueOf or the String constructor AMFDate provides throws ParseException.
		// convert unwraps the InvocationTargetException, so that ParseException becomes the root
		// cause.
		assertInstanceOf(ParseException.class, e.getRootCause());
	}

}

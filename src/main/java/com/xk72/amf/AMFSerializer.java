/*
 * Turns an AMFMessage back into bytes: serialize writes the version, counts, names and flags, and
 * passes each header and body value to writeEntry, which buffers it to learn its length and gives
 * it fresh reference tables. writeValue picks the AMF0 form or writes the 0x11 marker and hands
 * over to writeValue3, after which all nested values stay AMF3. Each object, array and traits
 * definition joins its table when first written, before its members, so a later or nested
 * occurrence of the same instance becomes an index.
 */
package com.xk72.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes an AMF message as {@link AMFDeserializer} reads it. A value is written as AMF0 unless it
 * was read as AMF3 or AMF0 has no form for it (Integer, ByteArray, E4X XML): then it follows the
 * AMF3 marker. An object written before in the same header or body is written as a reference, as
 * is a repeated AMF3 string or class definition. Lengths are always written, never -1.
 */
public class AMFSerializer {
	private DataOutputStream out;
	/**
	 * Only arrays and objects enter this map, so other AMF0 values are never written as
	 * references.
	 */
	private Map<Object, Integer> objects;
	/**
	 * objects3 and traits match by identity, strings by equality, so equal text is written once
	 * per entry.
	 */
	private Map<Object, Integer> objects3;
	private Map<String, Integer> strings;
	private Map<AMFClassDefinition, Integer> traits;

	public byte[] serialize(AMFMessage message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeShort(message.getVersion());
		out.writeShort(message.getHeaders().size());
		for (AMFHeader header : message.getHeaders()) {
			// Header names and response URIs are written without a type marker.
			writeString(header.getName(), false);
			out.writeBoolean(header.isMustUnderstand());
			writeEntry(header.getValue());
		}
		out.writeShort(message.getBodies().size());
		for (AMFBody body : message.getBodies()) {
			writeString(body.getTarget(), false);
			writeString(body.getResponse(), false);
			writeEntry(body.getValue());
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes the value of a header or body after its length, with fresh reference tables.
	 */
	private void writeEntry(Object value) throws IOException {
		// The outer stream is set aside while the value goes to a buffer, since its byte length
		// must come first.
		DataOutputStream message = out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		// New tables make indexes start at 0 in each header and body, as the deserializer expects.
		objects = new IdentityHashMap<>();
		objects3 = new IdentityHashMap<>();
		strings = new HashMap<>();
		traits = new IdentityHashMap<>();
		writeValue(value);
		out = message;
		out.writeInt(bytes.size());
		bytes.writeTo(out);
	}

	private void writeValue(Object value) throws IOException {
		// An AMFReference is unwrapped and its target written or referenced through the tables.
		Object object = value instanceof AMFReference ? ((AMFReference)value).getReferencee() : value;
		Integer index = objects.get(object);
		if (index != null) {
			out.writeByte(0x07);
			out.writeShort(index);
		}
		else if (object instanceof Integer || object instanceof AMFByteArray || object instanceof AMFXml || objects3.containsKey(object)
				|| (object instanceof AMFArray && ((AMFArray)object).isAMF3()) || (object instanceof AMFObject && ((AMFObject)object).isAMF3())) {
			// objects3.containsKey sends an instance already written as AMF3 in this entry back to
			// AMF3, where it becomes a reference.
			out.writeByte(0x11);
			writeValue3(object);
		}
		else if (object == null) {
			out.writeByte(0x05);
		}
		else if (object instanceof Boolean) {
			out.writeByte(0x01);
			out.writeBoolean((Boolean)object);
		}
		else if (object instanceof Number) {
			out.writeByte(0x00);
			// Any other Number becomes an AMF0 double.
			out.writeDouble(((Number)object).doubleValue());
		}
		else if (object instanceof String) {
			writeString((String)object, true);
		}
		else if (object instanceof AMFUndefined) {
			out.writeByte(0x06);
		}
		else if (object instanceof AMFDate) {
			out.writeByte(0x0B);
			// Epoch milliseconds as a double, then the kept timezone short unchanged.
			out.writeDouble(((AMFDate)object).getDate().getTime());
			out.writeShort(((AMFDate)object).getTimezone());
		}
		else if (object instanceof AMFXmlDocument) {
			// XML takes a four-byte length, so it has no 65535-byte limit.
			byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
			out.writeByte(0x0F);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		else if (object instanceof AMFArray) {
			AMFArray array = (AMFArray)object;
			// Registered before its members, so a member holding this array is written as a
			// reference rather than recursing without end.
			objects.put(array, objects.size());
			if (array.isECMA()) {
				out.writeByte(0x08);
				out.writeInt(array.getProperties().size());
				writeProperties(array.getProperties());
			}
			else {
				out.writeByte(0x0A);
				out.writeInt(array.getValues().size());
				for (Object element : array.getValues()) {
					writeValue(element);
				}
			}
		}
		else if (object instanceof AMFObject) {
			objects.put(object, objects.size());
			if (object instanceof AMFTypedObject) {
				out.writeByte(0x10);
				writeString(((AMFObject)object).getClassDefinition().getClassName(), false);
			}
			else {
				out.writeByte(0x03);
			}
			writeProperties(((AMFObject)object).getProperties());
		}
		else {
			throw new IOException("Can't write " + object.getClass().getName() + " as AMF");
		}
	}

	private void writeProperties(Map<String, Object> properties) throws IOException {
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			writeString(entry.getKey(), false);
			writeValue(entry.getValue());
		}
		out.writeShort(0);
		out.writeByte(0x09);
	}

	/**
	 * Writes an AMF0 string: a name as it stands, a value after its type marker, which is the long
	 * string's where the UTF-8 is over 65535 bytes.
	 */
	private void writeString(String string, boolean value) throws IOException {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		// A value whose UTF-8 is 70000 bytes goes out as 0x0C with a four-byte length.
		if (value && bytes.length > 0xFFFF) {
			out.writeByte(0x0C);
			out.writeInt(bytes.length);
		}
		else {
			if (value) {
				out.writeByte(0x02);
			}
			out.writeShort(bytes.length);
		}
		out.write(bytes);
	}

	private void writeValue3(Object value) throws IOException {
		Object object = value instanceof AMFReference ? ((AMFReference)value).getReferencee() : value;
		if (object == null) {
			out.writeByte(0x01);
		}
		else if (object instanceof AMFUndefined) {
			out.writeByte(0x00);
		}
		else if (object instanceof Boolean) {
			out.writeByte((Boolean)object ? 0x03 : 0x02);
		}
		else if (object instanceof Integer && (Integer)object >= -0x10000000 && (Integer)object < 0x10000000) {
			out.writeByte(0x04);
			writeU29((Integer)object & 0x1FFFFFFF);
		}
		else if (object instanceof Number) {
			out.writeByte(0x05);
			out.writeDouble(((Number)object).doubleValue());
		}
		else if (object instanceof String) {
			out.writeByte(0x06);
			writeString3((String)object);
		}
		else {
			// AMFXml is tested before its superclass AMFXmlDocument so E4X XML keeps its own
			// marker.
			int type = object instanceof AMFXml ? 0x0B : object instanceof AMFXmlDocument ? 0x07 : object instanceof AMFDate ? 0x08
					: object instanceof AMFArray ? 0x09 : object instanceof AMFObject ? 0x0A : object instanceof AMFByteArray ? 0x0C : 0;
			if (type == 0) {
				throw new IOException("Can't write " + object.getClass().getName() + " as AMF");
			}
			out.writeByte(type);
			// The marker precedes a reference too; a known instance needs only index << 1, low bit
			// 0.
			Integer index = objects3.get(object);
			if (index != null) {
				writeU29(index << 1);
				return;
			}
			objects3.put(object, objects3.size());
			if (object instanceof AMFXmlDocument || object instanceof AMFByteArray) {
				byte[] bytes = object instanceof AMFByteArray ? ((AMFByteArray)object).getBytes() : object.toString().getBytes(StandardCharsets.UTF_8);
				// Length << 1 | 1 marks an inline value; 5 bytes give the header 11.
				writeU29(bytes.length << 1 | 1);
				out.write(bytes);
			}
			else if (object instanceof AMFDate) {
				// A date's header is only the inline bit; AMF3 writes no timezone.
				writeU29(1);
				out.writeDouble(((AMFDate)object).getDate().getTime());
			}
			else if (object instanceof AMFArray) {
				AMFArray array = (AMFArray)object;
				// The header holds the dense count; the associative pairs up to the empty string
				// come before the dense values.
				writeU29(array.getValues().size() << 1 | 1);
				for (Map.Entry<String, Object> entry : array.getProperties().entrySet()) {
					writeString3(entry.getKey());
					writeValue3(entry.getValue());
				}
				writeString3("");
				for (Object element : array.getValues()) {
					writeValue3(element);
				}
			}
			else {
				writeObject3((AMFObject)object);
			}
		}
	}

	/**
	 * Writes an AMF3 object after its marker: its traits (or a reference to them), then its sealed
	 * members in the traits' order and its other members by name if it is dynamic. An
	 * externalizable object writes its members' values only.
	 */
	private void writeObject3(AMFObject object) throws IOException {
		AMFClassDefinition definition = object.getClassDefinition();
		// Known traits become index << 2 | 1: bit 0 for an inline object, bit 1 clear for
		// referenced traits; index 2 gives 9.
		Integer index = traits.get(definition);
		if (index != null) {
			writeU29(index << 2 | 1);
		}
		else {
			traits.put(definition, traits.size());
			// Inline traits set bits 0 and 1, plus bit 2 when externalizable or bit 3 when
			// dynamic, and the sealed count from bit 4; 2 sealed names, dynamic, give 0x2B.
			writeU29(definition.isExternalizable() ? 0x07 : definition.getSealedNames().size() << 4 | (definition.isDynamic() ? 0x0B : 0x03));
			writeString3(definition.getClassName());
			if (!definition.isExternalizable()) {
				for (String name : definition.getSealedNames()) {
					writeString3(name);
				}
			}
		}
		if (definition.isExternalizable()) {
			// Every stored member value is written in map order, without names.
			for (Object member : object.getProperties().values()) {
				writeValue3(member);
			}
			return;
		}
		for (String name : definition.getSealedNames()) {
			// A sealed name absent from the map gets null from get, written as 0x01.
			writeValue3(object.getProperties().get(name));
		}
		if (definition.isDynamic()) {
			for (Map.Entry<String, Object> entry : object.getProperties().entrySet()) {
				// Sealed names are skipped here so no member is written twice.
				if (!definition.getSealedNames().contains(entry.getKey())) {
					writeString3(entry.getKey());
					writeValue3(entry.getValue());
				}
			}
			writeString3("");
		}
	}

	private void writeString3(String string) throws IOException {
		Integer index = strings.get(string);
		if (index != null) {
			writeU29(index << 1);
			return;
		}
		// The empty string never joins the table and always goes out as the single byte 0x01,
		// matching the deserializer.
		if (!string.isEmpty()) {
			strings.put(string, strings.size());
		}
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		writeU29(bytes.length << 1 | 1);
		out.write(bytes);
	}

	/**
	 * Encodes 0 to 0x1FFFFFFF in 1 to 4 bytes as readU29 decodes it; 200 gives 0x81 0x48.
	 */
	private void writeU29(int value) throws IOException {
		if (value >= 0x200000) {
			// Three 7-bit bytes with the continuation bit, then the last 8 bits whole; writeByte
			// keeps only each value's low 8 bits.
			out.writeByte(value >> 22 | 0x80);
			out.writeByte(value >> 15 | 0x80);
			out.writeByte(value >> 8 | 0x80);
			out.writeByte(value);
			return;
		}
		if (value >= 0x4000) {
			out.writeByte(value >> 14 | 0x80);
		}
		if (value >= 0x80) {
			out.writeByte(value >> 7 | 0x80);
		}
		out.writeByte(value & 0x7F);
	}

}

/*
 * Parses AMF bytes into this package's types: deserialize reads the version, then each header's
 * name and flag and each body's target and response, handing every value to readEntry, while
 * deserializeAMF3Object reads one bare AMF3 value. readEntry empties the reference tables and
 * calls readValue, which passes to readValue3 on the 0x11 marker. Objects, arrays and traits join
 * their table before their members are read, so a member can refer back to its container. Running
 * out of data raises EOFException, which both public methods turn into NotAMFException.
 */
package com.xk72.amf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads an AMF message, or a single AMF3 value, into the classes of this package. Numbers become
 * Double (AMF3 integers Integer), strings String, booleans Boolean and null null. References
 * become {@link AMFReference}s to what they point at. The reference tables start afresh for each
 * header and body.
 */
public class AMFDeserializer {
	/**
	 * The member under which an externalizable object keeps the one value its class writes, by
	 * class name. Other externalizable classes can't be read.
	 */
	private static final Map<String, String> EXTERNALIZED = Map.of(
			"flex.messaging.io.ArrayCollection", "source", "mx.collections.ArrayCollection", "source",
			"flex.messaging.io.ObjectProxy", "object", "mx.utils.ObjectProxy", "object");

	/**
	 * The stream and tables belong to the call under way; each public method replaces them, so
	 * calls on one instance must not overlap.
	 */
	private DataInputStream in;
	private List<AMFReferenceable> objects;
	/**
	 * AMF3 tables, each indexed by the U29 of a reference that points into it.
	 */
	private List<AMFReferenceable> objects3;
	private List<String> strings;
	private List<AMFClassDefinition> traits;

	public AMFMessage deserialize(byte[] data) throws IOException {
		return deserialize(new ByteArrayInputStream(data));
	}

	public AMFMessage deserialize(InputStream input) throws IOException {
		in = new DataInputStream(input);
		try {
			int version = in.readUnsignedShort();
			if (version > 3) {
				throw new NotAMFException("Unknown AMF version " + version);
			}
			AMFMessage message = new AMFMessage(version);
			for (int i = in.readUnsignedShort(); i > 0; i--) {
				String name = readString(in.readUnsignedShort());
				boolean mustUnderstand = in.readBoolean();
				message.getHeaders().add(new AMFHeader(name, mustUnderstand, readEntry()));
			}
			for (int i = in.readUnsignedShort(); i > 0; i--) {
				String target = readString(in.readUnsignedShort());
				String response = readString(in.readUnsignedShort());
				message.getBodies().add(new AMFBody(target, response, readEntry()));
			}
			return message;
		}
		catch (EOFException e) {
			throw new NotAMFException("The AMF data ends too soon");
		}
	}

	/**
	 * Reads data that holds a single AMF3 value and nothing after it.
	 */
	public Object deserializeAMF3Object(byte[] data) throws IOException {
		in = new DataInputStream(new ByteArrayInputStream(data));
		// This path skips readEntry, so the tables are emptied here; otherwise they would be null
		// on a first call or hold an earlier message's entries.
		reset();
		try {
			Object value = readValue3();
			if (in.available() > 0) {
				throw new NotAMFException("Data is left after the AMF3 value");
			}
			return value;
		}
		catch (EOFException e) {
			throw new NotAMFException("The AMF data ends too soon");
		}
	}

	private void reset() {
		objects = new ArrayList<>();
		objects3 = new ArrayList<>();
		strings = new ArrayList<>();
		traits = new ArrayList<>();
	}

	/**
	 * Reads the value of a header or body after its length, which is ignored (it may be -1).
	 */
	private Object readEntry() throws IOException {
		in.readInt();
		// Fresh tables make reference indexes count from 0 in each header and body, as the
		// serializer writes them.
		reset();
		return readValue();
	}

	private Object readValue() throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
			case 0x00: return in.readDouble();
			case 0x01: return in.readBoolean();
			case 0x02: return readString(in.readUnsignedShort());
			// An anonymous AMF0 object is given a dynamic definition without sealed names, and
			// joins the table before its members.
			case 0x03: return readProperties(add(objects, new AMFObject(new AMFClassDefinition("", true, false, List.of()), false)));
			case 0x05: return null;
			case 0x06: return new AMFUndefined();
			case 0x07: return new AMFReference(get(objects, in.readUnsignedShort()));
			case 0x08:
				// The ECMA count is dropped; the members are read up to the object end marker
				// instead.
				in.readInt();
				AMFArray ecma = add(objects, new AMFArray(true, false));
				readProperties(ecma.getProperties());
				return ecma;
			case 0x0A:
				AMFArray array = add(objects, new AMFArray(false, false));
				// The unsigned count is held in a long; a count beyond the data left ends in
				// EOFException.
				for (long i = in.readInt() & 0xFFFFFFFFL; i > 0; i--) {
					array.getValues().add(readValue());
				}
				return array;
			case 0x0B: return new AMFDate(new Date((long)in.readDouble()), in.readShort());
			// A length of 2^31 or more reads as negative, which readBytes rejects as EOFException.
			case 0x0C: return readString(in.readInt());
			case 0x0F: return new AMFXmlDocument(readString(in.readInt()));
			case 0x10:
				AMFClassDefinition definition = new AMFClassDefinition(readString(in.readUnsignedShort()), true, false, List.of());
				return readProperties(add(objects, new AMFTypedObject(definition, false)));
			case 0x11: return readValue3();
			default: throw new NotAMFException("Unknown AMF0 type " + type);
		}
	}

	private AMFObject readProperties(AMFObject object) throws IOException {
		readProperties(object.getProperties());
		return object;
	}

	/**
	 * Reads AMF0 members up to the empty name and object-end marker that close them.
	 */
	private void readProperties(Map<String, Object> properties) throws IOException {
		// An empty name ends the members, and the 0x09 marker must follow it.
		for (String name = readString(in.readUnsignedShort()); !name.isEmpty(); name = readString(in.readUnsignedShort())) {
			properties.put(name, readValue());
		}
		if (in.readUnsignedByte() != 0x09) {
			throw new NotAMFException("AMF0 object end missing");
		}
	}

	private Object readValue3() throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
			case 0x00: return new AMFUndefined();
			case 0x01: return null;
			case 0x02: return Boolean.FALSE;
			case 0x03: return Boolean.TRUE;
			// Sign extends the 29 bit integer
			case 0x04: return (readU29() << 3) >> 3;
			case 0x05: return in.readDouble();
			case 0x06: return readString3();
		}
		if (type > 0x11) {
			throw new NotAMFException("Unknown AMF3 type " + type);
		}
		// Markers 0x0D to 0x11 are AMF3 but not read here, so they throw a plain IOException.
		if (type > 0x0C) {
			throw new IOException("AMF3 vectors and dictionaries are not supported");
		}
		// For the remaining types a low header bit of 0 means a reference to index header >> 1;
		// header 4 points at the third entry.
		int header = readU29();
		if ((header & 1) == 0) {
			return new AMFReference(get(objects3, header >> 1));
		}
		switch (type) {
			// XML text is read by length, outside the string table, so it never becomes a string
			// reference.
			case 0x07: return add(objects3, new AMFXmlDocument(readString(header >> 1)));
			case 0x08: return add(objects3, new AMFDate(new Date((long)in.readDouble())));
			case 0x09:
				// The associative part comes first, up to an empty name, then header >> 1 dense
				// values.
				AMFArray array = add(objects3, new AMFArray(false, true));
				for (String name = readString3(); !name.isEmpty(); name = readString3()) {
					array.getProperties().put(name, readValue3());
				}
				for (int i = header >> 1; i > 0; i--) {
					array.getValues().add(readValue3());
				}
				return array;
			case 0x0A: return readObject3(header);
			case 0x0B: return add(objects3, new AMFXml(readString(header >> 1)));
			default: return add(objects3, new AMFByteArray(readBytes(header >> 1)));
		}
	}

	/**
	 * Reads an AMF3 object after its header, which says whether its traits are sent or referenced.
	 */
	private AMFObject readObject3(int header) throws IOException {
		AMFClassDefinition definition;
		// Bit 1 clear means referenced traits at index header >> 2, one definition shared by every
		// object that uses it.
		if ((header & 2) == 0) {
			definition = get(traits, header >> 2);
		}
		else {
			// Inline traits: bit 2 is externalizable, bit 3 dynamic and header >> 4 the
			// sealed-name count; 0x2B (43) is a dynamic class with 2 sealed names.
			boolean externalizable = (header & 4) != 0;
			String className = readString3();
			List<String> names = new ArrayList<>();
			for (int i = externalizable ? 0 : header >> 4; i > 0; i--) {
				names.add(readString3());
			}
			definition = add(traits, new AMFClassDefinition(className, (header & 8) != 0, externalizable, names));
		}
		String className = definition.getClassName();
		AMFObject object = add(objects3, className.isEmpty() ? new AMFObject(definition, true) : new AMFTypedObject(definition, true));
		if (definition.isExternalizable()) {
			// Only EXTERNALIZED classes can be read, each as a single AMF3 value stored under the
			// mapped member.
			String name = EXTERNALIZED.get(className);
			if (name == null) {
				throw new IOException("Can't read the externalizable class " + className);
			}
			object.getProperties().put(name, readValue3());
			return object;
		}
		// Sealed values come without names in the traits' order; dynamic name and value pairs
		// follow up to an empty name.
		for (String name : definition.getSealedNames()) {
			object.getProperties().put(name, readValue3());
		}
		if (definition.isDynamic()) {
			for (String name = readString3(); !name.isEmpty(); name = readString3()) {
				object.getProperties().put(name, readValue3());
			}
		}
		return object;
	}

	private String readString3() throws IOException {
		int header = readU29();
		if ((header & 1) == 0) {
			return get(strings, header >> 1);
		}
		// The empty string never joins the table, so string references point at non-empty strings
		// only; the serializer matches this.
		String string = readString(header >> 1);
		if (!string.isEmpty()) {
			strings.add(string);
		}
		return string;
	}

	/**
	 * Decodes the AMF3 29-bit integer: up to three bytes give 7 bits each while their top bit is
	 * set, then a fourth gives 8; 0x81 0x00 gives 1, then (1 << 7) | 0 = 128.
	 */
	private int readU29() throws IOException {
		int value = 0;
		for (int i = 0; i < 3; i++) {
			int b = in.readUnsignedByte();
			if ((b & 0x80) == 0) {
				return (value << 7) | b;
			}
			value = (value << 7) | (b & 0x7F);
		}
		return (value << 8) | in.readUnsignedByte();
	}

	private String readString(int length) throws IOException {
		return new String(readBytes(length), StandardCharsets.UTF_8);
	}

	/**
	 * Reads in steps rather than allocating the whole length first, as a length in data that
	 * is not AMF may be huge.
	 */
	private byte[] readBytes(int length) throws IOException {
		// A negative length, from a four-byte length of 2^31 or more, counts as data ending too
		// soon.
		if (length >= 0) {
			byte[] bytes = in.readNBytes(length);
			if (bytes.length == length) {
				return bytes;
			}
		}
		throw new EOFException();
	}

	private static <T> T add(List<? super T> table, T value) {
		table.add(value);
		return value;
	}

	/**
	 * Indexes come from unsigned shorts or shifted U29s and can't be negative, so only the upper
	 * bound is checked.
	 */
	private static <T> T get(List<T> table, int index) throws NotAMFException {
		if (index >= table.size()) {
			throw new NotAMFException("AMF reference to nothing: " + index);
		}
		return table.get(index);
	}

}

package com.xk72.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Converts text to a value of a given type.
 */
public final class Conversions {

	private Conversions() {
	}

	/**
	 * Converts through the type's static valueOf(String), else through its String constructor.
	 * What these throw (such as a NumberFormatException or ParseException) is the root cause of the
	 * ConversionException.
	 */
	public static Object convert(String value, Class type) throws ConversionException {
		try {
			try {
				Method valueOf = type.getMethod("valueOf", String.class);
				if (Modifier.isStatic(valueOf.getModifiers())) {
					return valueOf.invoke(null, value);
				}
			}
			catch (NoSuchMethodException e) {
				// no op, try the constructor
			}
			return type.getConstructor(String.class).newInstance(value);
		}
		catch (InvocationTargetException e) {
			throw new ConversionException("Failed to convert \"" + value + "\" to " + type.getName(), e.getTargetException());
		}
		catch (ReflectiveOperationException e) {
			throw new ConversionException("Can't convert to " + type.getName(), e);
		}
	}

}

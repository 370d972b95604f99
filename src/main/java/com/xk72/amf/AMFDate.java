package com.xk72.amf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An AMF date. Its text form is what {@link #valueOf(String)} reads back.
 */
public final class AMFDate implements AMFSimpleValue, AMFReferenceable {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	private final Date date;
	/** AMF0's reserved time zone field, kept so that a date is written back as it was read. */
	private final int timezone;

	public AMFDate(Date date) {
		this(date, 0);
	}

	public AMFDate(Date date, int timezone) {
		this.date = date;
		this.timezone = timezone;
	}

	public Date getDate() {
		return date;
	}

	public int getTimezone() {
		return timezone;
	}

	public static AMFDate valueOf(String text) throws ParseException {
		return new AMFDate(new SimpleDateFormat(FORMAT).parse(text));
	}

	public String toString() {
		return new SimpleDateFormat(FORMAT).format(date);
	}

}

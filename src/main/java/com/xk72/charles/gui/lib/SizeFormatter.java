package com.xk72.charles.gui.lib;

import java.util.Locale;

/**
 * A size in bytes as text for people: "512 bytes", "1.5 KB", "2.0 MB", "1.2 GB".
 */
public class SizeFormatter {
	private static final String[] UNITS = {"KB", "MB", "GB"};

	public String format(long size) {
		if (size < 1024) {
			return size + " bytes";
		}
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
	}
}

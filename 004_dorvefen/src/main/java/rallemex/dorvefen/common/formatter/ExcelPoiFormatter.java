/*
 * Renders numbers and dates as text from Excel format strings, with Apache POI's DataFormatter
 * doing the rendering. A cached Parser splits each format into up to four semicolon-separated
 * sections. formatNumeric picks one section by the value's sign and applies trailing % and comma
 * scaling itself. Dates become Excel serial numbers formatted with the whole, unsplit format.
 */
package rallemex.dorvefen.common.formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.format.CellFormatPart;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class ExcelPoiFormatter {
	/**
	 * Returns the fourth section, or null when the format has fewer than four sections.
	 */
	public static String formatNull(String format) {
		final Parser formatParser = Parser.getInstance(format);
		return formatParser.nullNumFmt;
	}

	public static String formatNumeric(String format, Locale locale, double value) {
		final Parser formatParser = Parser.getInstance(format);
		String formatString = formatParser.posNumFmt;
		int formatIndex = 0;
		if (value > 0) {
			formatIndex = 0;
		} else if (value < 0) {
			formatIndex = 1;
			// A second section carries its own sign, so the value is negated. With only one
			// section, the negative value goes to the first section unchanged.
			if (formatParser.formatPartCount > 1) {
				value = -value;
				formatString = formatParser.negNumFmt;
			}
		} else {
			// Zero falls back to the first section unless a third section exists.
			formatIndex = 2;
			if (formatParser.formatPartCount > 2) {
				formatString = formatParser.zeroNumFmt;
			}
		}
		
		// trailing % (percentage) and , (thousand scaling) are applied to the value and removed from the format
		int nbPercent = 0;
		// Starts before a closing ) if there is one, and stops at index 0. Example: "0.0%" with
		// 0.25 strips the % to give "0.0" and 25, rendered "25.0" and then "25.0%". Likewise,
		// "#,##0," with 12345 strips the comma and divides to 12.345.
		int lastCharIdx = formatString.length() - (formatString.endsWith(")") ? 2 : 1);
		while (lastCharIdx > 0) {
			char last = formatString.charAt(lastCharIdx);
			if (last == ',') {
				value = value / 1000;
			} else if (last == '%') {
				nbPercent++;
				value = value * 100;
			} else {
			    break;
			}
			formatString = new StringBuilder(formatString).deleteCharAt(lastCharIdx).toString();
			lastCharIdx--;
		}

		final DataFormatter formatter = new DataFormatter(locale);
		String formatted = formatter.formatRawCellContents(value, formatIndex, formatString);
		
		// One % is appended per stripped sign, after the whole rendered text.
		while (nbPercent-- > 0) {
			formatted += "%";
		}

		return formatted;
	}

	public static String formatDate(String format, Locale locale, LocalDateTime date) {
		return formatDate(format, locale, date.toDate());
	}

	public static String formatDate(String format, Locale locale, LocalDate date) {
		return formatDate(format, locale, date.toDate());
	}

	private static String formatDate(String format, Locale locale, Date date) {
		// Excel serial date: whole days plus the fraction of a day.
		final double millis = DateUtil.getExcelDate(date);
		final DataFormatter formatter = new DataFormatter(locale);
		return formatter.formatRawCellContents(millis, 0, format);
	}

	private static class Parser {
		private final String posNumFmt;
		private final String negNumFmt;
		private final String zeroNumFmt;
		private final String nullNumFmt;
		private final int formatPartCount;

		/**
		 * Synchronized because WeakHashMap is not thread-safe. Weak keys let an entry drop once
		 * its format string is no longer referenced, after which that format is parsed again.
		 */
		public static synchronized Parser getInstance(String format) {
			Parser fmt = Parser.formatCache.get(format);
			if (fmt == null){
				fmt = new Parser(format);
				formatCache.put(format, fmt);
			}
			return fmt;
		}

		private static final Pattern ONE_PART = Pattern.compile(
				CellFormatPart.FORMAT_PAT.pattern() + "(;|$)",
				  Pattern.CASE_INSENSITIVE
				| Pattern.COMMENTS);
		

		private static final Map<String, Parser> formatCache = new WeakHashMap<>();

		private Parser(String format) {
			Matcher m = ONE_PART.matcher(format);
			List<String> parts = new ArrayList<>();
			while (m.find()) {
				try {
					String valueDesc = m.group();
					if (valueDesc.endsWith(";")) {
						valueDesc = valueDesc.substring(0, valueDesc.length() - 1);
					}
					parts.add(valueDesc);
				} catch (RuntimeException iae) {
					parts.add(null);
				}
			}
			// Counts the matched sections; sections beyond that count stay null.
			formatPartCount = parts.size();
			posNumFmt = formatPartCount < 1 ? null : parts.get(0);
			negNumFmt = formatPartCount < 2 ? null : parts.get(1);
			zeroNumFmt = formatPartCount < 3 ? null : parts.get(2);
			nullNumFmt = formatPartCount < 4 ? null : parts.get(3);
		}
	}
}

// Stand-in for the host's API: text formatting for the host UI.
package com.valbevan.fusionreactor.plugin.template.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Formatter {

	private static final Map<Integer, String> REASONS = new HashMap<>();

	static {
		final String[] reasons = { "100 Continue", "101 Switching Protocols", "200 OK", "201 Created", "202 Accepted",
				"203 Non-Authoritative Information", "204 No Content", "205 Reset Content", "206 Partial Content",
				"300 Multiple Choices", "301 Moved Permanently", "302 Found", "303 See Other", "304 Not Modified",
				"307 Temporary Redirect", "308 Permanent Redirect", "400 Bad Request", "401 Unauthorized", "402 Payment Required",
				"403 Forbidden", "404 Not Found", "405 Method Not Allowed", "406 Not Acceptable", "408 Request Timeout",
				"409 Conflict", "410 Gone", "411 Length Required", "412 Precondition Failed", "413 Payload Too Large",
				"414 URI Too Long", "415 Unsupported Media Type", "429 Too Many Requests", "500 Internal Server Error",
				"501 Not Implemented", "502 Bad Gateway", "503 Service Unavailable", "504 Gateway Timeout",
				"505 HTTP Version Not Supported" };
		for (String reason : reasons) {
			REASONS.put(Integer.valueOf(reason.substring(0, 3)), reason);
		}
	}

	private Formatter() {
	}

	/** Escapes the HTML special characters; null stays null. */
	public static String htmlEscape(String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/** The value's text, or "" for null. */
	public static String nullSafeHTML(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** Puts thousands commas into the whole part of a number, e.g. "1234567.5" gives "1,234,567.5". */
	public static String addCommas(String number) {
		if (number == null || !number.matches("-?\\d+(\\.\\d+)?")) {
			return number;
		}
		final boolean negative = number.startsWith("-");
		final String digits = negative ? number.substring(1) : number;
		final int point = digits.indexOf('.');
		final String whole = point == -1 ? digits : digits.substring(0, point);
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < whole.length(); i++) {
			if (i > 0 && (whole.length() - i) % 3 == 0) {
				result.append(',');
			}
			result.append(whole.charAt(i));
		}
		return (negative ? "-" : "") + result + (point == -1 ? "" : digits.substring(point));
	}

	/** Rounds a number to at most two decimals, e.g. "62.456" gives "62.46" and "12" stays "12". */
	public static String round(String number) {
		try {
			return new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return number;
		}
	}

	public static SimpleDateFormat getTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}

	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static SimpleDateFormat getFullDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static String formatTime(Date date) {
		return getTimeFormat().format(date);
	}

	public static String formatDate(Date date) {
		return getDateFormat().format(date);
	}

	/** Whole numbers with thousands commas. */
	public static NumberFormat getBFormatter() {
		return new DecimalFormat("#,##0");
	}

	/** Numbers with thousands commas and up to two decimals. */
	public static NumberFormat getMbFormatter() {
		return new DecimalFormat("#,##0.##");
	}

	/** The code with its reason phrase, e.g. "404 Not Found"; an unknown code as it is. */
	public static String resultCodeToEnglish(int code) {
		final String reason = REASONS.get(code);
		return reason == null ? String.valueOf(code) : reason;
	}

	/** One escaped frame per line; with the decompile links, each frame's class links to its source. */
	public static String stackTraceToFormattedHtml(StackTraceElement[] frames, boolean debuggerAvailable, boolean showDecompileLinks) {
		final StringBuilder html = new StringBuilder();
		for (StackTraceElement frame : frames) {
			html.append("&nbsp;&nbsp;at ").append(htmlEscape(frame.toString()));
			if (showDecompileLinks) {
				html.append(' ').append(Link.reactorCommandHref("decompile", "&class=" + frame.getClassName(), "[source]", "frNavigate"));
			}
			if (debuggerAvailable) {
				html.append(' ').append(Link.reactorCommandHref("debugBreakpoint",
						"&class=" + frame.getClassName() + "&line=" + frame.getLineNumber(), "[breakpoint]", "frNavigate"));
			}
			html.append("<br/>");
		}
		return html.toString();
	}
}

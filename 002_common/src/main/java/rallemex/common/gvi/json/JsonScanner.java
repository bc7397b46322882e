/*
 * Turns JSON text into a flat list of tokens in one pass over a pushback reader. scan reads one
 * character at a time and picks a reader by it: numbers, quoted strings, bare words, the six
 * structural characters, or line ends and other white space, which are skipped. Each reader
 * consumes its token and pushes back the first character that does not belong to it, so the main
 * loop sees that character next. The reader sits in a field that every helper reads, and scan
 * replaces it on each call. Other characters, malformed numbers and unterminated strings raise
 * JsonScannerException.
 */
package rallemex.common.gvi.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class JsonScanner {

	/**
	 * Carriage return and line feed; eatWhiteSpace stops at either so that line ends go through
	 * eatEndOfLine.
	 */
	public static final int CR = 0x0D;
	public static final int LF = 0x0A;

	/**
	 * Input of the scan in progress; helpers push back at most one character after each read,
	 * which is all a PushbackReader built without a size holds.
	 */
	private PushbackReader in;

	public JsonScanner() {
	}

	public List<JsonToken> scan(final String json) throws JsonScannerException {
		return scan(json, false);
	}

	/**
	 * Splits the given text into tokens. When {@code googleDataSource} is set,
	 * single-quoted strings are accepted as well.
	 */
	public List<JsonToken> scan(final String json, final boolean googleDataSource) throws JsonScannerException {
		try {
			final List<JsonToken> tokens = new ArrayList<JsonToken>();

			in = new PushbackReader(new StringReader(json));
			int cc;
			while ((cc = in.read()) != -1) {
				if (isNumberStart(cc)) {
					final JsonToken token = readNumber(cc);
					tokens.add(token);
				} else if (isStringStart(cc, googleDataSource)) {
					final JsonToken token = readString(cc);
					tokens.add(token);
				} else if (isKeywordStart(cc)) {
					// Any Java identifier start, including '_' and '$', begins a bare word.
					final JsonToken token = readKeyword(cc);
					tokens.add(token);
				} else {
					JsonToken token;
					// A null result means the character is not a separator; line ends are tested
					// before white space because CR and LF also satisfy Character.isWhitespace.
					if ((token = readSeparator(cc)) != null) {
						tokens.add(token);
						continue;
					} else if (isEndOfLineStart(cc)) {
						// we can skip end-of-line at this level
						eatEndOfLine(cc);
						continue;
					} else if (isWhiteSpace(cc)) {
						// we can skip the white-spaces at this level
						eatWhiteSpace(cc);
						continue;
					}
					// Reached for characters no reader accepts, such as '#' or '+', since '+' does
					// not start a number.
					throw new JsonScannerException("Unsupported character while scanning '"
							+ (char) cc + "'");
				}
			}

			return tokens;
		} catch (final IOException ex) {
			throw new JsonScannerException(ex);
		} finally {
			// The reader is closed however the scan ends, and read failures are rethrown as
			// JsonScannerException.
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ignored) {
				}
			}
		}
	}

	private boolean isWhiteSpace(final int cc) {
		return Character.isWhitespace(cc);
	}

	/**
	 * The first space was consumed by scan; the loop stops at a non-space, at end of input, or at
	 * CR/LF, and pushes that character back so scan handles it, sending CR/LF to eatEndOfLine.
	 */
	private void eatWhiteSpace(int cc) throws IOException {
		while (isWhiteSpace(cc = in.read())) {
			if (cc == CR || cc == LF) {
				break;
			}
		}
		// got end of stream (-1) or end of line (CR / LF) or another character
		if (cc != -1) {
			in.unread(cc);
		}
	}

	private boolean isEndOfLineStart(final int cc) {
		return cc == CR || cc == LF;
	}

	/**
	 * Treats CR LF as one line end: after a CR the next character is consumed if it is LF and
	 * pushed back otherwise; a lone LF needs no look-ahead.
	 */
	private void eatEndOfLine(int cc) throws IOException {
		if (cc == CR && (cc = in.read()) != LF && cc != -1) {
			in.unread(cc);
		}
	}

	private static boolean isNumberStart(final int cc) {
		return cc >= '0' && cc <= '9' || (cc == '-');
	}

	private static boolean isDigit(final int cc) {
		return cc >= '0' && cc <= '9';
	}


	/**
	 * Collects the integer part, an optional '.' fraction and an optional exponent, and parses a
	 * double if either of the last two is present, else a long. For "-2.5e3" the parts are "-2",
	 * ".5" and "e3", giving -2500.0; "42" gives a long 42. Text that will not parse, such as "1e"
	 * or a value beyond the long range, becomes a JsonScannerException.
	 */
	private JsonToken readNumber(int cc) throws IOException, JsonScannerException {
		final StringBuilder sb = new StringBuilder();

		// integer part
		readInt(sb, cc);

		// A '-' with no digits can only start -Infinity: the next word is read with no starting
		// character and must be Infinity, so "-NaN" and "-x" are rejected.
		if (sb.toString().equals("-")) {
			// not a real number but -Infinity
			final JsonToken keyword = readKeyword(-1);
			final String lexeme = '-' + keyword.getLexeme();
			if (keyword instanceof JsonInfinityToken) {
				return new JsonInfinityToken(JsonTokenKind.NEGATIVE_INFINITY, lexeme);
			}
			throw new JsonScannerException("Invalid number [" + lexeme + "].");
		}

		boolean isFloat = false;
		// frac part
		cc = in.read();
		if (cc == '.') {
			readFrac(sb, cc);
			isFloat = true;
		} else if (cc != -1) {
			in.unread(cc);
		}

		// exp part
		cc = in.read();
		if (isExpStart(cc)) {
			readExp(sb, cc);
			isFloat = true;
		} else if (cc != -1) {
			in.unread(cc);
		}

		final String lexeme = sb.toString();
		try {
			if (isFloat) {
				final double number = Double.parseDouble(lexeme);
				return new JsonDoubleToken(lexeme, number);
			}
			final long number = Long.parseLong(lexeme);
			return new JsonLongToken(lexeme, number);
		} catch (final NumberFormatException ex) {
			throw new JsonScannerException("Invalid number [" + lexeme + "].", ex);
		}
	}

	/**
	 * Appends the consumed first character, a digit or '-', then every digit up to the first
	 * non-digit, which is pushed back.
	 */
	private void readInt(final StringBuilder sb, int cc) throws IOException {
		sb.append((char) cc);
		while ((cc = in.read()) != -1) {
			if (isDigit(cc)) {
				sb.append((char) cc);
			} else {
				in.unread(cc);
				break;
			}
		}
	}

	private void readFrac(final StringBuilder sb, int cc) throws IOException {
		sb.append((char) cc);
		while ((cc = in.read()) != -1) {
			if (isDigit(cc)) {
				sb.append((char) cc);
			} else {
				in.unread(cc);
				break;
			}
		}
	}

	private static boolean isExpStart(final int cc) {
		return cc == 'e' || cc == 'E';
	}

	/**
	 * A sign is allowed only before the first digit: hasAppended is set by the sign or any digit,
	 * so in "1e+5-" the trailing '-' is pushed back and ends the number.
	 */
	private void readExp(final StringBuilder sb, int cc) throws IOException {
		sb.append((char) cc);

		boolean hasAppended = false;
		while ((cc = in.read()) != -1) {
			if (cc == '-' || cc == '+') {
				if (!hasAppended) {
					sb.append((char) cc);
					hasAppended = true;
				} else {
					in.unread(cc);
					break;
				}
			} else if (isDigit(cc)) {
				sb.append((char) cc);
				hasAppended = true;
			} else {
				in.unread(cc);
				break;
			}
		}
	}

	/**
	 * Single quotes open a string only when googleDataSource is set.
	 */
	private static boolean isStringStart(final int cc, final boolean googleDataSource) {
		if (!googleDataSource) {
			return cc == '"';
		}
		return cc == '"' || cc == '\'';
	}

	private JsonToken readString(final int cc) throws IOException, JsonScannerException {
		if (cc == '"') {
			return doReadDoubleQuotedString(cc);
		}
		return doReadSingleQuotedString(cc);
	}

	/**
	 * Escapes are decoded as they are read, so the lexeme holds decoded characters between its
	 * quotes rather than the raw source. A backslash is not kept; it sets inEscapeSequence and the
	 * next character chooses what is appended.
	 */
	private JsonToken doReadDoubleQuotedString(int cc) throws IOException, JsonScannerException {
		final StringBuilder sb = new StringBuilder();
		sb.append((char) cc);

		boolean inEscapeSequence = false;
		while ((cc = in.read()) != -1) {
			if (inEscapeSequence) {
				if (cc == '"') {
					sb.append('"');
				} else if (cc == '\'') {
					sb.append('\'');
				} else if (cc == '\\') {
					sb.append('\\');
				} else if (cc == '/') {
					sb.append('/');
				} else if (cc == 'b') {
					sb.append('\b');
				} else if (cc == 'f') {
					sb.append('\f');
				} else if (cc == 'n') {
					sb.append('\n');
				} else if (cc == 'r') {
					sb.append('\r');
				} else if (cc == 't') {
					sb.append('\t');
				} else if (cc == 'u') {
					int unicode = 0x00;

					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());

					final char asChar = (char) unicode;
					sb.append(asChar);
				} else {
					throw new JsonScannerException("Unknown escape sequence ["
							+ (char) cc + "]!");
				}

				inEscapeSequence = false;
				continue;
			}

			if (cc == '\\') {
				inEscapeSequence = true;
				continue;
			}

			sb.append((char) cc);

			// Only an unescaped quote ends the string; an escaped one was appended above without
			// reaching this test.
			if (cc == '"') {
				break;
			}
		}

		final String lexeme = sb.toString();
		// The lexeme starts with the opening quote, so charAt is in range; it passes only with
		// length two or more and a quote last, and the value is the text between first and last
		// character.
		final char lastChar = lexeme.charAt(lexeme.length() - 1);
		if (lexeme.length() < 2 || lastChar != '"') {
			throw new JsonScannerException("Unterminated string {" + lexeme + "}.");
		}

		final String value = lexeme.substring(1, lexeme.length() - 1);
		return new JsonStringToken(lexeme, value);
	}

	/**
	 * Same as the double-quoted reader, but ends at an unescaped single quote and reports unknown
	 * escapes without naming the character.
	 */
	private JsonToken doReadSingleQuotedString(int cc) throws IOException, JsonScannerException {
		final StringBuilder sb = new StringBuilder();
		sb.append((char) cc);

		boolean inEscapeSequence = false;
		while ((cc = in.read()) != -1) {
			if (inEscapeSequence) {
				if (cc == '"') {
					sb.append('"');
				} else if (cc == '\'') {
					sb.append('\'');
				} else if (cc == '\\') {
					sb.append('\\');
				} else if (cc == '/') {
					sb.append('/');
				} else if (cc == 'b') {
					sb.append('\b');
				} else if (cc == 'f') {
					sb.append('\f');
				} else if (cc == 'n') {
					sb.append('\n');
				} else if (cc == 'r') {
					sb.append('\r');
				} else if (cc == 't') {
					sb.append('\t');
				} else if (cc == 'u') {
					int unicode = 0x00;

					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());
					unicode = computeUnicodeEscapeSequence(unicode, in.read());

					final char asChar = (char) unicode;
					sb.append(asChar);
				} else {
					throw new JsonScannerException("Unknown escape sequence!");
				}

				inEscapeSequence = false;
				continue;
			}

			if (cc == '\\') {
				inEscapeSequence = true;
				continue;
			}

			sb.append((char) cc);

			if (cc == '\'') {
				break;
			}
		}

		final String lexeme = sb.toString();
		final char lastChar = lexeme.charAt(lexeme.length() - 1);
		if (lexeme.length() < 2 || lastChar != '\'') {
			throw new JsonScannerException("Unterminated string {" + lexeme + "}.");
		}

		final String value = lexeme.substring(1, lexeme.length() - 1);
		return new JsonStringToken(lexeme, value);
	}

	/**
	 * Shifts the value four bits left and adds one hex digit of either case; the characters
	 * '0','0','4','1' build 0x41, 'A'. Any other character, including -1 at end of input, leaves
	 * the value unchanged.
	 */
	private static int computeUnicodeEscapeSequence(int unicode, final int c) {
		if (c >= '0' && c <= '9') {
			unicode = (unicode << 4) + c - '0';
		} else if (c >= 'a' && c <= 'f') {
			unicode = (unicode << 4) + 10 + c - 'a';
		} else if (c >= 'A' && c <= 'F') {
			unicode = (unicode << 4) + 10 + c - 'A';
		}
		return unicode;
	}

	private static boolean isKeywordStart(final int cc) {
		return Character.isJavaIdentifierStart(cc);
	}

	private static boolean isIdentifierOrKeywordPart(final int cc) {
		return Character.isJavaIdentifierPart(cc);
	}

	/**
	 * With cc of -1, as from readNumber after '-', nothing is prepended and the word comes wholly
	 * from the stream. Only the exact, case-sensitive words true, false, null, Infinity and NaN
	 * get their own kinds; any other word, such as True, becomes IDENTIFIER.
	 */
	private JsonToken readKeyword(int cc) throws IOException, JsonScannerException {
		final StringBuilder sb = new StringBuilder();
		if (cc != -1) {
			sb.append((char) cc);
		}
		while ((cc = in.read()) != -1) {
			if (isIdentifierOrKeywordPart(cc)) {
				sb.append((char) cc);
			} else {
				in.unread(cc);
				break;
			}
		}

		final String identifier = sb.toString();
		if ("true".equals(identifier)) {
			return new JsonToken(JsonTokenKind.TRUE, identifier);
		}
		if ("false".equals(identifier)) {
			return new JsonToken(JsonTokenKind.FALSE, identifier);
		}
		if ("null".equals(identifier)) {
			return new JsonToken(JsonTokenKind.NULL, identifier);
		}
		if ("Infinity".equals(identifier)) {
			return new JsonInfinityToken(JsonTokenKind.INFINITY, identifier);
		}
		if ("NaN".equals(identifier)) {
			return new JsonNaNToken(identifier);
		}

		return new JsonToken(JsonTokenKind.IDENTIFIER, identifier);
	}

	/**
	 * Reads nothing from the stream; a null result lets scan go on to its line-end and white-space
	 * tests.
	 */
	@Nullable("If this is not a separator.")
	private JsonToken readSeparator(final int cc) throws IOException {
		JsonToken token = null;
		switch (cc) {
			case ',':
				token = new JsonToken(JsonTokenKind.COMMA, ",");
				break;
			case ':':
				token = new JsonToken(JsonTokenKind.COLON, ":");
				break;
			case '{':
				token = new JsonToken(JsonTokenKind.OPEN_CURLY_BRACE, "{");
				break;
			case '}':
				token = new JsonToken(JsonTokenKind.CLOSE_CURLY_BRACE, "}");
				break;
			case '[':
				token = new JsonToken(JsonTokenKind.OPEN_SQUARE, "[");
				break;
			case ']':
				token = new JsonToken(JsonTokenKind.CLOSE_SQUARE, "]");
				break;
			default:
				break;
		}
		return token;
	}
}

/*
 * Static string helpers: number formatting with an apostrophe as the grouping separator, blank
 * checks, case conversions, a case-insensitive similarity score built on edit distance, substring
 * extraction, joins and a SHA-512 digest. Each formatter builds a fresh DecimalFormat over the
 * symbols set up once in the static block. camelCase and toCamel share the same early exit, which
 * relies on testForEach returning true when any character matches. camelCase then sends mixed-case
 * input without delimiters through addSeparator, and everything else through WordUtils.
 */
package rallemex.common.utils;

import rallemex.common.exception.CdRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.WordUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public abstract class CdStringUtils {

  public static final String DOT = ".";
  public static final String COLON = ":";

  /**
   * Shared by every formatter below; only the grouping separator differs from the English
   * defaults, so grouped output reads 1'234'567.
   */
  private static final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
  static {
    formatSymbols.setGroupingSeparator('\'');
  }

  public static String formatAverage (double value) {
    // Always two decimals: 3.14159 gives "3.14", 2 gives "2.00".
    DecimalFormat df = new DecimalFormat("0.00", formatSymbols);
    return df.format(value);
  }

  public static String formatPercent (double value) {
    // The % suffix multiplies by 100 and keeps one or two decimals: 0.1234 gives "12.34%", 0.5
    // gives "50.0%".
    DecimalFormat df = new DecimalFormat("0.0#%", formatSymbols);
    return df.format(value);
  }

  public static String formatScientific (double value) {
    // Mantissa with up to two decimals: 12345 gives "1.23E4".
    NumberFormat nf = new DecimalFormat("0.##E0", formatSymbols);
    return nf.format(value);
  }

  /**
   * e.g: 1'000'000
   */
  public static String formatNice (long value) {
    DecimalFormat df = new DecimalFormat("0", formatSymbols);
    // The pattern "0" carries no grouping, so it has to be switched on here.
    df.setGroupingUsed(true);
    df.setGroupingSize(3);
    return df.format(value);
  }

  /**
   * Returns the text between the first occurrence of begin and the next occurrence of end,
   * or null if either is not found.
   */
  @Nullable
  public static String extract (String value, String begin, String end) {
    // The search for end starts at the start of begin, not after it, so an end lying wholly inside
    // begin would be found there; this check rules that case out.
    if (begin.contains(end)) {
      throw new CdRuntimeException("end [" + end + "] should not be contained in begin [" + begin + "]");
    }

    // If begin is missing, indexBegin is -1 and the search for end runs from the start, but the
    // check below still returns null.
    int indexBegin = value.indexOf(begin);
    int indexEnd = value.indexOf(end, indexBegin);
    if (indexEnd == -1 || indexBegin == -1) {
      return null;
    }
    if (indexEnd <= indexBegin) {
      return "";
    }
    // extract("key=[v1]", "[", "]") finds begin at 4 and end at 7, so it returns substring(5, 7),
    // which is "v1".
    return value.substring(indexBegin + begin.length(), indexEnd);
  }

  public static String multiply (int times, char ch) {
    StringBuilder builder = new StringBuilder();
    // Returns an empty string when times is zero or negative.
    for (int i = 0; i < times; i++) {
      builder.append(ch);
    }
    return builder.toString();
  }

  @Contract(value = "null -> false")
  public static boolean isNotEmpty (@Nullable String string) {
    return !isEmpty(string);
  }

  @Contract(value = "null -> true")
  public static boolean isEmpty (@Nullable String string) {
    // Null and "" return here; anything else counts as empty only if every character is
    // whitespace, so "  \t" is empty but " a " is not.
    if (isStrictlyEmptyOrNull(string)) {
      return true;
    }
    // check "    " or "tab" char
    for (int i = 0, n = string.length(); i < n; i++) {
      char c = string.charAt(i);
      if (!Character.isWhitespace(c) && c != '\t') {
        return false;
      }
    }
    return true;
  }

  @Contract(value = "null -> true")
  public static boolean isStrictlyEmptyOrNull (@Nullable String string) {
    return string == null || string.isEmpty();
  }

  /**
   * Replace all chars after switcher by it's upper char
   */
  public static String toCamel (String string, char switcher) {
    string = string.trim();

    // True when the trimmed text has at least one space character, one lower-case letter and one
    // upper-case letter, because testForEach answers whether any character matches; such text is
    // returned unchanged.
    boolean keepAsItIs = testForEach(string, Character::isSpaceChar) && testForEach(string, Character::isLowerCase) && testForEach(
        string, Character::isUpperCase
    );
    if (keepAsItIs) {
      return string;
    }
    StringBuilder buffer = new StringBuilder();
    boolean nextUpper = false;
    // Every character is lowered except the one right after a switcher, which is raised, and the
    // switcher itself stays: toCamel("my_name", '_') gives "my_Name".
    for (int i = 0; i < string.length(); i++) {
      char charAt = string.charAt(i);
      buffer.append(nextUpper ? Character.toUpperCase(charAt) : Character.toLowerCase(charAt));
      nextUpper = charAt == switcher;
    }
    return buffer.toString();
  }

  /**
   * Letters must be upper-case at index 0 and lower-case elsewhere, and non-letters are ignored:
   * "Hello" and "1abc" pass, while "hello" and "HeLlo" fail.
   */
  public static boolean isCamel (String string) {
    for (int i = 0, n = string.length(); i < n; i++) {
      char charAt = string.charAt(i);
      if (Character.isLetter(charAt)) {
        if (i == 0 && Character.isLowerCase(charAt)) {
          return false;
        }
        if (i != 0 && Character.isUpperCase(charAt)) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean isAllLetterUpperCase (String string) {
    for (int i = 0, n = string.length(); i < n; i++) {
      char charAt = string.charAt(i);
      if (Character.isLetter(charAt) && !Character.isUpperCase(charAt)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAllLetterLowerCase (String string) {
    for (int i = 0, n = string.length(); i < n; i++) {
      char charAt = string.charAt(i);
      if (Character.isLetter(charAt) && !Character.isLowerCase(charAt)) {
        return false;
      }
    }
    return true;
  }

  public static int countLetters (String string) {
    int count = 0;
    for (int i = 0, n = string.length(); i < n; i++) {
      char charAt = string.charAt(i);
      if (Character.isLetter(charAt)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts the characters of string that occur anywhere in lookup; the break keeps a character
   * from counting twice when lookup repeats it, so ("banana", "an") gives 5.
   */
  public static int countCharMatches (String string, String lookup) {
    int count = 0;
    for (int i = 0, n = string.length(); i < n; i++) {
      char charAt = string.charAt(i);
      for (int ii = 0, n2 = lookup.length(); ii < n2; ii++) {
        if (charAt == lookup.charAt(ii)) {
          count++;
          break;
        }
      }
    }
    return count;
  }

  public static String asSingleLine (String text, boolean prependSpace) {
    try {
      StringBuilder sb = new StringBuilder();

      // readLine splits on \n, \r or \r\n and drops the terminators, so "a\nb" gives "ab", or " a
      // b" with prependSpace, which also puts a space before the first line.
      BufferedReader in = new BufferedReader(new StringReader(text));
      String line;
      while ((line = in.readLine()) != null) {
        if (prependSpace) {
          sb.append(' ');
        }
        sb.append(line);
      }
      return sb.toString();
    }
    catch (IOException ex) {
      // readLine declares IOException, so it is rethrown unchecked.
      throw new CdRuntimeException(ex, "Could not process as single line : " + ex.getMessage());
    }
  }

  public static String formatNice (int value, int formerValue) {
    String res = formatNice(value);
    // A negative formerValue means there is no earlier value, and only the number is shown;
    // otherwise the change is appended, so (1500, 1000) gives "1'500(+500)".
    return formerValue < 0 ? res : res + "(+" + formatNice(value - formerValue) + ")";
  }

  public static String formatNice (long value, long formerValue) {
    String res = formatNice(value);
    return formerValue < 0 ? res : res + "(+" + formatNice(value - formerValue) + ")";
  }

  public static String getAfterLast (String dbName, String regExp) {
    // Keeps the end of the last match; with no match end stays 0 and the whole string is returned.
    // getAfterLast("a.b.c", "\\.") gives "c".
    Matcher matcher = Pattern.compile(regExp).matcher(dbName);
    int end = 0;
    while (matcher.find()) {
      end = matcher.end();
    }
    return dbName.substring(end);
  }

  public static String removeQuotes (String value) {
    // Strips at most one leading and one trailing double quote, each on its own, so a value with
    // only a leading quote loses just that quote.
    return value.replaceAll("^\"|\"$", "");
  }

  public static double similarity (String left, String right) {
    // Left becomes the longer string, so the distance is scaled by the longer length and the score
    // stays between 0 and 1.
    if (left.length() < right.length()) {
      // left should always be longer
      String swap = left;
      left = right;
      right = swap;
    }
    int leftLength = left.length();
    if (leftLength == 0) {
      return 1.0 /* both strings are zero length */;
    }
    // The score is the share of the longer string left unchanged: "kitten" against "sitting" has
    // distance 3 over length 7, giving 4/7, about 0.571.
    return (leftLength - computeEditDistance(left, right)) / (double) leftLength;
  }

  /**
   * Levenshtein distance kept in one row of costs and compared case-insensitively through
   * lowercasing; costs[jj] holds the previous row until it is overwritten, and lastValue holds the
   * current row's cell to the left.
   */
  private static int computeEditDistance (String s1, String s2) {
    s1 = s1.toLowerCase();
    s2 = s2.toLowerCase();

    int[] costs = new int[s2.length() + 1];
    for (int ii = 0; ii <= s1.length(); ii++) {
      int lastValue = ii;
      for (int jj = 0; jj <= s2.length(); jj++) {
        // Row 0: turning the empty prefix of s1 into the first jj characters of s2 takes jj
        // insertions.
        if (ii == 0) {
          costs[jj] = jj;
        }
        else {
          if (jj > 0) {
            // costs[jj - 1] still holds the diagonal cell of the previous row; on a match it is
            // taken unchanged, otherwise the result is one plus the cheapest of substitution,
            // insertion and deletion.
            int newValue = costs[jj - 1];
            if (s1.charAt(ii - 1) != s2.charAt(jj - 1)) {
              newValue = Math.min(Math.min(newValue, lastValue), costs[jj]) + 1;
            }
            // The left neighbour of the current row is written only now, after the diagonal has
            // been read from the same slot.
            costs[jj - 1] = lastValue;
            lastValue = newValue;
          }
        }
      }
      if (ii > 0) {
        // The last cell is never written inside the inner loop, so it is stored here once the row
        // ends.
        costs[s2.length()] = lastValue;
      }
    }
    return costs[s2.length()];
  }

  /**
   * @return null if the input string is null, empty or whitespace only.
   */
  @Nullable
  public static String asNull (@Nullable String str) {
    return isEmpty(str) ? null : str;
  }

  public static String replaceAllNotInSimpleQuote (String string, String search, String replacement) {
    // The lookahead lets search match only where an even number of single quotes follows, which
    // means outside any quoted span: replacing "a" with "b" in a 'a' a gives b 'a' b. search is
    // used as a regular expression.
    return string.replaceAll(search + "(?=(?:[^']*(')[^']*\\1)*[^']*$)", replacement);
  }

  public static String camelCase (String value) {
    value = value.trim();

    boolean keepAsItIs = testForEach(value, Character::isSpaceChar) && testForEach(value, Character::isLowerCase) && testForEach(
        value, Character::isUpperCase
    );
    if (keepAsItIs) {
      return value;
    }
    // Covers text that was blank before the trim.
    if (isEmpty(value)) {
      return value;
    }
    char[] delimiters = new char[] { '_', ' ' };
    boolean hasDelimiters = hasDelimiters(delimiters, value);
    if (!hasDelimiters) {
      // Without delimiters, mixed case such as "helloWorld" is split at its capitals into "Hello
      // World"; isUpperLowerMixed treats any non-upper character, digits included, as lower.
      boolean isUpperLowerMixed = isUpperLowerMixed(value);
      if (isUpperLowerMixed) {
        value = addSeparator(value);
        return value;
      }
    }

    // Each word gets an upper-case first letter and a lower-case rest, then underscores become
    // spaces: "HELLO_world" gives "Hello World".
    value = WordUtils.capitalizeFully(value, delimiters);
    value = value.replace("_", " ");
    return value;
  }

  /**
   * Raises the first character and puts a space before each later capital; once a capital has no
   * lower-case letter after it, the rest is copied as is, so "parseXML" gives "Parse XML", not
   * "Parse X M L".
   */
  private static String addSeparator (String value) {
    StringBuilder sb = new StringBuilder();

    for (int ii = 0; ii < value.length(); ii++) {
      char cc = value.charAt(ii);
      if (ii == 0) {
        sb.append(Character.toUpperCase(cc));
        continue;
      }
      if (Character.isUpperCase(cc)) {
        sb.append(' ');
        sb.append(cc);

        if (isUpperCase(value, ii + 1)){
          for (int zz = ii + 1; zz < value.length(); zz++) {
            sb.append(value.charAt(zz));
          }
          break;
        }
      }
      else {
        sb.append(cc);
      }
    }
    return sb.toString();
  }

  /**
   * True when no lower-case character appears from index from onward, including when nothing is
   * left.
   */
  private static boolean isUpperCase (String value, int from) {
    for (int ii = from; ii < value.length(); ii++) {
      char cc = value.charAt(ii);
      if (Character.isLowerCase(cc)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isUpperLowerMixed (String value) {
    boolean hasUpper = false;
    boolean hasLower = false;
    for (int ii = 0; ii < value.length(); ii++) {
      char cc = value.charAt(ii);
      if (Character.isUpperCase(cc)) {
        hasUpper = true;
      }
      else {
        hasLower = true;
      }
      if (hasUpper && hasLower) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasDelimiters (char[] delimiters, String value) {
    for (int ii = 0; ii < value.length(); ii++) {
      char cc = value.charAt(ii);
      if (isDelimiter(delimiters, cc)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isDelimiter (char[] delimiters, char c) {
    for (int ii = 0; ii < delimiters.length; ii++) {
      if (c == delimiters[ii]) {
        return true;
      }
    }
    return false;
  }

  public static String getSHA512Hash (String str) {
    // DigestUtils hashes the UTF-8 bytes of the string, and the 64-byte digest comes out as 88
    // Base64 characters.
    return Base64.getEncoder().encodeToString(DigestUtils.sha512(str));
  }

  /**
   * A limit of -1 means no limit. count is raised before the test, so with limit 3, items a, b, c,
   * d, separator ", " and cutText "..." the result is "a, b, ...": at most limit - 1 items are
   * written, and the separator comes before the cut text.
   */
  public static void join (StringBuilder sb, Iterable<?> iter, String separator, String cutText, int limit) {
    int count = 0;
    for (Object o : iter) {
      if (count++ != 0) {
        sb.append(separator);
      }
      if (limit != -1) {
        if (count >= limit) {
          sb.append(cutText);
          break;
        }
      }
      sb.append(o);
    }
  }

  public static String spaces (int count) {
    // "%1$0s" would be read as a zero-pad flag without width
    if (count == 0) {
      return "";
    }
    // Right-justifies the empty string in a field of count characters, so spaces(3) gives three
    // spaces.
    return String.format("%1$" + count + "s", "");
  }

  public static String coalesceEmpty (String... names) {
    // Returns the first argument that is neither null nor blank, or null when there is none.
    if (names == null) {
      return null;
    }
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      if (isNotEmpty(name)) {
        return name;
      }
    }
    return null;
  }

  public static <T> String join (String delimiter, Iterable<T> list, Function<T, String> converter) {
    StringJoiner joiner = new StringJoiner(delimiter);

    for (T t : list) {
      joiner.add(converter.apply(t));
    }
    return joiner.toString();
  }

  /**
   * Returns true at the first character that passes and false when none does, which includes an
   * empty string.
   */
  public static boolean testForEach (String str, Predicate<Character> vistor) {
    char[] chars = str.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      if (vistor.test(chars[i])) {
        return true;
      }
    }
    return false;
  }
}

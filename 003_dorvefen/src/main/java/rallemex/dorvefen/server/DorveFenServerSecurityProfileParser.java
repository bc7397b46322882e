/*
 * Parses one grant line in the style of a Java policy permission entry: a permission class name,
 * an optional quoted target name, an optional comma and quoted action, and an optional semicolon.
 * The parsed parts are left in the package-private fields permission, name and action. Quoted
 * values have their system-property references expanded. All parsing happens in the constructor
 * with a single-token lookahead, and any token left before end of input is rejected.
 */
package rallemex.dorvefen.server;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.apache.log4j.helpers.OptionConverter;

public class DorveFenServerSecurityProfileParser {
    private final String grant;
    private final StreamTokenizer st;
    private int lookahead;

    String permission;
    String name;
    String action;

    public DorveFenServerSecurityProfileParser(String grant) throws java.io.IOException {
        this.grant = grant.trim();
        // The tokenizer reads the untrimmed argument, and it skips surrounding whitespace itself;
        // the trimmed copy appears only in error messages.
        st = new StreamTokenizer(new StringReader(grant));
        st.resetSyntax();
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        // Dots, digits, underscore and dollar count as word characters, so a fully qualified class
        // name, nested ones with $ included, is one word token.
        st.wordChars('.', '.');
        st.wordChars('0', '9');
        st.wordChars('_', '_');
        st.wordChars('$', '$');
        st.wordChars(160, 255);
        // Every character up to and including space, newlines too, is whitespace, so the parser
        // never sees TT_EOL.
        st.whitespaceChars(0, ' ');
        st.commentChar('/');
        st.quoteChar('\'');
        st.quoteChar('"');
        st.lowerCaseMode(false);
        st.ordinaryChar('/');
        st.slashSlashComments(true);
        st.slashStarComments(true);
        // For example java.io.FilePermission "/tmp/-", "read"; gives permission
        // java.io.FilePermission, name /tmp/- and action read; name or action stays null when its
        // quoted string is absent.
        lookahead = st.nextToken();
        permission = match("permission type");
        if (peek("\"")) {
            name = expand(match("quoted string"));
        }
        // The action is read only after a comma, and only if a quoted string follows it.
        if (peek(",")) {
            lookahead = st.nextToken();
            if (peek("\"")) {
                action = expand(match("quoted string"));
            }
        }
        if (peek(";")) {
            lookahead = st.nextToken();
        }
        // Anything still unread, such as a second name or an unquoted action, makes the grant
        // invalid, and the message shows the token's type code.
        if (lookahead != StreamTokenizer.TT_EOF) {
            throw new RuntimeException("invalid grant [eol] [" + lookahead + "] [" + grant + "]");
        }
    }

    /**
     * Tests the current token without consuming it: a word is compared case-insensitively by its
     * text, punctuation by its character code.
     */
    private boolean peek(String token) {
        switch (lookahead) {
            case StreamTokenizer.TT_EOL:
                return false;
            case StreamTokenizer.TT_NUMBER:
                return false;
            case StreamTokenizer.TT_WORD:
                return token.equalsIgnoreCase(st.sval);
            case '"':
                return token.equalsIgnoreCase("\"");
            case ',':
                return token.equalsIgnoreCase(",");
            case ';':
                return token.equalsIgnoreCase(";");
            case StreamTokenizer.TT_EOF:
                return false;
            default:
                return false;
        }
    }

    /**
     * Consumes and returns the current token when it fits the expected kind: a permission type may
     * be a word or a double-quoted string, while a quoted string must be double-quoted. Every
     * other case falls to the exception.
     */
    private String match(String token) throws java.io.IOException {
        switch (lookahead) {
            case StreamTokenizer.TT_EOL:
                break;
            case StreamTokenizer.TT_NUMBER:
                break;
            case StreamTokenizer.TT_WORD:
                if ("permission type".equalsIgnoreCase(token)) {
                    String match = st.sval;
                    lookahead = st.nextToken();
                    return match;
                }
                break;
            case '"':
                if ("quoted string".equalsIgnoreCase(token)) {
                    String match = st.sval;
                    lookahead = st.nextToken();
                    return match;
                } else if ("permission type".equalsIgnoreCase(token)) {
                    String match = st.sval;
                    lookahead = st.nextToken();
                    return match;
                }
                break;
            case ',':
                break;
            case ';':
                break;
            case StreamTokenizer.TT_EOF:
                break;
            default:
                break;
        }
        throw new RuntimeException("invalid grant [" + token + "] [" + lookahead + "] [" + grant + "]");
    }

    /**
     * ${/} is rewritten to ${file.separator} before substitution, so "${user.home}${/}x" becomes
     * the home directory, the platform separator and x.
     */
    private String expand(String value) {
        value = value.replace("${/}", "${file.separator}");
        return OptionConverter.substVars(value, System.getProperties());
    }
}

/*
 * Turns JSON text into a JsonValue tree. JsonScanner first splits the text into tokens, then
 * recursive descent methods, one per grammar rule, consume them through a shared token list and
 * index. getNextTokenKind peeks at the current token, while getNextToken and parseToken move past
 * it, and every rule leaves the index just after what it matched. Beyond strict JSON it accepts
 * unquoted member names, a missing member value, empty array slots, and infinity and NaN literals.
 * Each top-level parse resets the shared state.
 */
package rallemex.common.gvi.json;

import rallemex.common.utils.CdStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Recursive descent JSON parser working on the tokens produced by {@link JsonScanner}.
 * Keeps the parsing state in its fields, so an instance is not thread safe.
 */
public class JsonParser
{

    private String jsonEncoded;

    private List<JsonToken> tokenStream;

    private int tokenIndex; // current index in the tokenStream

    @Nullable
    public JsonValue parse(@Nullable String jsonEncoded) throws JsonParserException
    {
        // Accepts any JSON value at the top level, and returns null for input that
        // CdStringUtils.isEmpty accepts.
        return parse(jsonEncoded, false);
    }

    @Nullable
    public JsonObject parseObject(@Nullable String jsonEncoded) throws JsonParserException
    {
        JsonValue res = parse(jsonEncoded, false);
        if (res == null)
        {
            return null;
        }

        // Any other top-level type, even an array, is rejected, and the message gives its friendly
        // type name.
        if (res instanceof JsonObject)
        {
            return (JsonObject) res;
        }

        throw new JsonParserException("JSON object type mismatch [" + res.getFriendlyTypeName() + "]"); // NON-NLS
    }

    @Nullable
    public JsonValue parseGoogleDataSource(byte[] jsonPayload, Charset charset)
    {
        // Decodes the bytes with the given charset, then parses with the scanner's
        // googleDataSource flag set.
        return parse(new String(jsonPayload, charset), true);
    }

    @Nullable
    public JsonValue parseGoogleDataSource(String jsonPayload)
    {
        return parse(jsonPayload, true);
    }

    @Nullable
    private JsonValue parse(@Nullable String jsonEncoded, boolean googleDataSource) throws JsonParserException
    {
        try
        {
            // Input judged empty here returns null without scanning; the private parse below
            // instead throws when scanning yields no tokens.
            if (CdStringUtils.isEmpty(jsonEncoded))
            {
                return null;
            }
            List<JsonToken> tokens = new JsonScanner().scan(jsonEncoded, googleDataSource);
            return parse(jsonEncoded, tokens);
        }
        catch (JsonScannerException ex)
        {
            // Scanner failures, including the JsonScannerException that parseValue throws on a bad
            // token, surface as a JsonParserException.
            throw new JsonParserException("While scanning the JSON encoded string.", ex); // NON-NLS
        }
    }

    private JsonValue parse(String jsonEncoded, List<JsonToken> tokens) throws JsonParserException
    {
        this.jsonEncoded = jsonEncoded;
        this.tokenStream = tokens;
        // Resetting all three fields lets the same instance parse the next input.
        this.tokenIndex = 0;

        JsonValue object = null;

        while (tokenIndex < tokenStream.size())
        {
            JsonTokenKind tokenKind = getNextTokenKind();
            if (tokenKind == null)
            {
                throw new JsonParserException("JSON syntax error : unexpected end of the encoded string."); // NON-NLS
            }

            if (object != null)
            {
                // A second value after a complete one is an error: "1 2" parses 1, then meets the
                // LONG token here and throws.
                throw new JsonParserException("JSON syntax error : unexpected token [" + tokenKind + "]"); // NON-NLS
            }

            object = parseValue(false);
        }

        if (object == null)
        {
            // Reached when the scanner returned no tokens at all.
            throw new JsonParserException("JSON syntax error : empty encoded string."); // NON-NLS
        }

        return object;
    }

    @Nullable("If there's no more token in the input stream.")
    private JsonToken getNextToken()
    {
        JsonToken token = null;

        if (tokenIndex < tokenStream.size())
        {
            token = tokenStream.get(tokenIndex++);
        }

        return token;
    }

    @Nullable("If there's no more token in the input stream.")
    private JsonTokenKind getNextTokenKind()
    {
        if (tokenIndex < tokenStream.size())
        {
            // Peeks without advancing, so rules can choose a branch before consuming anything.
            return tokenStream.get(tokenIndex).getKind();
        }

        return null;
    }

    private JsonToken parseToken(JsonTokenKind kind) throws JsonParserException
    {
        JsonToken token;

        if ((token = getNextToken()) == null || token.getKind() != kind)
        {
            // At the end of input the token is null, so the message shows actual:null.
            throw new JsonParserException("JSON syntax error: missing [" + kind + "] token [actual:" + token + "]."); // NON-NLS
        }

        return token;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Grammar rules
    ///////////////////////////////////////////////////////////////////////////

    //jsonObject
    //	: '{'	'}'
    //	| '{' members '}'
    //	;
    private JsonObject parseObject() throws JsonParserException
    {
        parseToken(JsonTokenKind.OPEN_CURLY_BRACE);

        Map<String, JsonValue> members;

        // Peeking lets {} skip parseMembers, which needs at least one pair.
        if (JsonTokenKind.CLOSE_CURLY_BRACE != getNextTokenKind())
        {
            members = parseMembers();
        }
        else
        {
            members = new HashMap<String, JsonValue>();
        }

        parseToken(JsonTokenKind.CLOSE_CURLY_BRACE);

        return new JsonObject(members);
    }

    //members
    //	: pair
    //	| pair ',' members
    //	;
    private Map<String, JsonValue> parseMembers()
    {
        Map<String, JsonValue> members = new HashMap<String, JsonValue>();

        JsonPair pair = parsePair();
        members.put(pair.getName(), pair.getValue());

        // Each comma must be followed by another pair, so a trailing comma as in {"a":1,} fails
        // inside parsePair.
        while (getNextTokenKind() == JsonTokenKind.COMMA)
        {
            parseToken(JsonTokenKind.COMMA);

            JsonPair pair1 = parsePair();
            // A repeated name aborts the parse rather than letting the later value win.
            if (members.containsKey(pair1.getName()))
            {
                throw new JsonParserException("JSON syntax error : duplicated object member [" + pair1.getName() + "]");
            }

            members.put(pair1.getName(), pair1.getValue());
        }

        return members;
    }

    //// while the Strict JSON grammar only allow quoted string as field's name,
    //// identifiers are accepted here too ; a missing value is read as null.
    //pair
    //	: ID ':'
    //	| Str ':'
    //	| ID ':' value
    //	| Str ':' value
    //	;
    private JsonPair parsePair()
    {
        String name;

        // A quoted name uses the token's decoded value, and any other token must be an IDENTIFIER
        // whose raw lexeme is used, so {a:1} and {"a":1} give the same member.
        if (getNextTokenKind() == JsonTokenKind.STRING)
        {
            name = ((JsonStringToken) parseToken(JsonTokenKind.STRING)).getValue();
        }
        else
        {
            name = parseToken(JsonTokenKind.IDENTIFIER).getLexeme();
        }

        parseToken(JsonTokenKind.COLON);

        // Passing optional=true makes {"a":} or {"a":,"b":1} store JsonNull for a, and no token is
        // consumed in that case.
        JsonValue value = parseValue(true);

        return new JsonPair(name, value);
    }

    //value
    //	: StringLiteral
    //	| NumberLiteral
    //  | InfinityLiteral
    //  | NaNLiteral
    //	| jsonObject
    //	| jsonArray
    //	| NullLiteral
    //	| TrueLiteral
    //	| FalseLiteral
    //	;
    private JsonValue parseValue(boolean optional)
    {
        // The kind is only peeked so that the matching branch can consume it with parseToken; at
        // the end of input it is null and falls through to the last checks.
        JsonTokenKind nextTokenKind = getNextTokenKind();

        if (JsonTokenKind.STRING == nextTokenKind)
        {
            JsonStringToken token = (JsonStringToken) parseToken(JsonTokenKind.STRING);
            return new JsonString(token.getValue());
        }

        if (JsonTokenKind.LONG == nextTokenKind)
        {
            JsonLongToken token = (JsonLongToken) parseToken(JsonTokenKind.LONG);
            return new JsonLong(token.getValue());
        }

        if (JsonTokenKind.DOUBLE == nextTokenKind)
        {
            JsonDoubleToken token = (JsonDoubleToken) parseToken(JsonTokenKind.DOUBLE);
            return new JsonDouble(token.getValue());
        }

        // Infinity, -Infinity, NaN and null map to shared singletons, while true and false each
        // get a new JsonBoolean.
        if (JsonTokenKind.INFINITY == nextTokenKind)
        {
            parseToken(JsonTokenKind.INFINITY);
            return JsonPositiveInfinity.INSTANCE;
        }

        if (JsonTokenKind.NEGATIVE_INFINITY == nextTokenKind)
        {
            parseToken(JsonTokenKind.NEGATIVE_INFINITY);
            return JsonNegativeInfinity.INSTANCE;
        }

        if (JsonTokenKind.NAN == nextTokenKind)
        {
            parseToken(JsonTokenKind.NAN);
            return JsonNaN.INSTANCE;
        }

        if (JsonTokenKind.NULL == nextTokenKind)
        {
            parseToken(JsonTokenKind.NULL);
            return JsonNull.INSTANCE;
        }

        if (JsonTokenKind.TRUE == nextTokenKind)
        {
            parseToken(JsonTokenKind.TRUE);
            return new JsonBoolean(true);
        }

        if (JsonTokenKind.FALSE == nextTokenKind)
        {
            parseToken(JsonTokenKind.FALSE);
            return new JsonBoolean(false);
        }

        if (JsonTokenKind.OPEN_CURLY_BRACE == nextTokenKind)
        {
            return parseObject();
        }

        if (JsonTokenKind.OPEN_SQUARE == nextTokenKind)
        {
            return parseArray();
        }

        // In optional mode an unmatched or absent token yields null without being consumed,
        // leaving it for the caller, such as the comma or closing brace after a member.
        if (optional)
        {
            return JsonNull.INSTANCE;
        }

        throw new JsonScannerException("JSON syntax error : unexpected token [" + nextTokenKind + "]");
    }

    //jsonArray
    //	: '['   ']'
    //	| '[' elements ']'
    //	;
    private JsonArray parseArray() throws JsonParserException
    {
        parseToken(JsonTokenKind.OPEN_SQUARE);

        List<JsonValue> elements;

        // An empty array [] is caught by peeking, so parseElements is never asked for a first
        // value.
        if (JsonTokenKind.CLOSE_SQUARE != getNextTokenKind())
        {
            elements = parseElements();
        }
        else
        {
            elements = new ArrayList<JsonValue>();
        }

        parseToken(JsonTokenKind.CLOSE_SQUARE);

        return new JsonArray(elements);
    }

    //elements
    //	: value
    //	| value	',' ','
    //	| value	',' elements
    //	;
    private List<JsonValue> parseElements()
    {
        List<JsonValue> elements = new ArrayList<JsonValue>();

        // The first slot can't be empty: [,1] fails here because a comma is not a value.
        elements.add(parseValue(false));

        while (getNextTokenKind() == JsonTokenKind.COMMA)
        {
            parseToken(JsonTokenKind.COMMA);

            // A comma right after a comma marks an empty slot, stored as JsonNull without
            // consuming the second comma, which the next loop pass takes: [1,,2] gives 1, null, 2.
            if (getNextTokenKind() == JsonTokenKind.COMMA)
            {
                elements.add(JsonNull.INSTANCE);
            }
            else
            {
                // A comma before the closing bracket fails here, so both [1,] and [1,,] are
                // rejected.
                elements.add(parseValue(false));
            }
        }

        return elements;
    }

}

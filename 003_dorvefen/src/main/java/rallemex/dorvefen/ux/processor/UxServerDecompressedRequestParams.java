package rallemex.dorvefen.ux.processor;

import com.google.gson.Gson;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsEntryPath;
import rallemex.dorvefen.ux.common.json.UxJsonUtils;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a UX request: those of the URL or form, those of a JSON body, and those sent
 * compressed (JSON object, deflated then base64 encoded) in the ic3_compressed parameter. Values of
 * the JSON forms keep their type (lists, maps, numbers).
 */
public class UxServerDecompressedRequestParams {

	/**
	 * Removed from the parameter map while it is built, so callers never see this name, only the
	 * entries it holds.
	 */
	public static final String COMPRESSED = "ic3_compressed";

	private final Map<String, Object> params = new HashMap<>();

	/**
	 * Sources are applied in order, each overriding the one before: URL or form, then JSON body,
	 * then the compressed entries. A form name sent once stays a String; sent several times, it
	 * becomes a List.
	 */
	public UxServerDecompressedRequestParams( HttpServletRequest httpRequest ) {
		Map<String, String[]> httpParams = httpRequest.getParameterMap();
		for ( Map.Entry<String, String[]> entry : httpParams.entrySet() ) {
			String[] values = entry.getValue();
			params.put( entry.getKey(), values.length == 1 ? values[0] : List.of( values ) );
		}

		params.putAll( UxServerRequestJsonParams.create( httpRequest ) );

		// A compressed value that is not a non-empty String, such as a list from repeated
		// parameters, is removed and ignored.
		Object compressed = params.remove( COMPRESSED );
		if ( compressed instanceof String && CdStringUtils.isNotEmpty( (String) compressed ) ) {
			Map<?, ?> decompressed = decompress( (String) compressed );
			// An empty JSON text gives null from Gson, which adds nothing.
			if ( decompressed != null ) {
				for ( Map.Entry<?, ?> entry : decompressed.entrySet() ) {
					// Keys are turned into strings with String.valueOf.
					params.put( String.valueOf( entry.getKey() ), entry.getValue() );
				}
			}
		}
	}

	/**
	 * Base64 text, then deflate (zlib) data, then a UTF-8 JSON object. Bad base64 or deflate data
	 * is rethrown as IllegalArgumentException.
	 */
	@Nullable
	private static Map<?, ?> decompress( String compressed ) {
		try {
			byte[] bytes = Base64.getDecoder().decode( compressed );
			Inflater inflater = new Inflater();
			inflater.setInput( bytes );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while ( !inflater.finished() ) {
				int count = inflater.inflate( buffer );
				// Stops when the input runs out before the stream end, or a preset dictionary is
				// asked for, which would otherwise loop forever. What was inflated so far is still
				// parsed.
				if ( count == 0 && ( inflater.needsInput() || inflater.needsDictionary() ) ) {
					break;
				}
				out.write( buffer, 0, count );
			}
			inflater.end();
			String json = out.toString( StandardCharsets.UTF_8 );
			return UxJsonUtils.gson().create().fromJson( json, Map.class );
		} catch ( IllegalArgumentException | DataFormatException ex ) {
			throw new IllegalArgumentException( "[UX] malformed compressed parameters", ex );
		}
	}

	@Nullable
	public Object getParameter( String name ) {
		return params.get( name );
	}

	/**
	 * Flattens any stored type to one string: first item of a list, JSON text of a map,
	 * String.valueOf otherwise. An empty list gives null.
	 */
	@Nullable
	public String getStringParameter( String name ) {
		Object value = params.get( name );
		if ( value == null ) {
			return null;
		}
		if ( value instanceof String ) {
			return (String) value;
		}
		if ( value instanceof List<?> list ) {
			return list.isEmpty() ? null : String.valueOf( list.get( 0 ) );
		}
		// NaN fails the rint test and infinities are excluded, so both fall through to
		// String.valueOf.
		if ( value instanceof Double d && d == Math.rint( d ) && !Double.isInfinite( d ) ) {
			// JSON numbers come as doubles: 4.0 is sent back as "4".
			return String.valueOf( d.longValue() );
		}
		if ( value instanceof Map ) {
			return toJson( value );
		}
		return String.valueOf( value );
	}

	/**
	 * Null only when the parameter is absent. A List is converted item by item, keeping null
	 * items. A string starting with "[" is parsed as a JSON array. Anything else becomes a
	 * one-item list.
	 */
	@Nullable
	public List<String> getStringsParameter( String name ) {
		Object value = params.get( name );
		if ( value == null ) {
			return null;
		}
		List<String> strings = new ArrayList<>();
		if ( value instanceof List<?> list ) {
			for ( Object item : list ) {
				strings.add( item != null ? String.valueOf( item ) : null );
			}
			return strings;
		}
		String str = getStringParameter( name );
		if ( str != null && str.startsWith( "[" ) ) {
			List<?> list = UxJsonUtils.gson().create().fromJson( str, List.class );
			for ( Object item : list ) {
				strings.add( item != null ? String.valueOf( item ) : null );
			}
			return strings;
		}
		strings.add( str );
		return strings;
	}

	/**
	 * Each item is parsed as a double, then truncated: "4.7" gives 4. A null or non-numeric item
	 * fails with PARAM_TYPE_MISMATCH.
	 */
	@Nullable
	public List<Integer> getIntegersParameter( String name ) throws UxQueryParserException {
		List<String> strings = getStringsParameter( name );
		if ( strings == null ) {
			return null;
		}
		List<Integer> ints = new ArrayList<>();
		for ( String str : strings ) {
			try {
				ints.add( (int) Double.parseDouble( str ) );
			} catch ( RuntimeException ex ) {
				throw new UxQueryParserException( UxErrorCode.PARAM_TYPE_MISMATCH, name, str, "integer" );
			}
		}
		return ints;
	}

	/**
	 * A string is parsed as JSON directly. A map or list from a JSON body is serialised again,
	 * then parsed into a UxModel.
	 */
	@Nullable
	public UxModel getModelParameter( String name ) throws UxQueryParserException {
		Object value = params.get( name );
		if ( value == null ) {
			return null;
		}
		Gson gson = UxJsonUtils.gson().create();
		try {
			String json = value instanceof String ? (String) value : gson.toJson( value );
			return gson.fromJson( json, UxModel.class );
		} catch ( RuntimeException ex ) {
			// The error names the value's class, not its content.
			throw new UxQueryParserException( UxErrorCode.PARAM_TYPE_MISMATCH, name, value.getClass().getSimpleName(), "model" );
		}
	}

	/**
	 * One item containing "/" is split on slashes and empty names are dropped: "/a//b/" gives [a,
	 * b]. Otherwise the list is the path as is.
	 */
	@Nullable
	public UxDocsEntryPath getPathParameter( String name ) throws UxQueryParserException {
		List<String> path = getStringsParameter( name );
		if ( path == null ) {
			return null;
		}
		if ( path.size() == 1 && path.get( 0 ) != null && path.get( 0 ).contains( "/" ) ) {
			// a simple path: names separated by slashes
			List<String> names = new ArrayList<>();
			for ( String part : path.get( 0 ).split( "/" ) ) {
				if ( !part.isEmpty() ) {
					names.add( part );
				}
			}
			return new UxDocsEntryPath( names );
		}
		return new UxDocsEntryPath( path );
	}

	private static String toJson( Object value ) {
		return UxJsonUtils.gson().create().toJson( value );
	}
}

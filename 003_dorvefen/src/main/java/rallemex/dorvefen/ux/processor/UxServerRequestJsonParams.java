/*
 * Reads the JSON body of a POST request into a parameter map, using the Gson settings from
 * UxJsonUtils. Any other method, a missing or non-JSON content type, or a read failure (which is
 * logged) yields a new empty HashMap.
 */
package rallemex.dorvefen.ux.processor;

import com.google.gson.Gson;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.ux.common.json.UxJsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public abstract class UxServerRequestJsonParams {
	public static Map<String, ?> create( HttpServletRequest httpRequest ) {
		if ( "POST".equalsIgnoreCase( httpRequest.getMethod() ) ) {
			String contentType = httpRequest.getContentType();
			if ( contentType != null ) {
				if ( contentType.startsWith( "application/json" ) ) {
					try {
						String json = IOUtils.toString( httpRequest.getReader() );

						Gson gson = UxJsonUtils.gson().create();

						Map params = gson.fromJson( json, Map.class );
						// Gson returns null for an empty body, so that case also falls through to
						// the empty map below.
						if ( params != null ) {
							return params;
						}
					} catch ( IOException ex ) {
						OlapLoggers.UX_REQUEST.error( "[UX] unexpected error while processing the POST body", ex );
					}
				}
			}
		}

		return new HashMap<>();
	}
}

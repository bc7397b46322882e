/*
 * Binds the gemini section of the AI configuration from XML and checks it. An active section must
 * give a non-empty apiKey and model, each of which is then replaced by its
 * CdConfigurationUtils.substVars result. host is optional, and requestTimeoutS falls back to 10.
 */
package rallemex.dorvefen.server.configuration.ai;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.PrintStream;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name = "gemini" )
public class DorveFenGeminiConfiguration extends DorveFenAIModelConfiguration {

	@XmlAttribute( name = "active", required = true )
	private boolean active;

	@XmlElement( name = "host", required = false )
	private String host;
	@XmlElement( name = "apiKey", required = true )
	private String apiKey;
	@XmlElement( name = "model", required = true )
	private String model;
	/**
	 * Keeps 10 seconds when the element is absent; no range check is applied to this value.
	 */
	@XmlElement( name = "requestTimeoutS", required = false )
	private int requestTimeoutS = 10;

	/**
	 * An inactive section is not checked at all. Each value is tested for emptiness before
	 * substVars runs, so the error names the missing XML element, for example gemini.apiKey.
	 */
	public void validate() throws OlapConfigurationException {
		if ( active ) {
			if ( CdStringUtils.isEmpty( apiKey ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "gemini.apiKey" );
			}
			apiKey = CdConfigurationUtils.substVars( apiKey );

			if ( CdStringUtils.isEmpty( model ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "gemini.model" );
			}
			model = CdConfigurationUtils.substVars( model );
		}
	}

	/**
	 * Prints active as the constant true rather than the field. Labels are right-aligned to
	 * requestTimeoutS, 15 characters, and the optional host reuses that width. The apiKey is never
	 * printed.
	 */
	@Override
	public void log( PrintStream out ) {
		out.println();
		out.println( "-- AI.Gemini -----" );
		out.println();

		int maxLen = 0;
		maxLen = Math.max( maxLen, "active".length() );
		maxLen = Math.max( maxLen, "requestTimeoutS".length() );
		maxLen = Math.max( maxLen, "model".length() );
		out.printf( "  %" + maxLen + "s : %s%n", "active", true );
		out.printf( "  %" + maxLen + "s : %s%n", "requestTimeoutS", getRequestTimeoutS() );
		out.printf( "  %" + maxLen + "s : %s%n", "model", getModel() );

		if ( CdStringUtils.isNotEmpty( getHost() ) ) {
			out.printf( "  %" + maxLen + "s : %s%n", "host", getHost() );
		}
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int getRequestTimeoutS() {
		return requestTimeoutS;
	}

	public String getApiKey() {
		return apiKey;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Nullable
	public String getHost() {
		return host;
	}
}

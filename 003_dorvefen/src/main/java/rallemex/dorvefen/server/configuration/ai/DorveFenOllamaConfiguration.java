/*
 * Binds the ollama section of the AI configuration from XML, with a required url and model and a
 * requestTimeoutS that defaults to 10. validate() checks url and model only when the section is
 * active, and replaces each with its CdConfigurationUtils.substVars result.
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

@XmlRootElement( name = "ollama" )
public class DorveFenOllamaConfiguration extends DorveFenAIModelConfiguration {

	@XmlAttribute( name = "active", required = true )
	private boolean active;

	@XmlElement( name = "url", required = true )
	private String url;
	@XmlElement( name = "model", required = true )
	private String model;
	/**
	 * Used as-is when the XML omits requestTimeoutS.
	 */
	@XmlElement( name = "requestTimeoutS", required = false )
	private int requestTimeoutS = 10;

	/**
	 * url is checked and substituted before model, so when both are missing the error reported is
	 * ollama.url.
	 */
	public void validate() throws OlapConfigurationException {
		if ( active ) {
			if ( CdStringUtils.isEmpty( url ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "ollama.url" );
			}
			url = CdConfigurationUtils.substVars( url );

			if ( CdStringUtils.isEmpty( model ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "ollama.model" );
			}
			model = CdConfigurationUtils.substVars( model );
		}
	}

	/**
	 * Prints active as the constant true. The label width is 15, the length of requestTimeoutS,
	 * and the url is shown under the upper-case label URL.
	 */
	@Override
	public void log( PrintStream out ) {
		out.println();
		out.println( "-- AI.Ollama -----" );
		out.println();

		int maxLen = 0;
		maxLen = Math.max( maxLen, "active".length() );
		maxLen = Math.max( maxLen, "requestTimeoutS".length() );
		maxLen = Math.max( maxLen, "URL".length() );
		maxLen = Math.max( maxLen, "model".length() );
		out.printf( "  %" + maxLen + "s : %s%n", "active", true );
		out.printf( "  %" + maxLen + "s : %s%n", "requestTimeoutS", getRequestTimeoutS() );
		out.printf( "  %" + maxLen + "s : %s%n", "URL", getUrl() );
		out.printf( "  %" + maxLen + "s : %s%n", "model", getModel() );
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public int getRequestTimeoutS() {
		return requestTimeoutS;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getModel() {
		return model;
	}
}

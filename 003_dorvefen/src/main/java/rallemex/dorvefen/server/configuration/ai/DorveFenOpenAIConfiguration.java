/*
 * Binds the openAI section of the AI configuration from XML. When the section is active,
 * validate() requires an apiKey and a model and passes each through
 * CdConfigurationUtils.substVars. requestTimeoutS is 10 unless the XML sets one.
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

@XmlRootElement( name = "openAI" )
public class DorveFenOpenAIConfiguration extends DorveFenAIModelConfiguration {

	@XmlAttribute( name = "active", required = true )
	private boolean active;

	@XmlElement( name = "apiKey", required = true )
	private String apiKey;
	@XmlElement( name = "model", required = true )
	private String model;
	@XmlElement( name = "requestTimeoutS", required = false )
	private int requestTimeoutS = 10;

	/**
	 * The apiKey is checked first, so when both values are empty the exception names
	 * openAI.apiKey. An inactive section keeps whatever values were bound.
	 */
	public void validate() throws OlapConfigurationException {
		if ( active ) {
			if ( CdStringUtils.isEmpty( apiKey ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "openAI.apiKey" );
			}
			apiKey = CdConfigurationUtils.substVars( apiKey );

			if ( CdStringUtils.isEmpty( model ) ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "openAI.model" );
			}
			model = CdConfigurationUtils.substVars( model );
		}
	}

	/**
	 * Writes active as the constant true and right-aligns labels to 15 characters, the length of
	 * requestTimeoutS. The apiKey is left out of the output.
	 */
	@Override
	public void log( PrintStream out ) {
		out.println();
		out.println( "-- AI.OpenAI -----" );
		out.println();

		int maxLen = 0;
		maxLen = Math.max( maxLen, "active".length() );
		maxLen = Math.max( maxLen, "requestTimeoutS".length() );
		maxLen = Math.max( maxLen, "model".length() );
		out.printf( "  %" + maxLen + "s : %s%n", "active", true );
		out.printf( "  %" + maxLen + "s : %s%n", "requestTimeoutS", getRequestTimeoutS() );
		out.printf( "  %" + maxLen + "s : %s%n", "model", getModel() );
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
}

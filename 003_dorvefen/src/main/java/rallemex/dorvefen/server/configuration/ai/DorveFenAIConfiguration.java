/*
 * Holds the XML-bound AI settings: an on/off switch, three optional prompts and one nested section
 * for each chat backend (echo, ollama, gemini, openAI). validate() must run after unmarshalling.
 * When AI is active, it turns empty prompts into null and stores the single active backend section
 * in the transient validated field. log, createLlmModel and the model getters then read that
 * field, and those that need it throw an internal-error RuntimeException when validate() has not
 * set it.
 */
package rallemex.dorvefen.server.configuration.ai;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatLlmModel;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatLlmModelEcho;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatLlmModelGemini;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatLlmModelOllama;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatLlmModelOpenAI;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.PrintStream;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name = "aiConfiguration" )
public class DorveFenAIConfiguration {

	@XmlAttribute( name = "active", required = true )
	private boolean active;

	@XmlElement( name = "systemPrompt", required = false )
	@Nullable
	private String systemPrompt;
	@XmlElement( name = "initialPrompt", required = false )
	@Nullable
	private String initialPrompt;
	@XmlElement( name = "initialPromptPage0", required = false )
	@Nullable
	private String initialPromptPage0;

	@XmlElement( name = "echo", required = false )
	@Nullable
	private DorveFenEchoConfiguration echo;
	@XmlElement( name = "ollama", required = false )
	@Nullable
	private DorveFenOllamaConfiguration ollama;
	@XmlElement( name = "gemini", required = false )
	@Nullable
	private DorveFenGeminiConfiguration gemini;
	@XmlElement( name = "openAI", required = false )
	@Nullable
	private DorveFenOpenAIConfiguration openAI;

	/**
	 * Not bound from XML and set only by validate(); it is the same object as whichever backend
	 * field was found active.
	 */
	@XmlTransient
	@Nullable
	private DorveFenAIModelConfiguration validated;

	public DorveFenAIConfiguration() {
	}

	public DorveFenAIConfiguration( boolean active ) {
		this.active = active;
	}

	/**
	 * Does nothing when AI is inactive, so validated stays null. Backends are checked in a fixed
	 * order: echo, ollama, gemini, openAI. Each active one is validated before the next is looked
	 * at, so a second active section fails with AI_MODEL_MULTIPLE, naming itself and the earlier
	 * model. For example, echo and gemini both active gives "gemini|" followed by the echo model
	 * name.
	 */
	public void validate() throws OlapConfigurationException {
		if ( active ) {
			systemPrompt = fixPrompt( systemPrompt );
			initialPrompt = fixPrompt( initialPrompt );
			initialPromptPage0 = fixPrompt( initialPromptPage0 );

			// exactly one model configuration must be active
			if ( echo != null && echo.isActive() ) {
				echo.validate();
				validated = echo;
			}
			if ( ollama != null && ollama.isActive() ) {
				if ( validated != null ) {
					throw new OlapConfigurationException( OlapConfigurationErrorCode.AI_MODEL_MULTIPLE, "ollama|" + validated.getModel() );
				}
				ollama.validate();
				validated = ollama;
			}
			if ( gemini != null && gemini.isActive() ) {
				if ( validated != null ) {
					throw new OlapConfigurationException( OlapConfigurationErrorCode.AI_MODEL_MULTIPLE, "gemini|" + validated.getModel() );
				}
				gemini.validate();
				validated = gemini;
			}
			if ( openAI != null && openAI.isActive() ) {
				if ( validated != null ) {
					throw new OlapConfigurationException( OlapConfigurationErrorCode.AI_MODEL_MULTIPLE, "openAI|" + validated.getModel() );
				}
				openAI.validate();
				validated = openAI;
			}

			// When AI is active, having no active backend section, or no sections at all, is an
			// error.
			if ( validated == null ) {
				throw new OlapConfigurationException( OlapConfigurationErrorCode.AI_MODEL_MISSING, "ollama|gemini|openAI|echo" );
			}
		}
	}

	/**
	 * Whatever CdStringUtils.isEmpty reports as empty becomes null, so callers test prompts
	 * against null only; other text is returned unchanged.
	 */
	@Nullable
	private static String fixPrompt( String prompt ) {
		if ( CdStringUtils.isEmpty( prompt ) ) {
			return null;
		}
		return prompt;
	}

	/**
	 * Labels are right-aligned to the longest label. When AI is active that label is
	 * initialPromptPage0, 18 characters, so each line uses %18s. The selected backend section then
	 * logs itself, which relies on validate() having set validated.
	 */
	public void log( PrintStream out ) {
		out.println();
		out.println( "-- AI -----" );
		out.println();

		if ( !isActive() ) {
			int maxLen = 0;
			maxLen = Math.max( maxLen, "active".length() );
			out.printf( "  %" + maxLen + "s : %s%n", "active", false );
		}
		else {
			int maxLen = 0;
			maxLen = Math.max( maxLen, "active".length() );
			maxLen = Math.max( maxLen, "systemPrompt".length() );
			maxLen = Math.max( maxLen, "initialPrompt".length() );
			maxLen = Math.max( maxLen, "initialPromptPage0".length() );

			out.printf( "  %" + maxLen + "s : %s%n", "active", true );
			out.printf( "  %" + maxLen + "s : %s%n", "systemPrompt", getSystemPrompt() );
			out.printf( "  %" + maxLen + "s : %s%n", "initialPrompt", getInitialPrompt() );
			out.printf( "  %" + maxLen + "s : %s%n", "initialPromptPage0", getInitialPromptPage0() );

			validated.log( out );
		}
	}

	/**
	 * Switches on the runtime type of validated and builds the matching chat model from the
	 * backend field, which is the same object. A null validated, meaning validate() has not run or
	 * AI is inactive, is reported as an internal error.
	 */
	public GviAIChatLlmModel createLlmModel() {
		return switch ( validated ) {
			case null -> throw new RuntimeException( "internal error: missing validated AI model configuration" );
			case DorveFenEchoConfiguration e -> new GviAIChatLlmModelEcho( echo );
			case DorveFenOllamaConfiguration o -> new GviAIChatLlmModelOllama( ollama );
			case DorveFenGeminiConfiguration o -> new GviAIChatLlmModelGemini( gemini );
			case DorveFenOpenAIConfiguration o -> new GviAIChatLlmModelOpenAI( openAI );
			default -> throw new RuntimeException( "internal error: unexpected AI model configuration : " + validated.getClass().getSimpleName() );
		};

	}

	public boolean isActive() {
		return active;
	}

	@Nullable
	public String getSystemPrompt() {
		return systemPrompt;
	}

	@Nullable
	public String getInitialPrompt() {
		return initialPrompt;
	}

	@Nullable
	public String getInitialPromptPage0() {
		return initialPromptPage0;
	}

	public DorveFenAIModelConfiguration getModelConfiguration() {
		if ( validated == null ) {
			throw new RuntimeException( "internal error: missing validated AI model configuration" );
		}
		return validated;
	}

	/**
	 * Uses the same guard as getModelConfiguration; the value comes from whichever backend section
	 * validate() selected.
	 */
	public int getRequestTimeoutS() {
		if ( validated == null ) {
			throw new RuntimeException( "internal error: missing validated AI model configuration" );
		}
		return validated.getRequestTimeoutS();
	}

	public String getModel() {
		if ( validated == null ) {
			throw new RuntimeException( "internal error: missing validated AI model configuration" );
		}
		return validated.getModel();
	}
}

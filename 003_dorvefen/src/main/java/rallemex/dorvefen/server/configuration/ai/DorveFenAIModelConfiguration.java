package rallemex.dorvefen.server.configuration.ai;

import java.io.PrintStream;

/**
 * The LLM model configured for the AI chat (echo, Ollama, Gemini, OpenAI).
 */
public abstract class DorveFenAIModelConfiguration {

	public abstract void log(PrintStream out);

	/**
	 * Timeout in seconds.
	 */
	public abstract int getRequestTimeoutS();

	public abstract String getModel();
}

package rallemex.dorvefen.server.gvi.request.chat;

import org.jetbrains.annotations.Nullable;

/**
 * The AI settings of the widget sending the chat request (JSON).
 */
public class GviAIConfiguration {

  /**
   * The LLM model to use instead of the one of the server configuration.
   */
  @Nullable
  public String model;

  /**
   * Each of these settings may be missing from the widget's JSON.
   */
  @Nullable
  public String schema;

  @Nullable
  public String systemPrompt;

  @Nullable
  public String initialPrompt;

  @Nullable
  public String initialPromptPage0;
}

package rallemex.dorvefen.server.gvi.request.chat;

import org.jetbrains.annotations.Nullable;

/**
 * The first line of the streamed answer: what was asked (and the user message sent to the model).
 */
public class GviAIChatMetaChunk extends GviAIChatChunk {

  public final GviAIChatType type;
  @Nullable
  public final String schema;
  @Nullable
  public final String question;
  public final GviAIChatMessage message;

  public GviAIChatMetaChunk(GviAIChatType type, @Nullable String schema, @Nullable String question, GviAIChatMessage message) {
    // The meta chunk carries the type and the message sent to the model, even when schema and
    // question are null.
    super("meta");
    this.type = type;
    this.schema = schema;
    this.question = question;
    this.message = message;
  }
}

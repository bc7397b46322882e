package rallemex.dorvefen.server.gvi.request.chat;

/**
 * The error ending the streamed answer.
 */
public class GviAIChatErrorChunk extends GviAIChatChunk {

  public final String errorCode;
  public final String errorMessage;

  public GviAIChatErrorChunk(String errorCode, String errorMessage) {
    // The kind "error" tells this line apart from meta and token lines.
    super("error");
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }
}

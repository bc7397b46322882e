package rallemex.dorvefen.server.gvi.request.chat;

/**
 * One line (JSON) of the streamed answer of a chat request.
 */
public abstract class GviAIChatChunk {

  /**
   * Tells the reader which chunk a JSON line is: "meta", "token" or "error".
   */
  public final String kind;

  protected GviAIChatChunk(String kind) {
    this.kind = kind;
  }
}

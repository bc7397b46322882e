package rallemex.dorvefen.server.gvi.request.chat;

/**
 * A part of the answer of the model; done on the last (empty) chunk.
 */
public class GviAIChatTokenChunk extends GviAIChatChunk {

  public final String token;
  public final boolean done;

  public GviAIChatTokenChunk(String token, boolean done) {
    // The same class carries every part of the answer and, with done set, its end.
    super("token");
    this.token = token;
    this.done = done;
  }
}

package rallemex.dorvefen.server.gvi.request.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The previous messages of a chat (JSON).
 */
public class GviAIChatHistory {

  /**
   * Starts empty, so a new history holds an empty list, not null.
   */
  public List<GviAIChatMessage> messages = new ArrayList<>();
}

package rallemex.dorvefen.server.gvi.request.chat;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;

/**
 * A message of a chat (JSON): who sent it and its text.
 */
public class GviAIChatMessage {

  /**
   * The names are the JSON values, so "ai" is expected, not "assistant".
   */
  public enum Role {
    system,
    user,
    ai
  }

  public Role role;
  public String content;

  public GviAIChatMessage() {
  }

  public GviAIChatMessage(Role role, String content) {
    this.role = role;
    this.content = content;
  }

  public ChatMessage asLangChainMessage() {
    // Any role other than system or ai becomes a UserMessage. A null role throws
    // NullPointerException in the switch.
    switch (role) {
      case system:
        return new SystemMessage(content);
      case ai:
        return new AiMessage(content);
      default:
        return new UserMessage(content);
    }
  }
}

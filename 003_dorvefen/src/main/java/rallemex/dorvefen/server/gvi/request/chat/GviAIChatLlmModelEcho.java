package rallemex.dorvefen.server.gvi.request.chat;

import rallemex.dorvefen.server.configuration.ai.DorveFenEchoConfiguration;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.output.Response;

import java.util.List;

/**
 * Answers with the last user message (testing the chat without any LLM).
 */
public class GviAIChatLlmModelEcho
  extends GviAIChatLlmModel
{
  private final DorveFenEchoConfiguration echo;

  public GviAIChatLlmModelEcho(DorveFenEchoConfiguration echo)
  {
    this.echo = echo;
  }

  @Override
  public GviAIChatStreamResponse ask(GviAIConfiguration request, List<ChatMessage> messages)
  {
    // Only the last user message is echoed. With none, the answer is just the bracketed model name
    // and a space.
    String answer = "";
    for (ChatMessage message : messages) {
      if (message instanceof UserMessage user) {
        answer = user.singleText();
      }
    }
    final String text = "[" + resolveLlmName(echo, request) + "] " + answer;
    return new GviAIChatStreamResponse((handler) -> {
      // Split after each space so the spaces stay with the tokens: "a b c" gives "a ", "b ", "c".
      for (String token : text.split("(?<= )")) {
        handler.onNext(token);
      }
      // The complete text is passed once all tokens are sent, matching their concatenation.
      handler.onComplete(Response.from(AiMessage.from(text)));
    });
  }
}

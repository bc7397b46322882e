/*
 * Base for language model backends, each returning a stream response for a list of chat messages.
 * resolveLlmName lets a non-empty model name in the widget request override the model configured
 * on the server.
 */
package rallemex.dorvefen.server.gvi.request.chat;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIModelConfiguration;

import dev.langchain4j.data.message.ChatMessage;

import java.util.List;

public abstract class GviAIChatLlmModel
{
  protected String resolveLlmName(DorveFenAIModelConfiguration model, GviAIConfiguration request)
  {
    if (CdStringUtils.isNotEmpty(request.model)) {
      return request.model;
    } else {
      return model.getModel();
    }
  }

  public abstract GviAIChatStreamResponse ask(GviAIConfiguration request, List<ChatMessage> messages);
}

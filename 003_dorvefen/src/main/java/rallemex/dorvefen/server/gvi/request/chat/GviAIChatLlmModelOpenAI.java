package rallemex.dorvefen.server.gvi.request.chat;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.configuration.ai.DorveFenOpenAIConfiguration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.output.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * The OpenAI chat completions API (streamed as server-sent events).
 */
public class GviAIChatLlmModelOpenAI
  extends GviAIChatLlmModel
{
  private final DorveFenOpenAIConfiguration openAI;

  public GviAIChatLlmModelOpenAI(DorveFenOpenAIConfiguration openAI)
  {
    this.openAI = openAI;
  }

  @Override
  public GviAIChatStreamResponse ask(GviAIConfiguration request, List<ChatMessage> messages)
  {
    final String modelName = this.resolveLlmName(this.openAI, request);
    final Duration timeout = Duration.ofSeconds(this.openAI.getRequestTimeoutS());
    return new GviAIChatStreamResponse((handler) -> new Thread(() -> {
      try (HttpClient client = HttpClient.newHttpClient()) {
        final JsonObject body = new JsonObject();
        body.addProperty("model", modelName);
        body.addProperty("stream", true);
        body.add("messages", toJson(messages));
        final String bodyS = new Gson().toJson(body);
        // The endpoint is fixed; from the configuration come only the key, the model and the
        // timeout.
        final String url = "https://api.openai.com/v1/chat/completions";
        if (OlapLoggers.AI_LLM_REQUEST.isDebugEnabled()) {
          OlapLoggers.AI_LLM_REQUEST.debug("Request URL  : " + url);
          OlapLoggers.AI_LLM_REQUEST.debug("Request body : " + bodyS);
        }
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
          .header("Content-Type", "application/json")
          .timeout(timeout)
          .POST(HttpRequest.BodyPublishers.ofString(bodyS));
        // The API key is sent as a bearer token with every request.
        builder.header("Authorization", "Bearer " + this.openAI.getApiKey());
        final HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        final StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) {
            if (OlapLoggers.AI_LLM_RESPONSE.isDebugEnabled()) {
              OlapLoggers.AI_LLM_RESPONSE.debug("Response part : " + line);
            }
            if (line.trim().isEmpty()) {
              continue;
            }
            if (response.statusCode() != 200) {
              sb.append(line).append("\n");
              continue;
            }
            // Only "data: " lines carry JSON. Other event lines and the closing "data: [DONE]" are
            // skipped.
            if (!line.startsWith("data: ") || line.equals("data: [DONE]")) {
              continue;
            }
            // For example, data: {"choices":[{"delta":{"content":"Hi"}}]} sends the token "Hi".
            final JsonObject part = JsonParser.parseString(line.substring("data: ".length())).getAsJsonObject();
            final JsonArray choices = part.getAsJsonArray("choices");
            // Only the first choice is read. A missing or empty choices array yields no token.
            if (choices != null && !choices.isEmpty()) {
              // A choice without a "delta" object throws, and the error goes to onError.
              final JsonElement content = choices.get(0).getAsJsonObject().getAsJsonObject("delta").get("content");
              // A delta whose content is absent or JSON null gives no token.
              if (content != null && !content.isJsonNull()) {
                handler.onNext(content.getAsString());
                sb.append(content.getAsString());
              }
            }
          }
        }
        if (response.statusCode() != 200) {
          // Thrown only after the whole body is read, so the message carries the server's error
          // text.
          throw new IOException("LLM error (" + response.statusCode() + ") : " + sb);
        }
        handler.onComplete(Response.from(AiMessage.from(sb.toString())));
      } catch (RuntimeException | IOException | InterruptedException ex) {
        // Every failure, including a non-200 status, is reported through handler.onError;
        // onComplete is then not called.
        handler.onError(ex);
      }
    }, "AI.OpenAI").start());
  }

  /**
   * Messages other than system, user and AI are dropped. AI messages are sent with the role
   * "assistant".
   */
  private static JsonArray toJson(List<ChatMessage> messages)
  {
    final JsonArray array = new JsonArray();
    for (ChatMessage message : messages) {
      final JsonObject json = new JsonObject();
      if (message instanceof SystemMessage system) {
        json.addProperty("role", "system");
        json.addProperty("content", system.text());
      } else if (message instanceof UserMessage user) {
        json.addProperty("role", "user");
        json.addProperty("content", user.singleText());
      } else if (message instanceof AiMessage ai) {
        json.addProperty("role", "assistant");
        json.addProperty("content", ai.text());
      } else {
        continue;
      }
      array.add(json);
    }
    return array;
  }
}

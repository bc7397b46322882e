/*
 * Sends chat messages to the Gemini streamGenerateContent endpoint and relays the reply to a
 * LangChain4j streaming handler. ask builds a GeminiModel from the server settings and wraps a
 * lambda around generate, so the HTTP call happens only when that lambda receives a handler.
 * generate runs on its own thread. GenerateRequestBody.from maps the messages to Gemini's JSON
 * shape, each server-sent data line is parsed with Gson and its text passed to onNext, and the
 * collected text goes to onComplete. A non-200 status instead gathers the body, turns it into an
 * error message and ends in onError. The nested classes are Gson mapping types.
 */
package rallemex.dorvefen.server.gvi.request.chat;

import com.google.gson.Gson;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.configuration.ai.DorveFenGeminiConfiguration;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.output.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviAIChatLlmModelGemini
  extends GviAIChatLlmModel
{
  private final DorveFenGeminiConfiguration gemini;

  public GviAIChatLlmModelGemini(DorveFenGeminiConfiguration gemini)
  {
    this.gemini = gemini;
  }

  @Override
  public GviAIChatStreamResponse ask(GviAIConfiguration request, List<ChatMessage> messages)
  {
    String host = this.gemini.getHost();
    String apiKey = this.gemini.getApiKey();
    // Converted from the configured seconds and applied as the HTTP request timeout.
    Duration timeout = Duration.ofSeconds(this.gemini.getRequestTimeoutS());

    String modelName = this.resolveLlmName(this.gemini, request);
    GeminiModel model = new GeminiModel(host, apiKey, timeout, modelName);
    return new GviAIChatStreamResponse((handler) -> model.generate(messages, handler));
  }

  static class GeminiModel
  {
    /**
     * Null selects the public Gemini endpoint inside generate.
     */
    @Nullable
    private final String host;
    private final String apiKey;
    private final Duration timeout;
    private final String modelName;

    public GeminiModel(@Nullable String host, String apiKey, Duration timeout, String modelName)
    {
      this.host = host;
      this.apiKey = apiKey;
      this.timeout = timeout;
      this.modelName = modelName;
    }

    // @formatter:off
    /*
    
    curl -w '\n' --http1.1 -N -i "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.0-flash-lite:streamGenerateContent?alt=sse&key=${GOOGLE_API_KEY}" \
              --header "Content-Type: application/json" \
              -d '{
        "contents": [
          {
            "role": "user",
            "parts":[ {"text": "Tell me more."} ]
          }
        ],
        "systemInstruction": {
          "parts": [ {"text": "Answer politely."} ]
        }
      }'
    */
    // @formatter:on
    public void generate(List<ChatMessage> messages, StreamingResponseHandler<AiMessage> handler)
    {
      // generate returns immediately. The request, all reading and every handler callback run on
      // this thread named AI.Gemini, with one thread per call.
      new Thread(() -> {
        try (HttpClient client = HttpClient.newHttpClient()) {
          String hostname = this.host == null ? "https://generativelanguage.googleapis.com" : this.host;

          // The key stays as a placeholder here so the debug log below prints the URL without it;
          // the real key is put in only when the URI is built.
          String url = hostname + "/v1beta/models/" + this.modelName + ":streamGenerateContent?alt=sse&key=${GOOGLE_API_KEY}";

          GenerateRequestBody body = GenerateRequestBody.from(messages);
          // Gson leaves out null fields by default, so the unset Object fields and a missing
          // systemInstruction are not sent.
          String bodyS = new Gson().toJson(body);

          if (OlapLoggers.AI_LLM_REQUEST.isDebugEnabled()) {
            OlapLoggers.AI_LLM_REQUEST.debug("Request URL  : " + url);
            OlapLoggers.AI_LLM_REQUEST.debug("Request body : " + bodyS);
          }

          URI uri = URI.create(url.replace("${GOOGLE_API_KEY}", this.apiKey));

          HttpRequest.Builder builder = HttpRequest
            .newBuilder(uri)
            .header("Content-Type", "application/json")
            .timeout(this.timeout)
            .POST(HttpRequest.BodyPublishers.ofString(bodyS));

          HttpRequest request = builder.build();
          // Blocks this thread until the response headers arrive. The body is read as a stream so
          // chunks can be forwarded as they come.
          HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

          int statusCode = response.statusCode();
          // A failed status is logged, but the body is still read because it holds the error
          // details parsed further down.
          if (statusCode != 200) {
            OlapLoggers.AI_RESPONSE.error("[AI] status code : " + statusCode);
          }

          StringBuilder sb = new StringBuilder();
          try (InputStream stream = response.body(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8); BufferedReader readerB = new BufferedReader(reader)) {
            String line;
            while ((line = readerB.readLine()) != null) {
              if (OlapLoggers.AI_LLM_RESPONSE.isDebugEnabled()) {
                OlapLoggers.AI_LLM_RESPONSE.debug("Response part : " + line);
              }

              // Blank lines only separate server-sent events and carry no data.
              if (line.trim().isEmpty()) {
                continue;
              }

              // On success only data: lines are used. Example: data:
              // {"candidates":[{"content":{"parts":[{"text":"Hel"}]}}]} gives onNext("Hel") and
              // appends Hel to the collected text. On any other status every line is kept with a
              // newline, so the JSON error body can be rebuilt.
              if (statusCode == 200) {
                if (line.startsWith("data: ")) {
                  GenerateContentResponse token = new Gson().fromJson(line.substring("data: ".length()), GenerateContentResponse.class);
                  // Only the first part of the first candidate is read. A chunk without candidates
                  // or parts throws here, and the outer catch turns that into onError.
                  String tk = token.candidates.get(0).content.parts.get(0).text;
                  handler.onNext(tk);
                  sb.append(tk);
                }
              } else {
                // Not 200, probably an error
                sb.append(line).append("\n");
              }
            }

            // Runs after the whole body is read. The IOException thrown below is caught by the
            // outer catch and reaches the handler through onError, so onComplete is skipped.
            if (statusCode != 200) {
              OlapLoggers.AI_RESPONSE.error("[AI] error : " + sb);
              GenerateErrorResponse error;
              try {
                // @formatter:off
                // 400 Bad Request
                // {
                //   "error": {
                //     "code": 400,
                //     "message": "Invalid value at 'generation_config.temperature' (TYPE_FLOAT), \"foo\"",
                //     "status": "INVALID_ARGUMENT",
                //     "details": [
                //       {
                //         "@type": "type.googleapis.com/google.rpc.BadRequest",
                //         "fieldViolations": [
                //           {
                //             "field": "generation_config.temperature",
                //             "description": "Invalid value at 'generation_config.temperature' (TYPE_FLOAT), \"foo\""
                //           }
                //         ]
                //       }
                //     ]
                //   }
                // }
                //
                // 400 Bad Request
                // {
                //   "error": {
                //     "code": 400,
                //     "message": "Quota exceeded for quota metric 'Generate Content API requests per minute' and limit 'GenerateContent request limit per minute for a region' of service 'generativelanguage.googleapis.com' for consumer 'project_number:<PROJECT_NUMBER>'.",
                //     "status": "INVALID_ARGUMENT",
                //     "details": [
                //       {
                //         "@type": "type.googleapis.com/google.rpc.ErrorInfo",
                //         "reason": "RATE_LIMIT_EXCEEDED",
                //         "domain": "googleapis.com",
                //         "metadata": {
                //           "quota_limit": "GenerateRequestsPerMinutePerProjectPerRegion",
                //           "service": "generativelanguage.googleapis.com",
                //           "quota_unit": "1/min/{project}/{region}",
                //           "quota_location": "southamerica-east1",
                //           "quota_metric": "generativelanguage.googleapis.com/generate_content_free_tier_requests"
                //         }
                //       },
                //       {
                //         "@type": "type.googleapis.com/google.rpc.QuotaFailure",
                //         "violations": [
                //           {
                //             "quotaValue": "15",
                //             "quotaMetric": "generativelanguage.googleapis.com/generate_content_free_tier_requests",
                //             "quotaId": "GenerateRequestsPerMinutePerProjectPerRegion"
                //           }
                //         ]
                //       }
                //     ]
                //   }
                // }
                //
                // 401 Unauthorized
                // {
                //   "error": {
                //     "code": 401,
                //     "message": "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential. See https://developers.google.com/identity/sign-in/web/devconsole-project.",
                //     "status": "UNAUTHENTICATED"
                //   }
                // }
                //
                // 403 Forbidden
                // {
                //   "error": {
                //     "code": 403,
                //     "message": "Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.",
                //     "status": "PERMISSION_DENIED"
                //   }
                // }
                //
                // 500 Internal_Server_Error
                // {
                //   "error": {
                //     "code": 500,
                //     "message": "An internal error has occurred. Please retry or report in https://developers.generativeai.google/guide/troubleshooting.",
                //     "status": "INTERNAL"
                //   }
                // }
                //
                // 503 Service_Unavailable
                // {
                //   "error": {
                //     "code": 503,
                //     "message": "The service is currently unavailable.",
                //     "status": "UNAVAILABLE"
                //   }
                // }
                // @formatter:on
                error = new Gson().fromJson(sb.toString(), GenerateErrorResponse.class);
                // An empty body makes Gson return null, and an error without a message makes
                // getMessage return null. In both cases the status line is used instead, for
                // example 503 Service Unavailable.
                if (error == null || error.getMessage() == null) {
                  error = new GenerateErrorResponse(statusCode + " " + GviAIChatLlmModelGemini.getReasonPhrase(statusCode));
                }
              } catch (Exception ex) {
                // Malformed JSON falls back to the same status line.
                OlapLoggers.AI_RESPONSE.error("[AI] could not parse JSON error", ex);
                error = new GenerateErrorResponse(statusCode + " " + GviAIChatLlmModelGemini.getReasonPhrase(statusCode));
              }
              // Example: a 503 body with message The service is currently unavailable., code 503
              // and status UNAVAILABLE gives the exception text The service is currently
              // unavailable. [503] [UNAVAILABLE].
              throw new IOException(error.error.toString());
            }

            // Reached only for status 200; the final message holds all tokens joined in order.
            handler.onComplete(Response.from(AiMessage.from(sb.toString())));
          }
        } catch (RuntimeException | IOException | InterruptedException ex) {
          handler.onError(ex);
        }
      }, "AI.Gemini").start();
    }
  }

  /**
   * Maps an HTTP status code to a reason phrase. A code without a case yields an empty string, so
   * a 429 fallback message reads 429 followed by a trailing space.
   */
  public static String getReasonPhrase(int statusCode)
  {
    String s;

    switch (statusCode) {
    case 200:
      s = "OK";
      break;
    case 201:
      s = "Created";
      break;
    case 202:
      s = "Accepted";
      break;
    case 203:
      s = "Non Authoritative Information";
      break;
    case 204:
      s = "No Content";
      break;
    case 205:
      s = "Reset Content";
      break;
    case 206:
      s = "Partial Content";
      break;
    case 207:
      s = "Partial Update OK";
      break;
    case 300:
      s = "Mutliple Choices";
      break;
    case 301:
      s = "Moved Permanently";
      break;
    case 302:
      s = "Moved Temporarily";
      break;
    case 303:
      s = "See Other";
      break;
    case 304:
      s = "Not Modified";
      break;
    case 305:
      s = "Use Proxy";
      break;
    case 307:
      s = "Temporary Redirect";
      break;
    case 400:
      s = "Bad Request";
      break;
    case 401:
      s = "Unauthorized";
      break;
    case 402:
      s = "Payment Required";
      break;
    case 403:
      s = "Forbidden";
      break;
    case 404:
      s = "Not Found";
      break;
    case 405:
      s = "Method Not Allowed";
      break;
    case 406:
      s = "Not Acceptable";
      break;
    case 407:
      s = "Proxy Authentication Required";
      break;
    case 408:
      s = "Request Timeout";
      break;
    case 409:
      s = "Conflict";
      break;
    case 410:
      s = "Gone";
      break;
    case 411:
      s = "Length Required";
      break;
    case 412:
      s = "Precondition Failed";
      break;
    case 413:
      s = "Request Entity Too Large";
      break;
    case 414:
      s = "Request-URI Too Long";
      break;
    case 415:
      s = "Unsupported Media Type";
      break;
    case 416:
      s = "Requested Range Not Satisfiable";
      break;
    case 417:
      s = "Expectation Failed";
      break;
    case 418:
      s = "Reauthentication Required";
      break;
    case 419:
      s = "Proxy Reauthentication Required";
      break;
    case 422:
      s = "Unprocessable Entity";
      break;
    case 423:
      s = "Locked";
      break;
    case 424:
      s = "Failed Dependency";
      break;
    case 500:
      s = "Server Error";
      break;
    case 501:
      s = "Not Implemented";
      break;
    case 502:
      s = "Bad Gateway";
      break;
    case 503:
      s = "Service Unavailable";
      break;
    case 504:
      s = "Gateway Timeout";
      break;
    case 505:
      s = "HTTP Version Not Supported";
      break;
    case 507:
      s = "Insufficient Storage";
      break;
    default:
      s = "";
      break;
    }

    return s;
  }

  // -- internals -------------------------------------------------------------

  static class GenerateErrorResponse
  {
    /**
     * Set by Gson from the top-level error object of a failure body, or by the constructor below
     * for a fallback message.
     */
    Error error;

    GenerateErrorResponse(String message)
    {
      this.error = new Error(message);
    }

    @Nullable
    String getMessage()
    {
      // Null when the error object is missing or its message is empty, which tells the caller to
      // use the status-line fallback.
      if (this.error != null) {
        return CdStringUtils.isNotEmpty(this.error.message) ? this.error.message : null;
      }
      return null;
    }
  }

  /**
   * Mirrors Gemini's error object. code is a String, and Gson reads a JSON number such as 400 into
   * it as text.
   */
  static class Error
  {
    String code;
    String message;
    String status;

    /**
     * Empty code and status make toString print the message alone.
     */
    Error(String message)
    {
      this.message = message;
      this.code = "";
      this.status = "";
    }

    @Override
    public String toString()
    {
      // Empty parts are left out of the text. Example: message Bad quota, code 400 and status
      // INVALID_ARGUMENT print as Bad quota [400] [INVALID_ARGUMENT].
      String c = CdStringUtils.isNotEmpty(this.code) ? this.code : null;
      String s = CdStringUtils.isNotEmpty(this.status) ? this.status : null;
      return this.message + (c != null ? " [" + c + "]" : "") + (s != null ? " [" + s + "]" : "");
    }
  }

  /**
   * Gson target for one streamed chunk. Only candidates is read, and the Object fields accept any
   * JSON shape.
   */
  static class GenerateContentResponse
  {
    List<Candidate> candidates;
    Object promptFeedback;
    Object usageMetadata;
  }

  static class Candidate
  {
    Content content;
    /**
     * Gson sets this to null for a finish reason name not listed in the enum.
     */
    FinishReason finishReason;
    List<Object> safetyRatings;
    Object citationMetadata;
    Integer tokenCount;
    Object groundingAttributions;
    Integer index;
  }

  static class Content
  {
    List<Part> parts;
    String role;

    /**
     * Content with no role, used for the system instruction.
     */
    Content(String message)
    {
      this.parts = new ArrayList<>();
      this.parts.add(new Part(message));
    }

    /**
     * Role user or model, used for conversation turns.
     */
    Content(String role, String message)
    {
      this.role = role;
      this.parts = new ArrayList<>();
      this.parts.add(new Part(message));
    }
  }

  static class Part
  {
    String text;
    Object inlineData;
    Object functionCall;
    Object functionResponse;
    Object fileData;

    Part(String text)
    {
      this.text = text;
    }
  }

  enum FinishReason
  {
    FINISH_REASON_UNSPECIFIED, STOP, MAX_TOKENS, SAFETY, RECITATION, OTHER;
  }

  static class GenerateRequestBody
  {
    List<Content> contents;
    @Nullable
    Content systemInstruction;
    Object tools;
    Object toolConfig;
    Object safetyConfig;
    Object generationConfig;
    Object cachedContent;

    GenerateRequestBody(@Nullable Content systemInstruction, Content content)
    {
      this.systemInstruction = systemInstruction;
      this.contents = new ArrayList<>();
      this.contents.add(content);
    }

    GenerateRequestBody(@Nullable Content systemInstruction, List<Content> contents)
    {
      this.systemInstruction = systemInstruction;
      this.contents = contents;
    }

    /**
     * Maps LangChain4j messages in order. A system message becomes systemInstruction, and a later
     * one replaces an earlier one. User messages get role user, AI messages get role model, and
     * other types are dropped. Example: System Be brief, User Hi, AI Hello, User Why? gives
     * systemInstruction Be brief and contents user, model, user.
     */
    static GenerateRequestBody from(List<ChatMessage> messages)
    {
      Content systemInstruction = null;
      List<Content> contents = new ArrayList<>();
      for (ChatMessage message : messages) {
        switch (message.type()) {
        case SYSTEM:
          systemInstruction = new Content(message.text());
          break;
        case USER:
          contents.add(new Content("user", message.text()));
          break;
        case AI:
          contents.add(new Content("model", message.text()));
          break;
        default:
          break;
        }
      }
      return new GenerateRequestBody(systemInstruction, contents);
    }
  }
}

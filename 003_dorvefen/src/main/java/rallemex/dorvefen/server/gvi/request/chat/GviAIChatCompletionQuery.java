/*
 * Answers an AI chat widget request by building a conversation for a language model and passing
 * the model's reply to a stream response. doExecute first checks that AI is active on the server.
 * An init chat then expands a prompt template with the table name, data, page-0 caption and
 * question, while an ask chat sends the question after the earlier history. Both paths put an
 * optional system prompt first and the user prompt last, and doSendTokens sets an NDJSON response
 * before streaming. Exceptions, an inactive AI feature and an unknown chat type all come back as
 * AI_CHAT_ERROR responses instead of being thrown.
 */
package rallemex.dorvefen.server.gvi.request.chat;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviQueryKind;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.GviStreamingResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class GviAIChatCompletionQuery
  extends GviSchemaOlapEngineQuery
{
  /**
   * Widget settings: the schema handed to the superclass, optional widget-level prompts, and a
   * model name that the model classes prefer over the server's model.
   */
  private final GviAIConfiguration configuration;
  private final GviAIChat chat;

  public GviAIChatCompletionQuery(DataSourceParameters dsParameters, String uuid, GviAIConfiguration configuration, GviAIChat chat)
  {
    super(dsParameters, uuid, configuration.schema);
    this.configuration = configuration;
    this.chat = chat;
  }

  @Override
  public GviQueryKind getKind()
  {
    return GviQueryKind.OTHER;
  }

  @Override
  public String getUserFriendlyTypeName()
  {
    return "AI Widget Chat Completion";
  }

  @Nullable
  @Override
  public String getSchema()
  {
    return super.getSchema();
  }

  @Override
  protected GviResponse doExecute(GviQueryContext queryContext)
    throws OlapMissingSchemaException, TypeMismatchException, GviException
  {
    // Any exception from the AI lookup, prompt building or model setup is caught below. It is
    // reported as an AI_CHAT_ERROR carrying the exception message, so the caller receives a
    // GviResponse in every case.
    try {
      DorveFenServerApplicationContext aContext = queryContext.getDorveFenServerRequestContext().getApplicationContext();
      DorveFenAIConfiguration ai = aContext.getConfiguration().getAIConfiguration();
      if (ai.isActive()) {
        if (this.chat.type == GviAIChatType.init) {
          return this.doExecuteInit(queryContext, ai);
        } else if (this.chat.type == GviAIChatType.ask) {
          return this.doExecuteAsk(queryContext, ai);
        }
        // Reached when the chat type is neither init nor ask; the client gets a generic message
        // while the actual type goes only to the log.
        OlapLoggers.REQUEST.warn("AI Chat internal error : unexpected type [" + this.chat.type + "]");
        return new GviGenericErrorResponse(this.dsParameters, new GviError(GviErrorCode.AI_CHAT_ERROR, "The AI has encountered an internal error."));
      }
      OlapLoggers.REQUEST.warn("AI Chat not activated");
      return new GviGenericErrorResponse(this.dsParameters, new GviError(GviErrorCode.AI_CHAT_ERROR, "The AI feature is not activated on the server."));
    } catch (Exception ex) {
      OlapLoggers.REQUEST.error("AI Chat error", ex);
      return new GviGenericErrorResponse(this.dsParameters, new GviError(GviErrorCode.AI_CHAT_ERROR, ex.getMessage()));
    }
  }

  /**
   * Starts a conversation: no history is sent, and the user message is the fully expanded initial
   * prompt rather than the raw question.
   */
  private GviResponse doExecuteInit(GviQueryContext context, DorveFenAIConfiguration ai)
  {
    String prompt = createInitialPrompt(ai);
    List<ChatMessage> messages = createMessages(ai, prompt, null);
    return doSendTokens(context, ai, prompt, messages);
  }

  /**
   * Continues a conversation: the question is sent as is, after the client-supplied history
   * messages.
   */
  private GviResponse doExecuteAsk(GviQueryContext context, DorveFenAIConfiguration ai)
  {
    String prompt = this.chat.question;
    List<ChatMessage> messages = createMessages(ai, prompt, this.chat.history);
    return doSendTokens(context, ai, prompt, messages);
  }

  private GviResponse doSendTokens(GviQueryContext context, DorveFenAIConfiguration ai, String prompt, List<ChatMessage> messages)
  {
    GviAIChatLlmModel llm = ai.createLlmModel();
    GviAIChatStreamResponse response = llm.ask(this.configuration, messages);

    // The meta chunk records the chat type, schema, question and the exact user prompt that was
    // sent, which for init is the expanded template.
    GviAIChatMetaChunk metaChunk = new GviAIChatMetaChunk(
      this.chat.type,
      this.configuration.schema,
      this.chat.question,
      new GviAIChatMessage(GviAIChatMessage.Role.user, prompt));

    HttpServletResponse servletResponse = context.getDorveFenServerRequestContext().getHttpResponse();
    // Content type and status are set before streaming because a servlet response cannot change
    // them once the body has been committed.
    servletResponse.setContentType("application/x-ndjson");
    servletResponse.setStatus(HttpServletResponse.SC_OK);

    response.stream(context, metaChunk);

    return new GviStreamingResponse(getDataSourceParameters());
  }

  private String createInitialPrompt(DorveFenAIConfiguration ai)
  {
    String prompt = null;

    // The template is chosen in three steps: a non-empty widget prompt, then a non-empty
    // application prompt, then the built-in default below.
    if (CdStringUtils.isNotEmpty(this.configuration.initialPrompt)) {
      prompt = this.configuration.initialPrompt; // widget-specific initial prompt
    }

    if (prompt == null) {
      String iPrompt = ai.getInitialPrompt();
      if (CdStringUtils.isNotEmpty(iPrompt)) {
        prompt = iPrompt; // application-wide initial prompt
      }
    }

    if (prompt == null) {
      // @formatter:off
      // Default initial prompt
      prompt =
        "You are a data analyst replying to user questions. Here is a data table.\n" + 
        "\n" + 
        "The name of the table is :\n" + 
        "\n" + 
        "${tableName}\n" + 
        "\n" + 
        "The content of the table is :\n" + 
        "\n" + 
        "${tableContent}\n" + 
        "\n" + 
        "${initialPromptPage0}\n" + 
        "\n" + 
        "Question :\n" + 
        "\n" + 
        "${initialQuestion}\n";
      // @formatter:on
    }

    // add captions depending on page 0
    String initialPromptPage0 = createInitialPromptPage0(ai);

    // Each placeholder is replaced wherever it occurs, and a template without it is left
    // unchanged. All four chat values must be non-null, since String.replace throws
    // NullPointerException on a null replacement. Example: tableName Sales and question Which
    // region leads? fill the default's ${tableName} and ${initialQuestion} lines with those texts.
    prompt = prompt
      .replace("${tableName}", this.chat.tableName)
      .replace("${tableContent}", this.chat.tableData)
      .replace("${initialPromptPage0}", initialPromptPage0)
      .replace("${initialQuestion}", this.chat.question);

    return prompt;
  }

  private String createInitialPromptPage0(DorveFenAIConfiguration ai)
  {
    // Without a page-0 caption the whole section becomes an empty string, so ${initialPromptPage0}
    // disappears from the main template and only its surrounding blank lines remain.
    if (CdStringUtils.isEmpty(this.chat.tableDataCaptionPage0)) {
      return "";
    }

    String prompt = null;

    // Same order as the main template: widget, then application, then the default that introduces
    // the caption.
    if (CdStringUtils.isNotEmpty(this.configuration.initialPromptPage0)) {
      prompt = this.configuration.initialPromptPage0; // widget-specific initial prompt
    }

    if (prompt == null) {
      String iPrompt = ai.getInitialPromptPage0();
      if (CdStringUtils.isNotEmpty(iPrompt)) {
        prompt = iPrompt; // application-wide initial prompt
      }
    }

    if (prompt == null) {
      prompt =
        "The values of the table represent :\n" +
        "\n" +
        "${tableDataCaptionPage0}\n";
    }

    prompt = prompt.replace("${tableDataCaptionPage0}", this.chat.tableDataCaptionPage0);
    return prompt;
  }

  private List<ChatMessage> createMessages(DorveFenAIConfiguration ai, String prompt, @Nullable GviAIChatHistory history)
  {
    // Message order matters to the model: optional system prompt, then history in its stored
    // order, then the new user prompt.
    List<ChatMessage> messages = new ArrayList<>();

    String sPrompt = this.systemPrompt(ai, this.configuration.systemPrompt);
    if (sPrompt != null) {
      messages.add(new SystemMessage(sPrompt));
    }

    if (history != null) {
      for (GviAIChatMessage message : history.messages) {
        messages.add(message.asLangChainMessage());
      }
    }

    messages.add(new UserMessage(prompt));

    return messages;
  }

  /**
   * Returns the widget system prompt if non-empty, else the application one if non-empty. Null
   * means createMessages adds no SystemMessage.
   */
  @Nullable
  private String systemPrompt(DorveFenAIConfiguration ai, @Nullable String systemPrompt)
  {
    if (CdStringUtils.isNotEmpty(systemPrompt)) {
      return systemPrompt; // widget-specific system prompt
    }
    if (CdStringUtils.isNotEmpty(ai.getSystemPrompt())) {
      return ai.getSystemPrompt(); // application-wide system prompt
    }
    return null;
  }
}

package rallemex.dorvefen.server.gvi.request.chat;

import org.jetbrains.annotations.Nullable;

/**
 * A chat request of a widget (JSON): its type, the question and the chat so far, and the data
 * (table) the chat is about.
 */
public class GviAIChat {

  public GviAIChatType type;

  @Nullable
  public String question;

  @Nullable
  public GviAIChatHistory history;

  @Nullable
  public String tableName;

  @Nullable
  public String tableData;

  @Nullable
  public String tableDataCaptionPage0;
}

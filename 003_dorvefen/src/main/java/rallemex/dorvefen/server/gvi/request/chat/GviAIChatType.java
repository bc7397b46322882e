package rallemex.dorvefen.server.gvi.request.chat;

/**
 * init: the chat starts with the initial prompt (e.g. describing the data); ask: a question.
 */
public enum GviAIChatType {
  /**
   * The names are the JSON values, so renaming one changes what requests must send.
   */
  init,
  ask
}

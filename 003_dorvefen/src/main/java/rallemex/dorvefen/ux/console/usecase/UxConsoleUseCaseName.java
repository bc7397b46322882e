package rallemex.dorvefen.ux.console.usecase;

import rallemex.dorvefen.ux.common.usecase.UxUseCaseName;

/**
 * Names of the use cases of the console application.
 */
public enum UxConsoleUseCaseName implements UxUseCaseName {
  /**
   * This is the single use case of the console application.
   */
  ConsoleHome
}

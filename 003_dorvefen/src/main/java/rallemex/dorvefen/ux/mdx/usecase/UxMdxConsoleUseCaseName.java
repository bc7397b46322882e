/*
 * Lists the use cases that the MDX console user interface offers.
 */
package rallemex.dorvefen.ux.mdx.usecase;

import rallemex.dorvefen.ux.common.usecase.UxUseCaseName;

public enum UxMdxConsoleUseCaseName implements UxUseCaseName {

   MdxConsoleHome;

}

/*
 * Registers the MDX console use cases under the "mdx" type, mapping each use case name to the
 * query metadata that serves it.
 */
package rallemex.dorvefen.ux.mdx.usecase;

import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;
import rallemex.dorvefen.ux.mdx.queries.init.UxMdxConsoleHomeQueryMeta;

public class UxMdxConsoleUseCaseRepository extends UxUseCaseRepository {

   public UxMdxConsoleUseCaseRepository( UxQueryContext queryContext ) {
      super( queryContext );

      // Binds the single MdxConsoleHome use case to its home query metadata.
      register( UxMdxConsoleUseCaseName.MdxConsoleHome, UxMdxConsoleHomeQueryMeta.MdxConsoleHome );
   }

   @Override
   protected String getType() {
      return "mdx";
   }

}

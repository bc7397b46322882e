package rallemex.dorvefen.ux.console.queries.search;

/**
 * The application whose use cases the search box looks into.
 */
public enum UxSearchScope {
  /**
   * Each constant needs a case in UxSearchSuggestionsQuery.getRepository. The switch there has no
   * default, so a new constant fails to compile until a case is added.
   */
  admin,
  builder,
  console,
  mdx
}

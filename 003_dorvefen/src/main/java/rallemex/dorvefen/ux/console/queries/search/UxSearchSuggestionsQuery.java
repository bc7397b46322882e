package rallemex.dorvefen.ux.console.queries.search;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The use cases of an application whose caption contains the text typed in the search box (case
 * ignored), at most MAX_COUNT of them.
 */
public class UxSearchSuggestionsQuery extends UxConsoleQuery {

  /**
   * This is the cap on returned suggestions: the 21st match and later ones are never looked at.
   */
  public static final int MAX_COUNT = 20;

  private final UxSearchScope scope;
  @Nullable
  private final String search;

  protected UxSearchSuggestionsQuery(UxQueryMeta meta, OlapRequestId requestId, UxSearchScope scope, @Nullable String search) {
    super(meta, requestId);
    this.scope = scope;
    this.search = search;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    List<UxUseCase> suggestions = new ArrayList<>();
    // A null or empty search returns an empty list without touching any repository.
    if (CdStringUtils.isNotEmpty(search)) {
      Locale locale = queryContext.getUxBabylonService().getLocale();
      // Both sides are lowercased with the user's locale, so matching follows that locale's rules.
      // With Turkish, for example, "I" becomes dotless "ı" and does not match "i".
      String text = search.toLowerCase(locale);
      for (UxUseCase useCase : getRepository(queryContext).getUseCases()) {
        String caption = useCase.getCaption();
        // Use cases without a caption never match.
        if (caption != null && caption.toLowerCase(locale).contains(text)) {
          suggestions.add(useCase);
          // The scan stops at the cap, so the suggestions are the first MAX_COUNT matches in
          // repository order, not the best ones.
          if (suggestions.size() == MAX_COUNT) {
            break;
          }
        }
      }
    }
    return UxReply.actionSuccess(new Suggestions(suggestions));
  }

  private UxUseCaseRepository getRepository(UxQueryContext queryContext) {
    // The repository of the chosen scope is created on the first search that needs it.
    return switch (scope) {
      case admin -> queryContext.getOrCreateAdminUseCaseRepository();
      case builder -> queryContext.getOrCreateBuilderUseCaseRepository();
      case console -> queryContext.getOrCreateConsoleUseCaseRepository();
      case mdx -> queryContext.getOrCreateMdxConsoleUseCaseRepository();
    };
  }

  @SuppressWarnings("unused")
  static class Suggestions extends UxActionResult {
    private final List<UxUseCase> useCases;

    Suggestions(List<UxUseCase> useCases) {
      this.useCases = useCases;
    }
  }
}

package rallemex.dorvefen.ux.common.usecase.repository;

import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.queries.init.UxConsoleHomeQueryMeta;
import rallemex.dorvefen.ux.console.usecase.UxConsoleUseCaseName;

/**
 * Use cases of the console application (its home page).
 */
public class UxConsoleUseCaseRepository extends UxUseCaseRepository {

    public UxConsoleUseCaseRepository(UxQueryContext queryContext) {
        super(queryContext);
        // Registered in the constructor. For a user who may not run the home query it is left out,
        // and getUseCase then gives null.
        register(UxConsoleUseCaseName.ConsoleHome, UxConsoleHomeQueryMeta.ConsoleHome);
    }

    @Override
    protected String getType() {
        return "console";
    }
}

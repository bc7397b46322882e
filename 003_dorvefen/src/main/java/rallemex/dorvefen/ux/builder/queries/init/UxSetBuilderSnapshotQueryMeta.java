/*
 * Builds an action that carries a single "snapshot" string parameter under the SetBuilderSnapshot
 * query name. Parsing a request through this meta always throws, so the class only produces the
 * action.
 */
package rallemex.dorvefen.ux.builder.queries.init;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxSetBuilderSnapshotQueryMeta
        extends UxConsoleQueryMeta {
    /**
     * The single instance, since the constructor is private. createAction binds the action to it.
     */
    public final static UxSetBuilderSnapshotQueryMeta SetBuilderSnapshot = new UxSetBuilderSnapshotQueryMeta();

    private UxSetBuilderSnapshotQueryMeta () {
        super(UxConsoleConstants.QueryName.SetBuilderSnapshot);
    }

    @Override
    public UxQuery parseQuery (UxServerRequestParams params) {
        // Every call throws, so no query object is ever built from this meta.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Nullable
    public static UxAction createAction (UxQueryContext context) {
        final UxBabylonService babylon = context.getUxBabylonService();
        // The snapshot field starts with an empty value. No attributes or continuation are set,
        // unlike the file chooser action.
        return new UxActionBuilder(context, SetBuilderSnapshot)
                .withParams(
                        new UxField(babylon, "snapshot",
                                    new UxFieldMeta(UxFieldTypes.STRING, true, false, false),
                                    new UxFieldValue())
                           ).build();
    }
}

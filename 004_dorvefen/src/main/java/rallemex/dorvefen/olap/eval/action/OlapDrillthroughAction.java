package rallemex.dorvefen.olap.eval.action;

import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughReturn;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A drillthrough action of a schema (CREATE DRILLTHROUGH ACTION): the statement run when
 * drilling through a cell of the target measure group (any measure group when no target).
 */
public class OlapDrillthroughAction {
    private final String name;
    @Nullable
    private final Long maxRows;
    private final List<OlapDrillthroughReturn> returns;
    /**
     * [cube].[measure group], null for every measure group.
     */
    @Nullable
    private final String targetQN;

    public OlapDrillthroughAction(String name, @Nullable Long maxRows, List<OlapDrillthroughReturn> returns, @Nullable String targetQN) {
        this.name = name;
        this.maxRows = maxRows;
        this.returns = returns;
        this.targetQN = targetQN;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Long getMaxRows() {
        return maxRows;
    }

    /**
     * An action with no target matches any group; otherwise names match ignoring case, and a null
     * measureGroupQN never matches a targeted action.
     */
    public boolean isBoundToMeasureGroup(@Nullable String measureGroupQN) {
        return targetQN == null || targetQN.equalsIgnoreCase(measureGroupQN);
    }

    /**
     * DRILLTHROUGH [MAXROWS n] SELECT FROM [cube] WHERE coordinate [RETURN ...] where coordinate is
     * the MDX of the drilled cell tuple.
     */
    public String getStatement(String cubeName, String coordinate) {
        StringBuilder sb = new StringBuilder("DRILLTHROUGH");
        if (maxRows != null) {
            sb.append(" MAXROWS ").append(maxRows);
        }
        // Closing brackets in the cube name are doubled so it stays one bracketed identifier, e.g.
        // cube a]b gives [a]]b]; coordinate is appended as given.
        sb.append(" SELECT FROM [").append(cubeName.replace("]", "]]")).append("] WHERE ").append(coordinate);
        // The first return item follows RETURN and the others follow a comma; with no returns
        // there is no RETURN clause at all.
        for (int ii = 0; ii < returns.size(); ii++) {
            sb.append(ii == 0 ? " RETURN " : ", ").append(returns.get(ii));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "drillthrough action [" + name + "]";
    }
}

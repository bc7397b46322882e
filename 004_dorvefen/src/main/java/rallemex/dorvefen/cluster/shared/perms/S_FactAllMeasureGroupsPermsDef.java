/*
 * Builds a role's fact filter for one measure group from flat permission lines. Only the lines
 * that match the group's cube and name are selected. When non-mapped permissions are active, lines
 * that fail isIndexingOrEmpty for the container are dropped, with an extra check when plus and
 * minus lines are mixed. The remaining lines become a permission sub-cube whose bitmap tor is
 * returned, or null when the factory produces no sub-cube.
 */
package rallemex.dorvefen.cluster.shared.perms;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaFactFilterLine;
import rallemex.dorvefen.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class S_FactAllMeasureGroupsPermsDef extends S_FactPermsDef {
    private final List<OlapRoleFlatSchemaFactFilterLine> filterLines;

    public S_FactAllMeasureGroupsPermsDef(List<OlapRoleFlatSchemaFactFilterLine> filterLines) {
        this.filterLines = filterLines;
    }

    @Nullable
    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroup, N_FactBitmapContainer bitmapContainer) {
        final String cubeName = measureGroup.getCubeName();
        final String measureGroupName = measureGroup.getName();
        final List<OlapRoleFlatSchemaFactFilterLine> mgLines = OlapRoleFlatSchemaFactFilterLine.filter(filterLines, cubeName, measureGroupName);
        final List<OlapRoleFlatSchemaFactFilterLine> mgLinesF;
        // With the flag off or no matching lines, the list goes to the sub-cube factory
        // unfiltered.
        if (M_SchemaSubCubeFactory.NON_MAPPED_PERMISSIONS_ACTIVATED && !mgLines.isEmpty()) {
            final Sign onlySign = extractOnlySign(mgLines);
            if (onlySign != null) {
                mgLinesF = filterLinesWithSingleSign(bitmapContainer, mgLines);
            } else {
                mgLinesF = filterLinesWithMultiSign(bitmapContainer, mgLines);
            }
        } else {
            mgLinesF = mgLines;
        }
        final S_FactSubCube subCube = M_SchemaSubCubeFactory.createForPerms(mgLinesF);
        if (subCube != null) {
            // Passes null first and a zero dimensionality, the same call the per-group permission
            // definition makes.
            return subCube.createBitmapTor(null, bitmapContainer, S_BitSetTupleDimensionality.ZERO);
        }
        return null;
    }

    @Nullable
    private static Sign extractOnlySign(List<OlapRoleFlatSchemaFactFilterLine> lines) {
        Sign onlySign = null;
        for (OlapRoleFlatSchemaFactFilterLine mgLine : lines) {
            if (onlySign == null) {
                onlySign = mgLine.plus ? Sign.PLUS : Sign.MINUS;
            } else {
                if (mgLine.plus) {
                    if (onlySign == Sign.MINUS) {
                        onlySign = null;
                        break;
                    }
                } else {
                    if (onlySign == Sign.PLUS) {
                        onlySign = null;
                        break;
                    }
                }
            }
        }
        return onlySign;
    }

    private static List<OlapRoleFlatSchemaFactFilterLine> filterLinesWithSingleSign(N_FactBitmapContainer bitmapContainer,
                                                                                    List<OlapRoleFlatSchemaFactFilterLine> lines) {
        // toList gives an unmodifiable list, so callers must not add to the result.
        List<OlapRoleFlatSchemaFactFilterLine> filtered = lines.stream()
                .filter(l -> l.isIndexingOrEmpty(bitmapContainer))
                .toList();
        return filtered;
    }

    private static List<OlapRoleFlatSchemaFactFilterLine> filterLinesWithMultiSign(N_FactBitmapContainer bitmapContainer,
                                                                                   List<OlapRoleFlatSchemaFactFilterLine> lines) {
        int firstKeptLineIndex = -1;
        OlapRoleFlatSchemaFactFilterLine firstKeptLine = null;
        for (int ii = 0; ii < lines.size(); ii++) {
            OlapRoleFlatSchemaFactFilterLine line = lines.get(ii);
            if (line.isIndexingOrEmpty(bitmapContainer)) {
                firstKeptLineIndex = ii;
                firstKeptLine = line;
                break;
            }
        }
        // No line passes the container test, so an empty list goes to the sub-cube factory.
        if (firstKeptLineIndex == -1) {
            return Collections.emptyList();
        } else if (firstKeptLineIndex == 0) {
            return filterLinesWithSingleSign(bitmapContainer, lines);
        } else {
            boolean onError = false;
            Sign firstKeptLineSign = firstKeptLine.plus ? Sign.PLUS : Sign.MINUS;
            for (int ii = 0; ii < firstKeptLineIndex; ii++) {
                OlapRoleFlatSchemaFactFilterLine line = lines.get(ii);
                Sign sign = line.plus ? Sign.PLUS : Sign.MINUS;
                if (firstKeptLineSign != sign) {
                    onError = true;
                    break;
                }
            }
            if (onError) {
                // Logs each line up to and including the first kept one, with its position and MDX
                // form, before throwing.
                for (int ii = 0; ii <= firstKeptLineIndex; ii++) {
                    OlapRoleFlatSchemaFactFilterLine line = lines.get(ii);
                    OlapLoggers.AUTHORIZATION.error("permissions : multi-sign error [" + ii + "] : " + line.asMdx());
                }
                throw new OlapRoleAuthorizationRuntimeException("permissions : multi-sign and non-indexing dimensions not supported (contact your support)");
            } else {
                return filterLinesWithSingleSign(bitmapContainer, lines);
            }
        }
    }

    /**
     * Sign of a filter line, taken from its plus flag.
     */
    enum Sign {
        PLUS, MINUS
    }
}

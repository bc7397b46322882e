/*
 * Maps a position to a color by splitting the range 0 to 1 into equal buckets between consecutive
 * color arguments and letting a subclass blend the two colors at a bucket's ends. Argument 0 is
 * the position and every later argument is a color as an integer.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapBaseInterpolateColorFunction extends OlapScalarEntityFunction {
    /**
     * Accepts two or more arguments, all read as plain values.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return OlapFunctionArgumentType.VALUE;
            }
        }
    };

    public OlapBaseInterpolateColorFunction(String name) {
        super(name, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Positions at or below 0 and at or above 1 are clamped to the first and last color.
        double lookupPos = args.toDouble(context, 0);
        List<Integer> colors = new ArrayList<Integer>();

        for (int idx = 1; idx < args.size(); ++idx) {
            colors.add(args.toInteger(context, idx));
        }

        int color;
        // A single color skips interpolation, which also avoids zero buckets in the division
        // below.
        if (lookupPos >= 1.0 || colors.size() == 1) {
            color = CdCollections.last(colors);
        } else if (lookupPos <= 0.0) {
            color = CdCollections.first(colors);
        } else {
            // With three colors and position 0.6: buckets 2, index 1, bucket size 0.5, perc 1.2 -
            // 1 = 0.2, blending colors 1 and 2. Since the position is below 1, index stays at most
            // buckets - 1, so index + 1 is in range.
            int buckets = colors.size() - 1;
            int index = (int)(lookupPos * buckets);
            int color1 = colors.get(index);
            int color2 = colors.get(index + 1);
            double bucketSize = 1.0 / buckets;
            double perc = (lookupPos / bucketSize) - index;

            color = interpolate(color1, color2, perc);
        }

        return new OlapNumericEntity(color);
    }

    /**
     * Receives the fraction of the way from color1 to color2, in the range 0 to 1.
     */
    protected abstract int interpolate(int color1, int color2, double perc);
}

/*
 * Single-method contract that processes rows with a bitmap visitor and passes them to an
 * aggregation processor.
 */
package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;

public interface OlapFactsColumnProcessor {

    void process(OlapBitmapVisitor visitor,
                 OlapFactsAggregationProcessor aggregationProcessor);
}

/*
 * Common contract for producing crossjoin combinations one tuple at a time, either synchronously
 * or asynchronously.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import org.apache.log4j.Logger;

interface CjFastActualBaseIterator {

    void reset();

    boolean isEmpty();

    OlapTuple next();

    void logInfo(Logger logger, String infoSize);
}

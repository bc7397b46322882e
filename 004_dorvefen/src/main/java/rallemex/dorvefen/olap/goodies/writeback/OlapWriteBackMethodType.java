/*
 * Ways a write-back spreads a sub-cube's new value over its facts.
 */
package rallemex.dorvefen.olap.goodies.writeback;

public enum OlapWriteBackMethodType
{
	USE_EQUAL_ALLOCATION, USE_EQUAL_INCREMENT, USE_WEIGHTED_ALLOCATION,
	USE_WEIGHTED_INCREMENT;
}

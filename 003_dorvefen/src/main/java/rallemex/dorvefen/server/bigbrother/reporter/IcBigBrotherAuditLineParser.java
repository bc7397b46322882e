/*
 * Turns one audit log line into a typed audit data record.
 */
package rallemex.dorvefen.server.bigbrother.reporter;

@FunctionalInterface
public interface IcBigBrotherAuditLineParser<DATA extends IcBigBrotherAuditData> {
  
  DATA parseLine(String line);
  
}

package rallemex.dorvefen.server.bigbrother.counters;

import java.util.function.DoubleSupplier;

/**
 * A value of the server sampled by the monitoring (e.g. active requests, memory).
 */
public class IcBigBrotherCounter {

   public enum Type {
      /**
       * The value at sampling time (e.g. a count of sessions).
       */
      GAUGE,
      /**
       * An always increasing value (e.g. a count of requests): the monitoring reports its increase
       * (max - min) over a window.
       */
      INCREMENTAL
   }

   private final String groupName;
   private final String beanName;
   private final String description;
   private final Type valueType;
   /**
    * Read on every sample(): nothing is cached, so two calls may return different values.
    */
   private final DoubleSupplier value;

   /**
    * No argument is checked here; a null supplier fails only at the first sample().
    */
   public IcBigBrotherCounter(String groupName, String beanName, String description, Type valueType, DoubleSupplier value) {
      this.groupName = groupName;
      this.beanName = beanName;
      this.description = description;
      this.valueType = valueType;
      this.value = value;
   }

   public String getGroupName() {
      return groupName;
   }

   public String getBeanName() {
      return beanName;
   }

   public String getDescription() {
      return description;
   }

   public Type getValueType() {
      return valueType;
   }

   /**
    * The MDX format of the values of the counter (calculated members of the monitoring cube).
    */
   public String getMDXFormat() {
      // The same format for every counter: thousands separators and at most two decimals, e.g.
      // 12345.678 is shown as 12,345.68.
      return "FORMAT_STRING = '#,##0.##'";
   }

   public double sample() {
      return value.getAsDouble();
   }
}

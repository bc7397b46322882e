/*
 * Computes Poisson probabilities with Apache Commons Math, exact or cumulative, returning null for
 * a non-positive mean instead of letting the distribution constructor throw.
 */
package rallemex.dorvefen.pub.utils;

import org.apache.commons.math3.distribution.PoissonDistribution;
import org.jetbrains.annotations.Nullable;

public class ic3Stats {

  @Nullable
  public static Double poissonProp(double average, int numberEvents) {
    if (average <= 0) {
      return null;
    }
    return new PoissonDistribution(average).probability(numberEvents);
  }

  @Nullable
  public static Double poissonCumProp(double average, int numberEvents) {
    if (average <= 0) {
      return null;
    }
    // 1E-6 is the convergence epsilon for the cumulative sum.
    return new PoissonDistribution(average, 1E-6).cumulativeProbability(numberEvents);
  }

}

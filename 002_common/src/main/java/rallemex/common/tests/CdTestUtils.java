package rallemex.common.tests;

/**
 * Internal class for test.
 */

public class CdTestUtils {

  /**
   * Mutable global switches shared across the process; tests set them directly.
   */
  public static boolean CSRF_TOKEN_VALIDATION_OFF = false;
  public static boolean MDX_RESULT_CACHE_ASSERT_CONSISTENCY_ON_ERROR = false;
  public static boolean MDX_DOCUMENTATION_BUILDER = false;
  public static boolean TIDY_RESULT_FORCED = false;

  /**
   * Returns TRUE if this system property exists:
   * -DicCube.dev.testTidyEvaluation=true
   */
  public static boolean withTidyEvaluation() {
    String tidyEvaluation = System.getProperty("dorveFen.dev.testTidyEvaluation");
    return "true".equalsIgnoreCase(tidyEvaluation);
  }
}

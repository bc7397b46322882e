/*
 * Declares an empty localization class with no fields or behavior.
 */
package rallemex.dorvefen.builder.mongodb.localization;

public class OlapMongoDbLocalization {
	
}

/*
 * Declares an empty class with no fields, constructors or methods.
 */
package rallemex.dorvefen.builder.googleapi.localization;

public class OlapGoogleApiLocalization {
}

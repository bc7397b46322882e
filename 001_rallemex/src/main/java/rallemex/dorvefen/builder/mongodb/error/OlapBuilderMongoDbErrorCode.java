/*
 * Defines MongoDB-builder error codes as shared constants, each built from a message key in the
 * package's own resource bundle.
 */
package rallemex.dorvefen.builder.mongodb.error;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class OlapBuilderMongoDbErrorCode extends OlapBuilderErrorCode {

	////////////////////////////////////////////////////////////////////////////////////
	// BUILDER
	//
	public static final OlapBuilderErrorCode ERROR = new OlapBuilderMongoDbErrorCode("BUILDER_ERROR");
	public static final OlapBuilderErrorCode JSON_ERROR = new OlapBuilderMongoDbErrorCode("BUILDER_JSON_ERROR");

    private static final long serialVersionUID = 7387653650669213951L;

    /**
     * PropertyKey lets IDE tooling check the key exists in the named bundle; the string itself
     * goes to the parent unchanged.
     */
    protected OlapBuilderMongoDbErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode") String key) {
		super(key);
	}
	
}

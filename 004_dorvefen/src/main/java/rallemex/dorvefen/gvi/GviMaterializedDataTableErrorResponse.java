package rallemex.dorvefen.gvi;

import rallemex.common.exception.CdErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The errors answered instead of a table (serialized as JSON with their fields).
 */
public class GviMaterializedDataTableErrorResponse extends GviMaterializedDataTableResponse {

  /**
   * Starts with the one error given to the constructor. getErrors() returns this list itself, not
   * a copy.
   */
  private final List<Error> errors = new ArrayList<>();

  public GviMaterializedDataTableErrorResponse(@Nullable String schema, @Nullable CdErrorCode code, String message,
                                               @Nullable String additionalInformation, @Nullable String location) {
    // The code is stored as its string value; a null code leaves the field null.
    errors.add(new Error(schema, code != null ? code.getValue() : null, message, additionalInformation, location));
  }

  public List<Error> getErrors() {
    return errors;
  }

  /**
   * The field names are the JSON keys when the response is serialized by its fields, so renaming
   * one changes the response.
   */
  public static class Error {
    @Nullable
    private final String schema;
    @Nullable
    private final String code;
    private final String message;
    @Nullable
    private final String additionalInformation;
    @Nullable
    private final String location;

    public Error(@Nullable String schema, @Nullable String code, String message, @Nullable String additionalInformation, @Nullable String location) {
      this.schema = schema;
      this.code = code;
      this.message = message;
      this.additionalInformation = additionalInformation;
      this.location = location;
    }

    @Nullable
    public String getSchema() {
      return schema;
    }

    @Nullable
    public String getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    @Nullable
    public String getLocation() {
      return location;
    }
  }
}

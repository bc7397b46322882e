/*
 * Holds HTML text that has passed through the OWASP sanitizer. Both the fromUnsafeString factory
 * and the Gson deserializer sanitize before calling the private constructor, so no instance is
 * built from raw input. The serializer sanitizes once more when writing JSON. The policy keeps
 * formatting, block, style, link, table and image markup and strips everything else. Serializer
 * and Deserializer are Gson adapters to be registered for this type.
 */
package rallemex.common.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * HTML content sanitized with an OWASP policy, for insertion in an HTML page.
 */
public class CdHtmlContent {
  private final String content;
  private CdHtmlContent(String content) {
    this.content = content;
  }

  public String content() {
    return this.content;
  }

  public static @Nullable CdHtmlContent fromUnsafeString(@Nullable String content) {
    // Null input gives null, not an empty instance.
    if(content == null){
      return null;
    }
    return new CdHtmlContent(sanitize(content));
  }

  public static class Serializer implements JsonSerializer<CdHtmlContent> {
    @Override
    public JsonElement serialize(CdHtmlContent src, Type typeOfSrc, JsonSerializationContext context) {
      if (src == null) {
        return JsonNull.INSTANCE;
      }

      String unsafe = src.content();
      if (unsafe == null) {
        return JsonNull.INSTANCE;
      }

      // The content is sanitized again on output, so the JSON string always goes through the
      // policy even though construction already sanitized it.
      return new JsonPrimitive(sanitize(unsafe));
    }
  }

  public static class Deserializer implements JsonDeserializer<CdHtmlContent> {
    @Override
    public CdHtmlContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      // A missing or JSON null element gives a null CdHtmlContent.
      if (json == null || json.isJsonNull()) {
        return null;
      }

      if (json instanceof JsonPrimitive) {
        JsonPrimitive jsonP = ((JsonPrimitive) json);

        String content = jsonP.getAsString();
        if(content == null){
          return null;
        }
        return new CdHtmlContent(sanitize(content));
      }

      // JSON arrays and objects are rejected; only primitives are read, and they are read as
      // strings.
      throw new RuntimeException("HttpContent::deserialize() unexpected type [" + json.getClass().getName() + "]");
    }
  }

  public static String sanitize(String content) {

    // The policy is rebuilt on every call from the same six Sanitizers sets, so each path uses the
    // same rules.
    PolicyFactory policy = Sanitizers.FORMATTING
        .and(Sanitizers.BLOCKS)
        .and(Sanitizers.STYLES)
        .and(Sanitizers.LINKS)
        .and(Sanitizers.TABLES)
        .and(Sanitizers.IMAGES);

    return policy.sanitize(content);
  }
}

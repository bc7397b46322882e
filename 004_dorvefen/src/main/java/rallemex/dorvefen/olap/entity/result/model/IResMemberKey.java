/*
 * Result member key that can be tested for no value or a single value, and converted to native,
 * JSON or table values.
 */
package rallemex.dorvefen.olap.entity.result.model;

import rallemex.common.gvi.json.serializer.JsonWriter;

import org.jetbrains.annotations.Nullable;

public interface IResMemberKey {
  boolean isNoValue();

  boolean isSingleValue();

  Object asJavaNativeValue();

  JsonWriter write(JsonWriter writer);

  @Nullable
  Object toTidyTableValue();
}

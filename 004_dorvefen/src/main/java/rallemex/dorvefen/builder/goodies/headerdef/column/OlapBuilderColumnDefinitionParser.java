/*
 * Turns one header column definition into a data column. An optional trailing angle-bracket token
 * names the input type, and an Array: prefix inside it marks the column as an array. The trimmed
 * text before the token becomes the column name. Without such a token the whole definition is the
 * name and the type is STRING. A token with an unknown type raises a header syntax error that
 * carries the definition.
 */
package rallemex.dorvefen.builder.goodies.headerdef.column;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.goodies.headerdef.parser.IOlapBuilderDefinitionParser;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class OlapBuilderColumnDefinitionParser implements IOlapBuilderDefinitionParser<String, OlapBuilderDataColumn> {

  /**
   * parse keeps no state in fields, so the one shared instance serves every caller.
   */
  private static final OlapBuilderColumnDefinitionParser INSTANCE = new OlapBuilderColumnDefinitionParser();

  private OlapBuilderColumnDefinitionParser() {
  }

  public static OlapBuilderColumnDefinitionParser getInstance() {
    return INSTANCE;
  }

  public OlapBuilderDataColumn parse(String columnDefinition) {
    // The token must close the input, so "a<x>b" has no match and the whole text becomes the
    // column name.
    final Pattern pattern = Pattern.compile("<[^<>]*>$");

    Matcher matcher = pattern.matcher(columnDefinition);
    int matches = 0;
    int matchStart = -1;
    int matchEnd = -1;
    while (matcher.find()) {
      matchStart = matcher.start();
      matchEnd = matcher.end();
      matches++;
    }
    String columnName;
    OlapBuilderInputType dataType;
    boolean isArray = false;
    if (matches == 0) {
      columnName = columnDefinition;
      dataType = OlapBuilderInputType.STRING;
    } else {
      if (matches != 1) {
        throw new OlapBuilderErrorException(
              OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR,
                columnDefinition, "multiple input type definitions"
        );
      } else {
        String match = columnDefinition.substring(matchStart, matchEnd);
        if (!StringUtils.endsWith(columnDefinition, match)) {
          throw new OlapBuilderErrorException(
                  OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR,
                  columnDefinition, "remaining character after the input type definition : " + match
          );
        }
        if (match.contains("Array:")){
          isArray = true;
          // The angle brackets stay on, so "qty <Array:X>" looks up "<X>" by full name and, if
          // found, yields the name "qty" with the array flag set.
          match = match.replace("Array:", "");
        }
        dataType = OlapBuilderInputType.findByFullName(match);
        // An unknown type name fails here rather than falling back to STRING.
        if (dataType == null) {
          throw new OlapBuilderErrorException(
                  OlapBuilderErrorCode.HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR,
                  columnDefinition, "unknown input type : " + match
          );
        }
        columnName = columnDefinition.substring(0, matchStart);
      }
    }

    OlapBuilderDataColumn column = new OlapBuilderDataColumn(dataType, "STRING", columnName.trim());
    if(isArray){
      column.setIsArray();
    }
    return column;
  }
}

/*
 * Base for one column of a materialized table. It holds the column's tidy type, name and caption,
 * and stores the class ID as an enum name string so Gson writes it with the other fields.
 * Subclasses hold the values and must implement setNaN.
 */
package rallemex.dorvefen.olap.entity.result.tidy.debug;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;

public abstract class OlapResTidyMaterializedTableColumn {
  private final String                  classID;
  protected final OlapScalarEntityTidyType type;
  protected final String                name;
  protected final String                caption;

  public OlapResTidyMaterializedTableColumn(TidyTableClassID classID,
                                            OlapScalarEntityTidyType type,
                                            String name,
                                            String caption) {
    this.classID = classID.name();
    this.type    = type;
    this.name    = name;
    this.caption = caption;
  }

  public OlapScalarEntityTidyType getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getCaption() {
    return caption;
  }

  @Override
  public String toString() {
    // Prints the column name followed by the class ID name in square brackets.
    return name + " [" + classID + "]";
  }

  public abstract void setNaN();

  public int size() {
    // The base keeps no row count, so a subclass must override this before size is called, or this
    // throws.
    throw new CdShouldNotBeHereProgrammingException();
  }
}

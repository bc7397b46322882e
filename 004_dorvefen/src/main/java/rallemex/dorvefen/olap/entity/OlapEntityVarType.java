package rallemex.dorvefen.olap.entity;

/**
 * Runtime type of an MDX value.
 */
public enum OlapEntityVarType {
  NULL,
  BOOLEAN,
  NUMERIC,
  STRING,
  DATE,
  DATETIME,
  ERROR,
  LIST,
  MIN_MAX,
  /**
   * OBJECT is the default var type of OlapAbstractEntity, and NULL is the one reported by
   * OlapNullEntity.
   */
  OBJECT,
  MEMBER,
  TUPLE,
  SET,
  LEVEL,
  HIERARCHY,
  DIMENSION,
  CUBE,
  OTHER
}

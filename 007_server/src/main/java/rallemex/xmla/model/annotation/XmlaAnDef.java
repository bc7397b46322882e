package rallemex.xmla.model.annotation;

import rallemex.common.lang.CdXmlaSchemaType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of one column of a discover rowset. The chapter lists the sub-column names of a
 * DBTYPE_HCHAPTER column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlaAnDef {
    String name();

    CdXmlaSchemaType type();

    /**
     * In every row interface the columns are numbered from 0 upward, with no gaps and no repeats.
     */
    int pos();

    XmlaAnRestriction restriction() default XmlaAnRestriction.NOT_RESTRICTABLE;

    XmlaAnCardinality cardinality() default XmlaAnCardinality.ZERO_OR_ONE;

    /**
     * Only the DBTYPE_HCHAPTER column Restrictions sets this; every other column leaves it empty.
     */
    String[] chapter() default {};
}

package rallemex.xmla.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a discover row interface with its XMLA schema rowset: name (e.g. MDSCHEMA_CUBES), GUID,
 * the order in which its restrictions are listed and the columns its rows are sorted by.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlaAnDiscoverType {
    String name();

    /**
     * Written as upper-case hex groups joined by hyphens, without braces.
     */
    String guid();

    /**
     * Each entry is the XmlaAnDef name of a restrictable column, and the entries follow ascending
     * pos.
     */
    String[] restrictionOrder() default {};

    String[] sortedBy() default {};
}

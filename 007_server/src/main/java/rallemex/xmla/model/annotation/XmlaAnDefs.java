package rallemex.xmla.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter that yields a variable set of columns (e.g. the user-defined member properties of
 * MDSCHEMA_MEMBERS), each row holding its own column definitions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlaAnDefs {
    /**
     * Empty by default, because each row carries its own column definitions rather than a fixed
     * list.
     */
    XmlaAnDef[] value() default {};
}

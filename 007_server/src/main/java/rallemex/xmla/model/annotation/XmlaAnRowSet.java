package rallemex.xmla.model.annotation;

import rallemex.xmla.model.discover.IXmlaDiscover;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a proxy method answering the discover rowset of the given row interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlaAnRowSet {
    /**
     * IXmlaDiscover has no rowset name or GUID, so the class named here also carries
     * XmlaAnDiscoverType.
     */
    Class<? extends IXmlaDiscover> clazz();
}

/*
 * Query type with no state of its own whose reply payload is a GwtInfo; it only adds a display
 * name on top of the abstract engine query.
 */
package rallemex.dorvefen.gwt.base.shared.comm.request;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

public class GwtOlapEngineTestQuery extends GwtAbstractOlapEngineQuery<GwtInfo> {
    private static final long serialVersionUID = 8953853295113244238L;

    /////////////////////////////////////////////////////////////////////////////

    public GwtOlapEngineTestQuery() {
        //serialization purpose
        super();
    }

    /////////////////////////////////////////////////////////////////////////////

    @Override
    public String getUserFriendlyTypeName() {
        // Fixed label for every instance, since there are no fields to describe.
        return "Testing Query";
    }
}

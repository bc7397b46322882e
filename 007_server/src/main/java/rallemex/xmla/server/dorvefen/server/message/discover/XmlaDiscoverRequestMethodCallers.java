/*
 * Maps Discover request type names to callers that reflectively invoke the matching IXmlaProxy
 * method on the query context's XMLA engine. The map is filled once, in the static initializer,
 * from every IXmlaProxy method that carries XmlaAnRowSet. After that, only getDiscoverAnswer reads
 * it.
 */
package rallemex.xmla.server.dorvefen.server.message.discover;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdClassUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRowSet;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.proxy.IXmlaProxy;
import rallemex.xmla.model.proxy.IXmlaRequestContext;
import rallemex.xmla.model.proxy.XmlaInvocationTargetProxyException;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XmlaDiscoverRequestMethodCallers {
    /**
     * Keyed by the XmlaAnDiscoverType name on the row class. Because put overwrites, if two
     * methods share a name, the one registered later wins, which depends on the order getMethods
     * returns.
     */
    private static final Map<String, XmlaDiscoverRequestMethodCaller> discoverRequestCalls = new HashMap<>();

    static{
        for(final Method method : IXmlaProxy.class.getMethods()){
            XmlaAnRowSet annotation = method.getAnnotation(XmlaAnRowSet.class);
            if(annotation != null){
                // The row class named in the annotation must itself carry XmlaAnDiscoverType.
                // Otherwise getAnnotation returns null, and this line throws NullPointerException
                // while the class is initializing.
                String rowsetName = annotation.clazz().getAnnotation(XmlaAnDiscoverType.class).name();

                // The signature is checked at registration because the invoke below passes exactly
                // (context, restrictions, properties) in that order and casts the result to a
                // List.
                CdClassUtils.assertMethodParameterTypes(method,
                    IXmlaRequestContext.class, List.class, List.class);
                CdClassUtils.assertMethodReturnType(method,
                    List.class, annotation.clazz());

                // The anonymous caller captures this loop's method, so each map entry invokes its
                // own proxy method.
                discoverRequestCalls.put(rowsetName, new XmlaDiscoverRequestMethodCaller() {
                    @Override
                    public List<? extends IXmlaDiscover> getDiscoverOOAnswer(XmlaQueryContext context, XmlaDiscoverQuery request) {
                        try{
                            List<XmlaRestriction> restrictions = request.getRestrictions();
                            List<XmlaProperty> properties = request.getProperties();

                            XmlaServerProxy xmlaServerEngine = context.getXmlaEngine();
                            //noinspection unchecked
                            List<? extends IXmlaDiscover> result =
                                (List<? extends IXmlaDiscover>)method.invoke(xmlaServerEngine, context, restrictions, properties);

                            return result;
                        } catch (IllegalAccessException ex) {
                            OlapLoggers.XMLA_REQUEST.error("DISCOVER error", ex);
                            throw new CdProgrammingException("Unexpected discover request!", ex);
                        } catch(InvocationTargetException ex){
                            OlapLoggers.XMLA_REQUEST.error("DISCOVER error", ex);
                            throw new XmlaInvocationTargetProxyException(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Lookup uses the exact request type string. An unregistered type raises CdRuntimeException
     * instead of giving an empty answer.
     */
    public static List<? extends IXmlaDiscover> getDiscoverAnswer(XmlaQueryContext context, XmlaDiscoverQuery discover) {
        XmlaDiscoverRequestMethodCaller caller =
            discoverRequestCalls.get(discover.getRequestType());
        if(caller != null){
            return caller.getDiscoverOOAnswer(context, discover);
        }
        throw new CdRuntimeException("Discover type ["+discover.getRequestType()+"] is not supported yet");
    }
}

package rallemex.dorvefen.gwt.shared.portlets.debugger.model;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.mdx.GwtMdxQueryRange;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The details of a node of the execution tree (evaluation time, value, tuple, ...).
 */
public class DebugMdxQueryExecTreeNodeDetails implements GwtInfo {
    private static final long serialVersionUID = -3436181009577330407L;

    /**
     * No setters: the values are fixed at construction, and the protected no-argument constructor
     * is there for GWT serialization.
     */
    private String title;
    private String description;
    @Nullable
    private String tuple;
    /**
     * execTime and returnValue are kept as text, so the client shows them without parsing.
     */
    private String execTime;
    private boolean evalCached;
    private String returnValueExtraInfo;
    /**
     * May be null, like tuple, infos and range; the other strings carry no nullable annotation.
     */
    @Nullable
    private String fastCrossjoinNonEmptyBehavior;
    private String defaultMembers;
    private String returnValue;
    private String returnType;
    /**
     * Both null and an empty list are possible, so readers need to handle each.
     */
    @Nullable
    private List<DebugMdxQueryExecTreeNodeInfo> infos;
    /**
     * May be null; when present it refers to a range of the MDX query text.
     */
    @Nullable
    private GwtMdxQueryRange range;

    protected DebugMdxQueryExecTreeNodeDetails() {
    }

    /**
     * infos is stored by reference, so later changes to the passed list show through getInfos.
     */
    public DebugMdxQueryExecTreeNodeDetails(String title, String description, @Nullable String tuple, String execTime, boolean evalCached, String returnValueExtraInfo, @Nullable String fastCrossjoinNonEmptyBehavior, String defaultMembers, String returnValue, String returnType, @Nullable List<DebugMdxQueryExecTreeNodeInfo> infos, @Nullable GwtMdxQueryRange range) {
        this.title = title;
        this.description = description;
        this.tuple = tuple;
        this.execTime = execTime;
        this.evalCached = evalCached;
        this.returnValueExtraInfo = returnValueExtraInfo;
        this.fastCrossjoinNonEmptyBehavior = fastCrossjoinNonEmptyBehavior;
        this.defaultMembers = defaultMembers;
        this.returnValue = returnValue;
        this.returnType = returnType;
        this.infos = infos;
        this.range = range;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Nullable
    public String getTuple() {
        return tuple;
    }

    public String getExecTime() {
        return execTime;
    }

    public boolean isEvalCached() {
        return evalCached;
    }

    public String getReturnValueExtraInfo() {
        return returnValueExtraInfo;
    }

    @Nullable
    public String getFastCrossjoinNonEmptyBehavior() {
        return fastCrossjoinNonEmptyBehavior;
    }

    public String getDefaultMembers() {
        return defaultMembers;
    }

    public String getReturnValue() {
        return returnValue;
    }

    public String getReturnType() {
        return returnType;
    }

    @Nullable
    public List<DebugMdxQueryExecTreeNodeInfo> getInfos() {
        return infos;
    }

    @Nullable
    public GwtMdxQueryRange getRange() {
        return range;
    }
}

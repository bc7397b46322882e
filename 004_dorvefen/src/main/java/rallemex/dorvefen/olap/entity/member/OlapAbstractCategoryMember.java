/*
 * Base of category members, which group tuples of other members under one parent in the same
 * hierarchy and build deeper levels on demand when a parent has none below it. A member may belong
 * to one request only, and then it keeps its own name. Each member records the dimensions its
 * underlying tuples touch: setFactDimensionality adds to that set, resetFactDimensionality clears
 * it and isIn4Facts checks it. Bitmaps are neutral here: the base bitmap is the one bitmap, and
 * the existence bitmap is the parent's base bitmap. createChild turns each tuple into a
 * member-based or tuple-based child category member.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.level.IOlapLevelNameFactory;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractCategoryMember extends OlapRegularMember {

	/**
	 * Shared by all instances; getAndIncrement gives each member a distinct id in creation order,
	 * even when members are created from several threads.
	 */
	private static final AtomicLong NEXT_CACHE_ID = new AtomicLong(0L);

	private final long cacheId = NEXT_CACHE_ID.getAndIncrement();
	/**
	 * Filled only by setFactDimensionality and emptied by resetFactDimensionality; it grows across
	 * calls until it is reset.
	 */
	private final OlapDimensionality factsDimensionality = new OlapDimensionality();

	/**
	 * Session and request context may be null.
	 */
	@Nullable
	private final OlapEngineSessionContext session;
	@Nullable
	private final OlapEngineRequestContext request;
	/**
	 * Set only in the constructor that takes a name, when a request is given; otherwise null, and
	 * the name comes from the superclass.
	 */
	@Nullable
	private String requestMemberName;

	protected OlapAbstractCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request,
	                                     OlapMember parent,
	                                     String name) {

		// The level is resolved before the member exists, creating a deeper level on the parent's
		// hierarchy when none is there yet. A member of a request only is known to the request: it
		// keeps its name itself (the data handler of the level stores no nameless member) and is
		// added to the children of its parent only when that parent is of the request too.
		super(null, getOrCreateLevel(parent), request == null || parent instanceof OlapAbstractCategoryMember p && p.request != null ? parent : null,
				request == null ? name : null, null);
		this.session = session;
		this.request = request;
		// The parent link is set here whatever parent super received, so a request member still
		// knows its parent even when that parent does not list it as a child.
		if (request != null) {
			this.requestMemberName = name;
			setParent(parent);
		}
	}

	/**
	 * Takes an explicit level and passes no name to super, and sets no requestMemberName.
	 */
	protected OlapAbstractCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request,
	                                     OlapMember parent,
	                                     OlapLevel level) {

		super(null, level, parent, null, null);
		this.session = session;
		this.request = request;
	}

	/**
	 * Returns the parent level's next level when there is one, else appends a new level one deeper
	 * to the hierarchy. Locking on the dimension lets concurrent callers see and create at most
	 * one level per depth. For example, a parent at depth 1 with no next level yields a new level
	 * at depth 2, named by the hierarchy's factory or as the root level's name plus "-2".
	 */
	private static OlapLevel getOrCreateLevel(OlapMember parent) {
		synchronized (parent.getDimension()) {
			OlapLevel parentLevel = parent.getLevel();
			if (parentLevel.getNextLevel() != null) {
				return parentLevel.getNextLevel();
			}

			OlapLevel rootLevel = parent.getHierarchy().getFirstLevel();
			int levelDepth = parentLevel.getDepth() + 1;
			String levelName = createLevelName(rootLevel, levelDepth);

			OlapLevel newLevel = new OlapLevel(rootLevel.getHierarchy(),
			                                 levelName,
			                                 levelDepth,
			                                 OlapMemberOrderByType.NONE,
			                                 null,
			                                 true,
			                                 true, true);
			rootLevel.getHierarchy().addLevel(newLevel);

			return newLevel;
		}
	}

	/**
	 * Without a level-name factory, the name is the root level's default-context name, a dash and
	 * the depth.
	 */
	private static String createLevelName(OlapLevel rootLevel, int depth) {
		OlapHierarchy hierarchy = rootLevel.getHierarchy();
		IOlapLevelNameFactory factory = hierarchy.getLevelNameFactory();
		final String name;
		if (factory == null) {
			name = rootLevel.getName(OlapNameContext.DEFAULT_VALUES) + "-" + depth;
		} else {
			name = factory.createLevelName(depth);
		}
		return name;
	}

	@Override
	@Nullable
	protected String getRawName() {
		// A request member's own name wins over the name held by the superclass.
		return requestMemberName != null ? requestMemberName : super.getRawName();
	}

	public long getCacheId() {
		return cacheId;
	}

	public void resetFactDimensionality() {
		factsDimensionality.clear();
	}

	public abstract OlapHierarchyScope getScope();

	@Nullable
	public OlapEngineSessionContext getSessionContext() {
		return session;
	}

	@Nullable
	public OlapEngineRequestContext getRequestContext() {
		return request;
	}

	/**
	 * A nested category member contributes its whole accumulated fact dimensionality, and any
	 * other member contributes its dimension. Nesting therefore carries the real fact dimensions
	 * upward.
	 */
	protected void setFactDimensionality(OlapTuple underlying) {
		for (int i = 0; i < underlying.getMemberCount(); i++) {
			OlapMember member = underlying.getMember(i);
			if (member instanceof OlapAbstractCategoryMember) {
				factsDimensionality.add(((OlapAbstractCategoryMember) member).factsDimensionality);
			} else {
				factsDimensionality.add(member.getDimension());
			}
		}
	}

	/**
	 * A tuple that is itself a single member gives a member-based child, and any other tuple gives
	 * a tuple-based child; the created object is not stored here.
	 */
	protected void createChild(OlapTuple tuple) {
		if (tuple instanceof OlapMember) {
			new OlapMemberCategoryMember(session, request, this, (OlapMember) tuple);
		} else {
			new OlapTupleCategoryMember(session, request, this, tuple);
		}
	}

	@Override
	public boolean isIn4Facts(OlapDimensionality dimensionality) {
		// True when the requested dimensionality shares any dimension with the dimensions gathered
		// from the underlying tuples.
		return dimensionality.intersects(factsDimensionality);
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public boolean canNotBeCompacted() {
		return true;
	}

	@Override
	public OlapBitmap getBaseMemberBitmap() {
		return OlapOneBitmap.INSTANCE;
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
	}

	@Override
	@Nullable
	public OlapBitmap getBaseMemberBitmap4Exist() {
		// A child category member reuses its parent's base bitmap; a member without a parent falls
		// back to the one bitmap.
		OlapMember parent = getParent();
		if (parent != null) {
			return parent.getBaseMemberBitmap();
		}
		return OlapOneBitmap.INSTANCE;
	}

	@Override
	public boolean isCategoryMember() {
		return true;
	}

	public boolean isUnderlyingMember() {
		return false;
	}

	public OlapMember getUnderlyingMember() {
		// This default pairs with isUnderlyingMember returning false; calling it on such a member
		// always throws.
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Nullable
	public OlapIterator<? extends OlapTuple> getTupleIterator() {
		return null;
	}

	@Nullable
	public OlapSubCubeEntity getSubCube() {
		return null;
	}

	@Override
	public boolean isOtherCategory() {
		return false;
	}

	@Override
	public String toString() {
		// The cache id tells apart category members that may print the same base description.
		return super.toString() + " [category] [cache-id:" + cacheId + "]";
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}
}

/*
 * Serializes an MDX select result into the JSON table layout by overriding the section hooks of
 * GviDorveFenJsonHelper: axes, slicer, cells and query, each in a metadata form and a data form.
 * Axis and slicer sections are column-oriented: every member property becomes one flat array
 * holding a value for each member of each tuple, in tuple order. Whether a property appears at all
 * is decided by its isPresent check over the tuples. The slicer is shown as a single tuple built
 * from the slicer and the statement's default members. Cells become one array per requested
 * property, indexed by cell ordinal.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.collection.CdStrPair;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.gvi.GviJsonUtils;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.model.IResAxis;
import rallemex.dorvefen.olap.entity.result.model.IResAxis.MemberAccessor;
import rallemex.dorvefen.olap.entity.result.model.IResCell;
import rallemex.dorvefen.olap.entity.result.model.IResCellData;
import rallemex.dorvefen.olap.entity.result.model.IResHierarchy;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResMemberKey;
import rallemex.dorvefen.olap.entity.result.model.IResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.server.dorvefen.mddataset.XmlaError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class GviDorveFenMdxSelectJsonHelper extends GviDorveFenJsonHelper {

	/**
	 * Public and mutable; when true, renderJsonTableQuery omits the elapsedStatus entry so the
	 * rendered JSON does not vary with execution time.
	 */
	public static boolean TEST_ELAPSED_OFF = false;
	
	/**
	 * May be null; it is used only when building the query meta information in
	 * renderJsonTableQuery.
	 */
	@Nullable
	private final OlapResultStoreInformation info;
	/**
	 * Read by every section, and handed to each property object so that object can take its
	 * locale, name context and flags from it.
	 */
	private final IResStatementDataSet result;
	
	
	/**
	 * Private: instances are created only by the two static render methods, one helper per call.
	 */
	private GviDorveFenMdxSelectJsonHelper(
			IOlapCancellingContext context,
			DataSourceParameters dsParams,
			@Nullable OlapResultStoreInformation info,
			IResStatementDataSet result
			) {
		super(context, dsParams);
		this.info = info;
		this.result = result;
	}
	
	/**
	 * Builds a one-shot helper around the result and returns the bytes produced by the inherited
	 * renderJsonResponse.
	 */
	public static byte[] renderJsonResponse(
			IOlapCancellingContext context,
			DataSourceParameters dsParams,
			@Nullable OlapResultStoreInformation info,
			IResStatementDataSet result) {
		GviDorveFenMdxSelectJsonHelper helper = new GviDorveFenMdxSelectJsonHelper(context, dsParams, info, result);
		byte[] json = helper.renderJsonResponse();
		return json;
	}
	
	/**
	 * Same as renderJsonResponse, but returns the rendering as a String through the inherited
	 * renderJsonResponseS.
	 */
	public static String renderJsonResponseS(
			IOlapCancellingContext context,
			DataSourceParameters dsParams,
			@Nullable OlapResultStoreInformation info,
			IResStatementDataSet result) {
		GviDorveFenMdxSelectJsonHelper helper = new GviDorveFenMdxSelectJsonHelper(context, dsParams, info, result);
		return helper.renderJsonResponseS();
	}
	
	
	
	/**
	 * Returns null for results that are not select data sets, and also when reading the context
	 * throws a RuntimeException, which is logged as a warning. Callers treat null as a reason to
	 * skip dimension properties instead of failing the whole response.
	 */
	@Nullable
	private static OlapMemberPropertyEvalContext extractPropertyEvalContext(IResStatementDataSet result) {
		try {
			if (!(result instanceof OlapResSelectStatementDataSet selectResult))
				return null;
			OlapMdxStatementExecutionContext sContext = selectResult.getContext();
			return sContext.getMemberPropertyEvalContext();
		} catch (RuntimeException ex) {
			OlapLoggers.MDX_EVALUATION.warn("Could not extract the property eval context", ex);
			return null;
		}
	}
	
	
	
	@Override
	protected String kind() {
		return this.result.getKind();
	}
	
	@Override
	protected boolean withSlicer() {
		return this.result.isWithSlicer();
	}
	
	/**
	 * Writes "axes":[...] with one metadata object per axis, in the order returned by getAxes,
	 * separated by commas.
	 */
	@Override
	protected void renderJsonTableMetaAxes() {
		
		this.writer.writeKey("axes").write(":[");
		
		IResAxis[] axes = this.result.getAxes();
		for (int ii=0; ii<axes.length; ++ii) {
			if (ii > 0) {
				this.writer.write(",");
			}
			this.renderJsonTableMetaAxis(axes[ii]);
		}
		
		this.writer.write("]");
	}
	
	/**
	 * Metadata slicer: always has name "slicer". When a slicer tuple exists, it also has tlen and
	 * eight hierarchy arrays, each with one entry per member position. The tuple list given for
	 * type detection is the slicer tuple alone. Unlike axis metadata, h_dm_caption is also written
	 * here.
	 */
	@Override
	protected void renderJsonTableMetaSlicer() {
		OlapTuple aTuple = this.extractSlicerTupleWithDefaults();
		
		this.writer.writeKey("slicer").write(":{");
		this.writer.write("name", "slicer");
		
		if (aTuple != null) {
			this.writer.write(",");
			this.writer.write("tlen", aTuple.getMemberCount());
			HierarchyProperty[] properties = {
					new HierarchyPropertyType(this.result),
					new HierarchyPropertyUniqueName(this.result),
					new HierarchyPropertyName(this.result),
					new HierarchyPropertyCaption(this.result),
					new HierarchyPropertyDefaultMemberUniqueName(this.result),
					new HierarchyPropertyDefaultMemberName(this.result),
					new HierarchyPropertyDefaultMemberCaption(this.result),
					new HierarchyPropertyDefaultMemberKey(this.result)
			};
			for (HierarchyProperty property : properties) {
				this.writer.write(",");
				this.renderJsonTableAxisHierarchyProperty(property, aTuple, Arrays.<IResTuple>asList(aTuple));
			}
		}
		
		this.writer.write("}");
	}
	
	/**
	 * Chooses the tuple that stands for the slicer. With no slicer: no defaults gives null, one
	 * default member is returned as is, and several are combined into a new tuple. With a slicer
	 * of exactly one tuple: that tuple is merged with any default members through the factory. Any
	 * other slicer tuple count gives null. For example, a one-tuple slicer plus one default member
	 * yields a factory-built tuple holding both.
	 */
	@Nullable
	private OlapTuple extractSlicerTupleWithDefaults() {
		// Only select data sets expose a context, a slicer and default members, so any other
		// result has no slicer tuple.
		if (!(this.result instanceof OlapResSelectStatementDataSet)) {
			return null;
		}
		
		OlapResSelectStatementDataSet selectResult = (OlapResSelectStatementDataSet)this.result;
		OlapMdxStatementExecutionContext context = selectResult.getContext();
		OlapResSlicer slicer = selectResult.getSlicer();
		List<OlapMember> defaultMembers = selectResult.getDefaultMembers();
		
		if (slicer == null) {
			if (defaultMembers.isEmpty()) {
				return null;
			}
			// A single OlapMember is returned directly as the tuple, with no factory call.
			if (defaultMembers.size() == 1) {
				return defaultMembers.get(0);
			}
			
			OlapStatementCacheManager cacheManager = context.getStatementCacheManager();
			OlapTupleDimensionalityCache cache = cacheManager.getTupleDimensionalityCache();
			
			return OlapTupleFactory.instance(context, cache, (OlapTupleDimensionality)null,
					defaultMembers.toArray(new OlapMember[defaultMembers.size()]));
		}
		
		// A slicer with several tuples cannot be shown as one tuple, so it drops to null below and
		// the slicer object keeps only its name.
		if (slicer.getTupleCount() == 1) {
			OlapTuple stuple = slicer.getAnyTuple();
			if (!defaultMembers.isEmpty()) {
				OlapStatementCacheManager cacheManager = context.getStatementCacheManager();
				OlapTupleDimensionalityCache cache = cacheManager.getTupleDimensionalityCache();
				
				return OlapTupleFactory.instance(context, cache, null, stuple, defaultMembers);
			}
			return stuple;
		}
		
		return null;
	}
	
	/**
	 * Writes one axis metadata object: the axis number as "name", its role and, if the axis has
	 * any tuple, tlen plus seven hierarchy arrays. The hierarchy for each position comes from the
	 * sample tuple from getAnyTuple. The full tuple list is still passed so h_type can check every
	 * tuple. An empty axis yields name and role only.
	 */
	private void renderJsonTableMetaAxis(
			IResAxis axis
			) {
		
		this.writer.write("{");
		
		this.writer.write("name", axis.getName().getNumber());
		this.writer.write(",");
		this.writer.write("role", axis.getName().getRole());
		
		IResTuple aTuple = axis.getAnyTuple();
		if (aTuple != null) {
			this.writer.write(",");
			this.writer.write("tlen", aTuple.getMemberCount());
			
			// Same hierarchy set as the slicer, minus the default member caption.
			HierarchyProperty[] properties = {
					new HierarchyPropertyType(this.result),
					new HierarchyPropertyUniqueName(this.result),
					new HierarchyPropertyName(this.result),
					new HierarchyPropertyCaption(this.result),
					new HierarchyPropertyDefaultMemberUniqueName(this.result),
					new HierarchyPropertyDefaultMemberName(this.result),
					new HierarchyPropertyDefaultMemberKey(this.result)
			};
			for (HierarchyProperty property : properties) {
				this.writer.write(",");
				this.renderJsonTableAxisHierarchyProperty(property, aTuple, axis.getTuples());
			}
		}
		
		this.writer.write("}");
	}
	
	/**
	 * Writes "key":[v0,v1,...] with one entry per member position of the sample tuple. For
	 * example, a tuple over two hierarchies gives a two-element array. Each entry comes from the
	 * hierarchy of the member at that position.
	 */
	private void renderJsonTableAxisHierarchyProperty(
			HierarchyProperty property,
			IResTuple aTuple,
			List<? extends IResTuple> tuples
			) {
		// The key goes through writeKey and the bracket is appended raw, so the writer itself adds
		// no colon here.
		this.writer.writeKey(property.name).write(":[");
		for (int mm=0; mm<aTuple.getMemberCount(); ++mm) {
			IResMember member = aTuple.getMember(mm);
			if (mm > 0) {
				this.writer.write(",");
			}
			property.write(this.writer, mm, member.getHierarchy(), tuples);
		}
		this.writer.write("]");
	}

	/**
	 * Data form of the axes section: one data object per axis, in getAxes order.
	 */
	@Override
	protected void renderJsonTableAxes() {
		
		this.writer.writeKey("axes").write(":[");
		
		IResAxis[] axes = this.result.getAxes();
		for (int ii=0; ii<axes.length; ++ii) {
			if (ii > 0) {
				this.writer.write(",");
			}
			this.renderJsonTableAxis(axes[ii]);
		}
		
		this.writer.write("]");
	}
	
	/**
	 * Data slicer: len is fixed at 1 because at most one tuple stands for the slicer. Properties
	 * are filtered with isPresent over that single tuple, and each present one is a flat array of
	 * tlen values. Format string is not part of this set, unlike on axes.
	 */
	@Override
	protected void renderJsonTableSlicer() {
		OlapTuple aTuple = this.extractSlicerTupleWithDefaults();
		
		this.writer.writeKey("slicer").write(":{");
		this.writer.write("name", "slicer");
		
		if (aTuple != null) {
			this.writer.write(",");
			this.writer.write("len", 1);
			this.writer.write(",");
			this.writer.write("tlen", aTuple.getMemberCount());
			MemberProperty[] properties = {
					new MemberPropertyValue(this.result),
					new MemberPropertyCaption(this.result),
					new MemberPropertyName(this.result),
					new MemberPropertyUniqueName(this.result),
					new MemberPropertyKey(this.result),
					new MemberPropertyIsAll(this.result),
					new MemberPropertyParentUniqueName(this.result),
					new MemberPropertyLevelCaption(this.result),
					new MemberPropertyLevelName(this.result),
					new MemberPropertyLevelUniqueName(this.result),
					new MemberPropertyLevelDepth(this.result),
					new MemberPropertyChildrenCount(this.result),
					new MemberPropertyColor(this.result)
			};
			List<OlapTuple> tuples = Collections.singletonList(aTuple);
			for (MemberProperty property : properties) {
				if (!property.isPresent(tuples)) {
					continue;
				}
				this.writer.write(",");
				this.renderJsonTableMemberProperty(tuples, property);
			}
		}
		
		this.writer.write("}");
	}
	
	/**
	 * Writes one axis data object: name, role, len (the tuple count) and tlen when a tuple exists,
	 * then each present member property as a flat array. For 3 tuples of 2 members, each array has
	 * 6 entries, and the entry for tuple t and member m sits at index t*2+m. Ic3 and dimension
	 * properties are appended after these.
	 */
	private void renderJsonTableAxis(
			IResAxis axis
			) {
		
		// Member accessors for the built-in properties come from this decorated axis, so relative
		// depth is whatever GviResAxis reports. The Ic3 and slicer paths instead use the plain
		// level depth.
		GviResAxis decoratedAxis = new GviResAxis(axis);
		
		this.writer.write("{");
		
		// Dump axis name
		this.writer.write("name", axis.getName().getNumber());
		this.writer.write(",");
		this.writer.write("role", axis.getName().getRole());

		// Dump tuple count
		this.writer.write(",");
		this.writer.write("len", axis.getTupleCount());
		
		// Dump tuple arity
		IResTuple aTuple = axis.getAnyTuple();
		if (aTuple != null) {
			this.writer.write(",");
			this.writer.write("tlen", aTuple.getMemberCount());
		}
		
		MemberProperty[] properties = {
				new MemberPropertyValue(this.result),
				new MemberPropertyCaption(this.result),
				new MemberPropertyName(this.result),
				new MemberPropertyUniqueName(this.result),
				new MemberPropertyKey(this.result),
				new MemberPropertyIsAll(this.result),
				new MemberPropertyParentUniqueName(this.result),
				new MemberPropertyLevelCaption(this.result),
				new MemberPropertyLevelName(this.result),
				new MemberPropertyLevelUniqueName(this.result),
				new MemberPropertyLevelDepth(this.result),
				new MemberPropertyChildrenCount(this.result),
				new MemberPropertyColor(this.result),
				new MemberPropertyFormatString(this.result)
		};
		// Every property's isPresent sees all tuples of the axis; a property judged absent leaves
		// no key at all in the object.
		List<? extends IResTuple> tuples = axis.getTuples();
		for (MemberProperty property : properties) {
			if (!property.isPresent(tuples)) {
				continue;
			}
			this.writer.write(",");
			this.renderJsonTableAxisMemberProperty(decoratedAxis, property);
		}
		
		this.renderIc3Properties(axis);
		this.renderDimensionProperties(axis);
		
		this.writer.write("}");
	}
	
	private void renderIc3Properties(IResAxis axis) {
		List<? extends IResTuple> tuples = axis.getTuples();
		
		List<MemberProperty> properties = new ArrayList<>();
		for (int ii=0; ii<OlapMemberPropertyManager.IC3_PROPERTY_NAMES.length; ++ii) {
			String name = OlapMemberPropertyManager.IC3_PROPERTY_NAMES[ii];
			// @Ic3Color is skipped because the "color" member property already emits it, together
			// with the reporting fallback.
			if ("@Ic3Color".equals(name)) {
				continue;
			}
			
			MemberIc3Property property = new MemberIc3Property(this.result, name);
			if (property.isPresent(tuples)) {
				properties.add(property);
			}
		}
		if (properties.isEmpty()) {
			return;
		}
		
		// The leading comma is safe because the axis object always has name and role written
		// before this point.
		this.writer.write(",");
		this.writer.writeKey("@Ic3Names").write(":[");
		for (int ii=0; ii<properties.size(); ++ii) {
			MemberProperty property = properties.get(ii);
			if (ii > 0) {
				this.writer.write(",");
			}
			this.writer.writeString(property.getName());
		}
		this.writer.write("]");
		
		for (MemberProperty property : properties) {
			this.writer.write(",");
			this.renderJsonTableMemberProperty(tuples, property);
		}
	}
	
	/**
	 * Emits properties requested on the axis, each tied to one member position. Returns with
	 * nothing written when none were requested, when the axis is empty, or when no evaluation
	 * context can be found. Otherwise it writes "dpNames" as {name,pos} objects, followed by one
	 * "dp_<name>" array per matched property.
	 */
	private void renderDimensionProperties(IResAxis axis) {
		List<OlapResScopedDimensionProperty> requestedProperties = axis.getRequestedProperties();
		if (requestedProperties.isEmpty()) {
			return;
		}
		
		List<? extends IResTuple> tuples = axis.getTuples();
		if (tuples.isEmpty()) {
			return;
		}
		
		OlapMemberPropertyEvalContext contextP = extractPropertyEvalContext(this.result);
		if (contextP == null) {
			return;
		}
		
		// A HashMap, so output order is the map's iteration order, not request order. Both output
		// loops walk this same unchanged map, so dpNames and the dp_ arrays stay in step.
		Map<OlapResScopedDimensionProperty, Integer> properties = new HashMap<>();
		// Positions are matched on the first tuple only, so every tuple is taken to carry the same
		// hierarchy at each position.
		IResTuple anyTuple = tuples.get(0);
		
		for (OlapResScopedDimensionProperty requestedProperty : requestedProperties) {
			for (int ii=0; ii<anyTuple.getMemberCount(); ++ii) {
				IResMember member = anyTuple.getMember(ii);
				
				IResHierarchy hierarchy = member.getHierarchy();
				if (!(hierarchy instanceof OlapHierarchy)) {
					continue;
				}
				
				// Reminder: if the property does not belong to the dimension,
				// the request must not return a result.
				OlapNameIdentifiableEntity scope = requestedProperty.getScope();
				// A property with no scope matches the first position whose hierarchy is an
				// OlapHierarchy. A scoped property takes the first position its scope covers. A
				// property that matches no position is dropped.
				if (scope == null || scope.isScoping((OlapHierarchy)hierarchy)) {
					properties.put(requestedProperty, ii);
					break;
				}
			}
		}
		if (properties.isEmpty()) {
			return;
		}
		
		this.writer.write(",");
		this.writer.writeKey("dpNames").write(":[");
		boolean needComma = false;
		for (Map.Entry<OlapResScopedDimensionProperty, Integer> entry : properties.entrySet()) {
			OlapResScopedDimensionProperty prop = entry.getKey();
			int pos = entry.getValue();
			if (needComma) {
				this.writer.write(",");
			}
			this.writer.write("{");
			this.writer.write("name", prop.getName());
			this.writer.write(",");
			this.writer.write("pos", pos);
			this.writer.write("}");
			needComma = true;
		}
		this.writer.write("]");
		
		
		for (Map.Entry<OlapResScopedDimensionProperty, Integer> entry : properties.entrySet()) {
			OlapResScopedDimensionProperty prop = entry.getKey();
			int pos = entry.getValue();
			
			this.renderDimensionProperty(contextP, prop, pos, tuples);
		}
	}
	
	/**
	 * Writes a leading comma and "dp_<name>" as an array with one value per tuple, taken from the
	 * member at pos. When the member is not an OlapMember, or evaluation returns null, the empty
	 * entity is written, so the array length always equals the tuple count.
	 */
	private void renderDimensionProperty(OlapMemberPropertyEvalContext contextP, OlapResScopedDimensionProperty prop,
			int pos, List<? extends IResTuple> tuples) {
		
		this.writer.write(",");
		this.writer.writeKey("dp_" + prop.getName()).write(":[");
		for (int ii=0; ii<tuples.size(); ++ii) {
			IResTuple tuple = tuples.get(ii);
			if (ii > 0) {
				this.writer.write(",");
			}
			
			IResMember member = tuple.getMember(pos);
			if (member instanceof OlapMember) {
				OlapScalarEntity res = prop.eval(contextP, (OlapMember)member);
				if (res != null) {
					res.write(this.writer);
				}
				else {
					OlapEmptyEntity.INSTANCE.write(this.writer);
				}
			}
			else {
				OlapEmptyEntity.INSTANCE.write(this.writer);
			}
		}
		
		this.writer.write("]");
	}
	
	/**
	 * Flat array over every member of every tuple, used for the slicer and Ic3 properties. Each
	 * member gets an ad hoc accessor whose relative depth is just its level depth. needComma spans
	 * both loops, so tuples with no members add no stray separators.
	 */
	private void renderJsonTableMemberProperty(
			List<? extends IResTuple> tuples,
			MemberProperty property
			) {
		this.writer.writeKey(property.name).write(":[");
		boolean needComma = false;
		for (int tt=0; tt<tuples.size(); ++tt) {
			IResTuple tuple = tuples.get(tt);
			
			for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
				IResMember member = tuple.getMember(mm);
				if (needComma) {
					this.writer.write(",");
				}
				property.write(this.writer, new MemberAccessor() {
					@Override
					public IResMember getMember() {
						return member;
					}
					@Override
					public int getRelativeDepth() {
						return member.getLevel().getDepth();
					}
				});
				needComma = true;
			}
		}
		this.writer.write("]");
	}
	
	/**
	 * Same flattening as renderJsonTableMemberProperty. Here each accessor comes from the
	 * decorated axis by tuple and member index, so per-axis values such as relative depth come
	 * from GviResAxis.
	 */
	private void renderJsonTableAxisMemberProperty(
			GviResAxis axis,
			MemberProperty property
			) {
		List<? extends IResTuple> tuples = axis.getTuples();
		
		this.writer.writeKey(property.name).write(":[");
		boolean needComma = false;
		for (int tt=0; tt<tuples.size(); ++tt) {
			IResTuple tuple = tuples.get(tt);
			
			for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
				MemberAccessor accessor = axis.getMemberAccessor(tt, mm);
				if (needComma) {
					this.writer.write(",");
				}
				property.write(this.writer, accessor);
				needComma = true;
			}
		}
		this.writer.write("]");
	}

	/**
	 * Writes "cells":{...} with one ordinal-indexed array per requested property. The cell ordinal
	 * property is skipped because the array index already is the ordinal. When any cell is on
	 * error, ERROR_CODE and ERROR_DESCRIPTION arrays follow. needComma keeps the object valid when
	 * every requested property was skipped.
	 */
	@Override
	protected void renderJsonTableCells() {
		
		this.writer.writeKey("cells").write(":{");
		
		IResCellData cells = this.result.getCells();
		
		boolean needComma = false;
		
		List<OlapCellProperty> requestedProperties = cells.getRequestedProperties();
		for (OlapCellProperty requestedProperty : requestedProperties) {
			if (requestedProperty.isCellOrdinal()) {
				continue;
			}
			if (needComma) {
				this.writer.write(",");
			}
			this.renderJsonTableCellsRequestedProperty(requestedProperty);
			needComma = true;
		}
		if (cells.hasErrors()) {
			if (needComma) {
				this.writer.write(",");
			}
			this.renderJsonTableCellsErrorProperty("ERROR_CODE");
			this.writer.write(",");
			this.renderJsonTableCellsErrorProperty("ERROR_DESCRIPTION");
		}
		
		this.writer.write("}");
	}
	
	/**
	 * The loop runs from 0 to getMaxOrdinal inclusive. A maximum of 5 gives six entries, and a
	 * maximum of -1 gives an empty array. Errored cells, empty cells and cells without a value for
	 * the property are written as null, so indexes stay aligned with ordinals.
	 */
	private void renderJsonTableCellsRequestedProperty(OlapCellProperty property) {
		this.writer.writeKey(property.getName()).write(":[");
		
		IResCellData cells = this.result.getCells();

		int ordinalMax = cells.getMaxOrdinal();
		for (int cc=0; cc<=ordinalMax; ++cc) {
			if (cc > 0) {
				this.writer.write(",");
			}
			
			IResCell cell = cells.getCell(cc);
			
			OlapScalarEntity value;
			
			if (cell.isOnError()) {
				this.writer.writeNull();
			}
			else if (cell.isEmpty() || (value = cell.getRequestPropertyValue(property)) == null) {
				this.writer.writeNull();
			}
			else {
				value.write(this.writer);
			}
		}
		
		this.writer.write("]");
	}
	
	/**
	 * Writes one error array aligned with cell ordinals: null for cells not on error or with no
	 * exception, otherwise the code or description from an XmlaError built from the exception.
	 * Only the two names used by renderJsonTableCells are accepted.
	 */
	private void renderJsonTableCellsErrorProperty(String errorProperty) {
		this.writer.writeKey(errorProperty).write(":[");
		
		IResCellData cells = this.result.getCells();

		int ordinalMax = cells.getMaxOrdinal();
		for (int cc=0; cc<=ordinalMax; ++cc) {
			if (cc > 0) {
				this.writer.write(",");
			}
			
			IResCell cell = cells.getCell(cc);
			OlapException error;
			XmlaError xmlaError;
			
			if (!cell.isOnError() || (error = cell.getException()) == null) {
				this.writer.writeNull();
			}
			else {
				xmlaError = new XmlaError(error);
				if ("ERROR_CODE".equals(errorProperty)) {
					this.writer.writeString(xmlaError.getCode());
				}
				else if ("ERROR_DESCRIPTION".equals(errorProperty)) {
					this.writer.writeString(xmlaError.getDescription());
				}
				else {
					// Any other property name is reported as an internal error, not written as an
					// empty column.
					throw new RuntimeException("internal error: unexpected error property ["
							+ errorProperty + "]");
				}
			}
		}
		
		this.writer.write("]");
	}
	
	/**
	 * Writes "query":{...} as the string pairs from asCustomTableProperties, in list order. Then
	 * comes elapsedStatus, when it is not switched off and an execution time is known.
	 */
	@Override
	protected void renderJsonTableQuery() {
		
		this.writer.writeKey("query").write(":{");
		
		OlapNameContext nameContext = this.result.getNameContext();
		MdxSelectQueryInfo queryInfo = this.result.getQueryInfo();
		GviMdxQueryMetaInformation metaInformation = this.result.createGviQueryMetaInformation(this.info);
		
		List<CdStrPair> properties = GviJsonUtils.asCustomTableProperties(nameContext, queryInfo, metaInformation);
		for (int ii=0; ii<properties.size(); ++ii) {
			CdStrPair property = properties.get(ii);
			if (ii > 0) {
				this.writer.write(",");
			}
			this.writer.write(property.fst, property.snd);
		}
		
		// Elapsed status, unless switched off for tests
		if (!TEST_ELAPSED_OFF) {
			long ms = this.result.getExecutionTimeMS();
			// Any value above -1 counts as measured, so 0 ms is still written as "executed in"
			// plus the formatted time.
			if (ms > -1) {
				// A comma is needed only when some custom property came before, so a lone
				// elapsedStatus still forms a valid object.
				if (!properties.isEmpty()) {
					this.writer.write(",");
				}
				this.writer.write("elapsedStatus", "executed in " + CdTimeUtils.formatMillis(ms));
			}
		}
		
		this.writer.write("}");
	}
	
	
	
	/**
	 * Member key types that can be rendered as temporal values. It is used both to classify a
	 * hierarchy (h_type) and to decide whether the "value" property is present.
	 */
	enum MemberType {
		date,
		time;
		
		@Nullable
		static MemberType valueOf(List<? extends IResTuple> tuples, int memberIdx) {
			MemberType type = null;
			
			for (IResTuple tuple : tuples) {
				IResMember member = tuple.getMember(memberIdx);
				IResMemberKey key = member.getKey();
				if (key != null && key.isSingleValue()) {
					Object value = key.asJavaNativeValue();
					if (value instanceof LocalDate && (type == null || type == date)) {
						type = date;
					}
					else if (value instanceof LocalDateTime && (type == null || type == time)) {
						type = time;
					}
					else {
						type = null;
						break;
					}
				}
				else {
					type = null;
					break;
				}
			}
			
			return type;
		}
	}
	
	/**
	 * Base for per-member columns. name is the JSON key, and locale and name context are read once
	 * from the result at construction. isPresent defaults to true, so a property is always emitted
	 * unless a subclass narrows it. write emits exactly one JSON value per member.
	 */
	static abstract class MemberProperty {
		
		final IResStatementDataSet result;
		final Locale locale;
		final OlapNameContext nameContext;
		final String name;
		
		MemberProperty(IResStatementDataSet result, String name) {
			this.result = result;
			this.locale = result.getLocale();
			this.nameContext = result.getNameContext();
			this.name = name;
		}
		
		String getName() {
			return this.name;
		}
		
		boolean isPresent(List<? extends IResTuple> tuples) {
			return true;
		}
		
		abstract void write(GviJsonWriter writer, MemberAccessor accessor);
	}
	
	/**
	 * The native date or time value of the member key, under the key "value".
	 */
	static class MemberPropertyValue extends MemberProperty {

		MemberPropertyValue(IResStatementDataSet result) {
			super(result, "value");
		}
		
		/**
		 * Present when at least one member position, judged on the first tuple's width, is date or
		 * time across all tuples. Once present, every member gets an entry, so positions that are
		 * not temporal still contribute nulls.
		 */
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			if (tuples.isEmpty()) {
				return false;
			}
			IResTuple aTuple = tuples.get(0);
			
			for (int mm=0; mm<aTuple.getMemberCount(); ++mm) {
				MemberType type = MemberType.valueOf(tuples, mm);
				if (type != null) {
					return true;
				}
			}
			
			return false;
		}

		/**
		 * Writes a LocalDate or LocalDateTime through the writer's temporal methods. Any other
		 * key, a multi-value key, or a missing key gives null.
		 */
		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			IResMemberKey key = accessor.getMember().getKey();
			if (key != null && key.isSingleValue()) {
				Object value = key.asJavaNativeValue();
				if (value instanceof LocalDate) {
					writer.writeLocalDate((LocalDate)value);
				}
				else if (value instanceof LocalDateTime) {
					writer.writeLocalDateTime((LocalDateTime)value);
				}
				else {
					writer.writeNull();
				}
			}
			else {
				writer.writeNull();
			}
		}

	}
	
	/**
	 * Locale-dependent member caption under "caption".
	 */
	static class MemberPropertyCaption extends MemberProperty {

		MemberPropertyCaption(IResStatementDataSet result) {
			super(result, "caption");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String caption = accessor.getMember().getCaption(this.locale, this.nameContext);
			writer.writeString(caption);
		}
		
	}
	
	/**
	 * Member name under the key "n".
	 */
	static class MemberPropertyName extends MemberProperty {

		MemberPropertyName(IResStatementDataSet result) {
			super(result, "n");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String memberName = accessor.getMember().getName(this.nameContext);
			writer.writeString(memberName);
		}
		
	}
	
	/**
	 * Member unique name under the key "un".
	 */
	static class MemberPropertyUniqueName extends MemberProperty {

		MemberPropertyUniqueName(IResStatementDataSet result) {
			super(result, "un");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String mun = accessor.getMember().getUniqueName(this.nameContext);
			writer.writeString(mun);
		}
		
	}
	
	/**
	 * Writes the member key in its own serialized form, or null when the member has no key.
	 */
	static class MemberPropertyKey extends MemberProperty {

		MemberPropertyKey(IResStatementDataSet result) {
			super(result, "key");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			IResMemberKey key = accessor.getMember().getKey();
			if (key != null) {
				key.write(writer);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Present only when the result's isReportingMF flag is set and at least one member on any
	 * tuple is an All member. Once present, every member writes its boolean.
	 */
	static class MemberPropertyIsAll extends MemberProperty {
		
		MemberPropertyIsAll(IResStatementDataSet result) {
			super(result, "isAll");
		}
		
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			if (!this.result.isReportingMF()) {
				return false;
			}
			for (int tt=0; tt<tuples.size(); ++tt) {
				IResTuple tuple = tuples.get(tt);
				
				for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
					IResMember member = tuple.getMember(mm);
					if (member.isAll()) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			boolean isAll = accessor.getMember().isAll();
			writer.writeBoolean(isAll);
		}
		
	}
	
	/**
	 * Parent unique name under "pun"; null when the member has no parent.
	 */
	static class MemberPropertyParentUniqueName extends MemberProperty {

		MemberPropertyParentUniqueName(IResStatementDataSet result) {
			super(result, "pun");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			IResMember parent = accessor.getMember().getParent();
			if (parent != null) {
				String pun = parent.getUniqueName(this.nameContext);
				writer.writeString(pun);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Level caption under "lcaption", using the captured locale.
	 */
	static class MemberPropertyLevelCaption extends MemberProperty {

		MemberPropertyLevelCaption(IResStatementDataSet result) {
			super(result, "lcaption");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String caption = accessor.getMember().getLevel().getCaption(this.locale, this.nameContext);
			writer.writeString(caption);
		}
		
	}
	
	/**
	 * Level name under "lname".
	 */
	static class MemberPropertyLevelName extends MemberProperty {

		MemberPropertyLevelName(IResStatementDataSet result) {
			super(result, "lname");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String caption = accessor.getMember().getLevel().getName(this.nameContext);
			writer.writeString(caption);
		}
		
	}
	
	/**
	 * Level unique name under "luname".
	 */
	static class MemberPropertyLevelUniqueName extends MemberProperty {

		MemberPropertyLevelUniqueName(IResStatementDataSet result) {
			super(result, "luname");
		}
		
		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			String caption = accessor.getMember().getLevel().getUniqueName(this.nameContext);
			writer.writeString(caption);
		}
		
	}
	
	/**
	 * Writes the accessor's relative depth, not the level depth directly, so axis accessors and ad
	 * hoc accessors can give different numbers for the same member.
	 */
	static class MemberPropertyLevelDepth extends MemberProperty {
		
		MemberPropertyLevelDepth(IResStatementDataSet result) {
			super(result, "ld");
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			int ld = accessor.getRelativeDepth();
			writer.writeInt(ld);
		}
		
	}
	
	/**
	 * Children count under "cc", counted under the schema-permissions filter captured at
	 * construction, with calculated members taken from the result's manager. It is left out
	 * entirely when drilldown is disabled for the result.
	 */
	static class MemberPropertyChildrenCount extends MemberProperty {
		
		final OlapMemberFilter filter;
		
		MemberPropertyChildrenCount(IResStatementDataSet result) {
			super(result, "cc");
			this.filter = result.getSchemaPermissionsDimensionFilter();
		}
		
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			return !this.result.isDrilldownDisabled();
		}
		
		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			OlapCalculatedMemberManager calcMemberManager = this.result.getCalcMemberManager();
			int childrenCount = accessor.getMember().getChildrenCountForDrilldown(calcMemberManager, this.filter);
			writer.writeInt(childrenCount);
		}
		
	}
	
	static class MemberPropertyColor extends MemberProperty {

		MemberPropertyColor(IResStatementDataSet result) {
			super(result, "color");
		}
		
		@Nullable
		String getColor(IResMember member) {
			OlapScalarEntity color = member.getPropertyValue("@Ic3Color");
			if (color != null && !color.isMdxNull()) {
				return color.asString();
			}
			if (this.result.isReportingMF()) {
				return this.result.getColor(member);
			}
			return null;
		}
		
		/**
		 * Present as soon as any member of any tuple resolves to a non-null color, through the
		 * same lookup that write uses.
		 */
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			for (int tt=0; tt<tuples.size(); ++tt) {
				IResTuple tuple = tuples.get(tt);
				
				for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
					IResMember member = tuple.getMember(mm);
					String color = this.getColor(member);
					if (color != null) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			IResMember member = accessor.getMember();
			String color = this.getColor(member);
			if (color != null) {
				writer.writeString(color);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Format string under "fs", read from the member's FORMAT_STRING cell property. Present only
	 * when isReportingMF is set and some member has a non-null string value for it.
	 */
	static class MemberPropertyFormatString extends MemberProperty {

		MemberPropertyFormatString(IResStatementDataSet result) {
			super(result, "fs");
		}
		
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			if (!this.result.isReportingMF()) {
				return false;
			}
			for (int tt=0; tt<tuples.size(); ++tt) {
				IResTuple tuple = tuples.get(tt);
				
				for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
					IResMember member = tuple.getMember(mm);
					
					OlapCellPropertyValue fs = member.getCellPropertyValue(OlapIntrinsicCellProperties.FORMAT_STRING);
					if (fs != null && fs.asStringValue() != null) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			OlapCellPropertyValue fs = accessor.getMember().getCellPropertyValue(OlapIntrinsicCellProperties.FORMAT_STRING);
			// Both a missing property value and a value whose string form is null are written as
			// null.
			if (fs != null && fs.asStringValue() != null) {
				writer.writeString(fs.asStringValue());
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Generic column for one Ic3 property name. It is present when any member has a value that is
	 * not MDX null, and each value is written as a string, with null otherwise.
	 */
	static class MemberIc3Property extends MemberProperty {

		MemberIc3Property(IResStatementDataSet result, String name) {
			super(result, name);
		}
		
		@Override
		boolean isPresent(List<? extends IResTuple> tuples) {
			for (int tt=0; tt<tuples.size(); ++tt) {
				IResTuple tuple = tuples.get(tt);
				
				for (int mm=0; mm<tuple.getMemberCount(); ++mm) {
					IResMember member = tuple.getMember(mm);
					
					OlapScalarEntity value = member.getPropertyValue(this.name);
					if (value != null && !value.isMdxNull()) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		void write(GviJsonWriter writer, MemberAccessor accessor) {
			OlapScalarEntity color = accessor.getMember().getPropertyValue(this.name);
			if (color != null && !color.isMdxNull()) {
				writer.writeString(color.asString());
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Base for hierarchy metadata columns, written once per member position of a sample tuple.
	 * write receives that position, its hierarchy and the full tuple list, so a property can scan
	 * every tuple at the position.
	 */
	static abstract class HierarchyProperty {
		
		final IResStatementDataSet result;
		final Locale locale;
		final OlapNameContext nameContext;
		final String name;
		
		HierarchyProperty(IResStatementDataSet result, String name) {
			this.result = result;
			this.locale = result.getLocale();
			this.nameContext = result.getNameContext();
			this.name = name;
		}
		
		String getName() {
			return this.name;
		}
		
		abstract void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples);
	}
	
	/**
	 * Writes the MemberType of the position, checked over all given tuples; mixed or non-temporal
	 * keys give null.
	 */
	static class HierarchyPropertyType extends HierarchyProperty {

		HierarchyPropertyType(IResStatementDataSet result) {
			super(result, "h_type");
		}
		
		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			MemberType type = MemberType.valueOf(tuples, memberIdx);
			writer.writeEnum(type);
		}

	}
	
	/**
	 * Hierarchy name under "h_name".
	 */
	static class HierarchyPropertyName extends HierarchyProperty {

		HierarchyPropertyName(IResStatementDataSet result) {
			super(result, "h_name");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			String name = hierarchy.getName(this.nameContext);
			writer.writeString(name);
		}
		
	}
	
	/**
	 * Hierarchy caption under "h_caption", using the captured locale.
	 */
	static class HierarchyPropertyCaption extends HierarchyProperty {

		HierarchyPropertyCaption(IResStatementDataSet result) {
			super(result, "h_caption");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			String caption = hierarchy.getCaption(this.locale, this.nameContext);
			writer.writeString(caption);
		}
		
	}
	
	/**
	 * Hierarchy unique name under "h_un".
	 */
	static class HierarchyPropertyUniqueName extends HierarchyProperty {

		HierarchyPropertyUniqueName(IResStatementDataSet result) {
			super(result, "h_un");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			String mun = hierarchy.getUniqueName(this.nameContext);
			writer.writeString(mun);
		}
		
	}
	
	/**
	 * The default member is resolved under the schema-permissions filter; when none is returned,
	 * null is written.
	 */
	static class HierarchyPropertyDefaultMemberUniqueName extends HierarchyProperty {
		
		HierarchyPropertyDefaultMemberUniqueName(IResStatementDataSet result) {
			super(result, "h_dm_uname");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			IResMember member = hierarchy.getDefaultMember(this.result.getSchemaPermissionsDimensionFilter());
			if (member != null) {
				String uname = member.getUniqueName(this.nameContext);
				writer.writeString(uname);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Default member name, resolved under the same permissions filter; null when there is no
	 * default member.
	 */
	static class HierarchyPropertyDefaultMemberName extends HierarchyProperty {

		HierarchyPropertyDefaultMemberName(IResStatementDataSet result) {
			super(result, "h_dm_name");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			IResMember member = hierarchy.getDefaultMember(this.result.getSchemaPermissionsDimensionFilter());
			if (member != null) {
				String name = member.getName(this.nameContext);
				writer.writeString(name);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Default member caption in the captured locale; null when there is no default member. It is
	 * written only for the slicer.
	 */
	static class HierarchyPropertyDefaultMemberCaption extends HierarchyProperty {

		HierarchyPropertyDefaultMemberCaption(IResStatementDataSet result) {
			super(result, "h_dm_caption");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			IResMember member = hierarchy.getDefaultMember(this.result.getSchemaPermissionsDimensionFilter());
			if (member != null) {
				String caption = member.getCaption(this.locale, this.nameContext);
				writer.writeString(caption);
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
	/**
	 * Writes the default member's key in its own serialized form. It writes null when there is no
	 * default member or that member has no key.
	 */
	static class HierarchyPropertyDefaultMemberKey extends HierarchyProperty {

		HierarchyPropertyDefaultMemberKey(IResStatementDataSet result) {
			super(result, "h_dm_key");
		}

		@Override
		void write(GviJsonWriter writer, int memberIdx, IResHierarchy hierarchy, List<? extends IResTuple> tuples) {
			IResMember member = hierarchy.getDefaultMember(this.result.getSchemaPermissionsDimensionFilter());
			if (member != null) {
				IResMemberKey key = member.getKey();
				if (key != null) {
					key.write(writer);
				}
				else {
					writer.writeNull();
				}
			}
			else {
				writer.writeNull();
			}
		}
		
	}
	
}

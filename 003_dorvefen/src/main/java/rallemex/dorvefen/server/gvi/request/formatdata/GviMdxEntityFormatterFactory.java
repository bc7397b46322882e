/*
 * Builds formatters that turn an OLAP entity into an id string and a caption string from two
 * optional format lines. create returns the shared DEFAULT when both lines are empty. Otherwise
 * getLine resolves each line to a Getter: first as a whole-line shortcut from preMade, then
 * through parseLine, which splits the line into $...$ tags with getTags and wraps them in a
 * SubstitutionGetter. The resulting Formatter calls the id getter for getId and the caption getter
 * for getCaption. Every tag lookup reads the shared static preMade map filled by the static block,
 * so its entries decide which tag words are recognised.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class GviMdxEntityFormatterFactory {
	//--------------------------------------------------------------------------
	// Public Constants
	//--------------------------------------------------------------------------

	public static final GviMdxEntityFormatter DEFAULT = new DefaultFormatter();

	public static final CaptionGetter CAPTION_LINE = new CaptionGetter();
	public static final KeyGetter KEY_LINE = new KeyGetter();
	public static final UniqueNameGetter UNIQUE_NAME_LINE = new UniqueNameGetter();

	//--------------------------------------------------------------------------
	// Public Variables
	//--------------------------------------------------------------------------

	public static Map<String, Getter> preMade = new HashMap<String, Getter>();

	//--------------------------------------------------------------------------
	// Public Interface
	//--------------------------------------------------------------------------

	static {
		preMade.put("$caption$", CAPTION_LINE);
		// The $name$ tag is an alias for the caption, not a separate name value.
		preMade.put("$name$", CAPTION_LINE);
		preMade.put("$key$", KEY_LINE);
		preMade.put("$uname$", UNIQUE_NAME_LINE);
	}

	/**
	 * An empty side gets its own default while the other side is parsed. For example, create(null,
	 * "$key$") gives ids by unique name and captions by member key.
	 */
	public static GviMdxEntityFormatter create(@Nullable String memberIdFormatter, @Nullable String memberCaptionFormatter) {
		if (CdStringUtils.isEmpty(memberIdFormatter) && CdStringUtils.isEmpty(memberCaptionFormatter)) {
			return DEFAULT;
		}

		Getter idGetter = getLine(memberIdFormatter, UNIQUE_NAME_LINE);
		Getter captionGetter = getLine(memberCaptionFormatter, CAPTION_LINE);

		return new Formatter(idGetter, captionGetter);
	}

	//--------------------------------------------------------------------------
	// Private Implementation
	//--------------------------------------------------------------------------

	private static Getter getLine(@Nullable String memberIdFormatter, Getter defaultGetter) {
		if (CdStringUtils.isEmpty(memberIdFormatter)) {
			return defaultGetter;
		}

		// The whole line is lower-cased, so "$KEY$" or "$Caption$" on its own matches a shortcut.
		// A line with any other text around the tag goes to parseLine instead.
		final Getter getter = preMade.get(memberIdFormatter.toLowerCase());
		if (getter != null) {
			return getter;
		}

		return parseLine(memberIdFormatter, defaultGetter);
	}

	private static Getter parseLine(String lineDef, Getter defaultGetter) {
		final Set<String> tags = getTags(lineDef);
		List<CdPair<String, Getter>> getters = new ArrayList<CdPair<String, Getter>>();

		// preMade tags match regardless of case, but the "$P:" prefix check is case-sensitive. So
		// "$p:Color$" matches neither and stays as literal text in the output, as does any unknown
		// tag such as "$foo$".
		for (String tag : tags) {
			Getter get = preMade.get(tag.toLowerCase());
			if (get != null) {
				getters.add(new CdPair<String, Getter>(tag, get));
			} else if (tag.startsWith("$P:")) {
				getters.add(new CdPair<String, Getter>(tag, new PropertyGetter(tag)));
			}
		}

		// A line made of a single property tag falls back to the default getter when the property is missing.
		if (getters.size() == 1 && getters.get(0).fst.length() == lineDef.length() && getters.get(0).snd instanceof PropertyGetter) {
			((PropertyGetter) getters.get(0).snd).setDefault(defaultGetter);
		}

		// Example: "$key$ ($P:Color$)" yields two pairs, so the property getter gets no default,
		// and a member without Color is rendered as its key followed by " ()".
		return new SubstitutionGetter(getters, lineDef);
	}

	/**
	 * Scans for pairs of dollar signs, each pair consuming both signs, so the text between one
	 * tag's closing sign and the next opening sign is never a tag. For example, "$key$-$uname$"
	 * gives {"$key$", "$uname$"} and "a$b" gives nothing. Results go into a HashSet, so a repeated
	 * tag is kept once and the tags have no fixed order.
	 */
	public static Set<String> getTags(String memberIdFormatter) {
		int pos = 0;

		final Set<String> tags = new HashSet<String>();

		while (true) {
			final int start = memberIdFormatter.indexOf("$", pos);
			final int end = memberIdFormatter.indexOf("$", start + 1);
			// When start is -1, start + 1 is 0 and end may still be found, but the check below
			// ends the loop before any substring is taken.
			pos = end + 1;

			if (start == -1 || end == -1) {
				break;
			}

			tags.add(memberIdFormatter.substring(start, pos));
		}
		return tags;
	}

	//--------------------------------------------------------------------------
	// Private Classes - Getters
	//--------------------------------------------------------------------------

	private static interface Getter {
		/**
		 * Results go straight into String.replace in SubstitutionGetter, which throws
		 * NullPointerException on a null replacement, so an implementation must return a string
		 * for every entity.
		 */
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity);
	}

	/**
	 * Holds the two getters resolved by create and forwards each call to one of them unchanged.
	 */
	static class Formatter implements GviMdxEntityFormatter {
		//------------------------------------------------------
		// Members
		//------------------------------------------------------

		final Getter id;
		final Getter caption;

		//------------------------------------------------------
		// Construction
		//------------------------------------------------------

		public Formatter(Getter id, Getter caption) {
			this.id = id;
			this.caption = caption;
		}

		//------------------------------------------------------
		// Operations
		//------------------------------------------------------

		@Override
		public String getId(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return id.get(locale, nameContext, entity);
		}

		@Override
		public String getCaption(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return caption.get(locale, nameContext, entity);
		}

		//------------------------------------------------------
	}

	static class DefaultFormatter implements GviMdxEntityFormatter {
		//------------------------------------------------------
		// Operations
		//------------------------------------------------------

		@Override
		public String getId(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return entity.getUniqueName(nameContext);
		}

		@Override
		public String getCaption(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return entity.getCaption(locale, nameContext);
		}

		//------------------------------------------------------
	}

	private static class CaptionGetter implements Getter {
		@Override
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return entity.getCaption(locale, nameContext);
		}
	}

	private static class UniqueNameGetter implements Getter {
		@Override
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			return entity.getUniqueName(nameContext);
		}

	}

	private static class KeyGetter implements Getter {
		@Override
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			// Only members have a key; any other entity falls back to its caption.
			if (entity instanceof OlapMember) {
				final OlapMember member = (OlapMember) entity;

				return member.getKey().asScalarEntity().toString();
			} else {
				return entity.getCaption(locale, nameContext);
			}
		}
	}

	private static class PropertyGetter implements Getter {
		//------------------------------------------------------
		// Members
		//------------------------------------------------------

		private final String property;
		private Getter defaultGetter;

		//------------------------------------------------------
		// Construction
		//------------------------------------------------------

		public PropertyGetter(String tag) {
			// Strips the three-character "$P:" prefix and the closing dollar; for example,
			// "$P:Color$" gives "Color".
			this.property = tag.substring(3, tag.length() - 1);
		}

		//------------------------------------------------------
		// Operations
		//------------------------------------------------------

		@Override
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			if (entity instanceof OlapMember) {
				final OlapMember member = (OlapMember) entity;

				final OlapScalarEntity value = member.getPropertyValue(property);
				// A missing value yields the default getter's result only when this tag alone
				// forms the whole line, and an empty string otherwise. A non-member entity gets
				// its caption instead of any property.
				return value == null ? (defaultGetter == null ? "" : defaultGetter.get(locale, nameContext, entity)) : value.asString();
			} else {
				return entity.getCaption(locale, nameContext);
			}
		}

		public void setDefault(Getter defaultGetter) {
			this.defaultGetter = defaultGetter;
		}

		//------------------------------------------------------
	}

	private static class SubstitutionGetter implements Getter {
		//------------------------------------------------------
		// Members
		//------------------------------------------------------

		private final List<CdPair<String, Getter>> getters;
		private final String lineDef;

		//------------------------------------------------------
		// Construction
		//------------------------------------------------------

		public SubstitutionGetter(List<CdPair<String, Getter>> getters, String lineDef) {
			this.getters = getters;
			this.lineDef = lineDef;
		}

		//------------------------------------------------------
		// Operations
		//------------------------------------------------------

		@Override
		public String get(Locale locale, final OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
			// String.replace swaps every occurrence of a tag, so a tag written twice in the line
			// is filled in both places even though getTags stored it once. Each tag's getter runs
			// once per call.
			String out = lineDef;

			for (int i = 0; i < getters.size(); i++) {
				final CdPair<String, Getter> pair = getters.get(i);
				final String tag = pair.fst;

				String value = pair.snd.get(locale, nameContext, entity);
				out = out.replace(tag, value);
			}

			return out;
		}

		//------------------------------------------------------
	}
}

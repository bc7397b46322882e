/*
 * Builds a new Gson on each call that serializes only @Expose fields and maps CdHtmlContent
 * through its own serializer and deserializer.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import rallemex.common.utils.CdHtmlContent;

public abstract class SbiDiscussionUtils
{
	public static Gson gson()
	{
		return new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(CdHtmlContent.class, new CdHtmlContent.Serializer())
			.registerTypeAdapter(CdHtmlContent.class, new CdHtmlContent.Deserializer())
				.create();
	}
}

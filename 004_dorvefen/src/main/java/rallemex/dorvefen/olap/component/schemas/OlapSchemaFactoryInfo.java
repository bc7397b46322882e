package rallemex.dorvefen.olap.component.schemas;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A deployed schema definition: the name of its schema and its file.
 */
public class OlapSchemaFactoryInfo {

	private final String name;
	/**
	 * May be null; getGroup returns it as given, so every caller has to handle a missing group.
	 */
	@Nullable
	private final String group;
	private final File file;

	public OlapSchemaFactoryInfo(String name, @Nullable String group, File file) {
		this.name = name;
		this.group = group;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public String getGroup() {
		return group;
	}

	public File getFile() {
		return file;
	}
}

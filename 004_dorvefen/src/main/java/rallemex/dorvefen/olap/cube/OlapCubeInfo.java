package rallemex.dorvefen.olap.cube;

/**
 * A cube as seen by a user: its name and caption in the user's names and locale.
 */
public class OlapCubeInfo {

	private final String name;
	private final String caption;

	/**
	 * Both values are fixed at construction; a later rename or another locale needs a new
	 * instance.
	 */
	public OlapCubeInfo(String name, String caption) {
		this.name = name;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}
}

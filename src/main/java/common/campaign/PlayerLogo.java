/*
 * Checks stored logo paths against one pattern and converts between the stored form and the
 * image-directory form. problem is the single check. fromImagePath strips the IMAGES prefix and
 * keeps the rest only if problem accepts it, while imagePath just adds the prefix back.
 */
package common.campaign;

import java.util.regex.Pattern;

/**
 * The rules for MekWars player logo paths.
 * <p>
 * A stored logo is a path relative to the client's image directory, inside the logos or portraits
 * tree. Written once here so the parsers and the writers share the same grammar.
 */
public final class PlayerLogo {

	/** Where the client gets its images. */
	public static final String IMAGES = "data/images/";

	/** The two trees a logo may live in. */
	public static final String LOGOS = "logos/";
	public static final String PORTRAITS = "portraits/";

	/** The default logo. */
	public static final String DEFAULT = LOGOS + "default.png";

	/**
	 * What one path component may contain: a letter or digit first, then letters, digits, spaces,
	 * dots, underscores, apostrophes and hyphens.
	 */
	private static final String COMPONENT = "[A-Za-z0-9][A-Za-z0-9 ._'-]*";

	/**
	 * A path under {@code logos/} or {@code portraits/}, with at least one directory below the tree,
	 * naming a png, jpg, jpeg or gif file.
	 */
	private static final Pattern PATH = Pattern.compile(
			"(logos|portraits)/(" + COMPONENT + "/)+" + COMPONENT + "\\.(?i:png|jpg|jpeg|gif)");

	private PlayerLogo() {
	}

	/**
	 * @return why {@code path} is not an acceptable logo, or null when it is. The reason names the
	 * rule that was broken, never the value.
	 */
	public static String problem(String path) {
		if ((path == null) || path.isEmpty()) {
			return "no logo given";
		}
		// Checked before the pattern, so an overlong path is never matched.
		if (path.length() > MAX_LENGTH) {
			return "the name is longer than " + MAX_LENGTH + " characters";
		}
		// Each component must start with a letter or digit, so none can be . or .., and at least
		// one directory must follow the tree, except in the default logo. The extension is matched in
		// any case: logos/Clans/Wolf.PNG matches, logos/wolf.png does not.
		if (!DEFAULT.equals(path) && !PATH.matcher(path).matches()) {
			return "not one of the client's logos or portraits";
		}
		return null;
	}

	/** The longest logo path accepted. */
	public static final int MAX_LENGTH = 120;

	/** @return {@code path} as the client's loader wants it. */
	public static String imagePath(String path) {
		return IMAGES + path;
	}

	/**
	 * @return the stored form of an image path such as {@code "data/images/logos/..."}, or "" when it
	 * does not name an acceptable logo or portrait.
	 */
	public static String fromImagePath(String imagePath) {
		if ((imagePath == null) || !imagePath.startsWith(IMAGES)) {
			return "";
		}
		// Example: data/images/logos/Clans/Wolf.png becomes logos/Clans/Wolf.png, and a path
		// outside IMAGES gives the empty string.
		String path = imagePath.substring(IMAGES.length());
		return problem(path) == null ? path : "";
	}
}

/*
 * Turns a free-form version string into major, minor, micro and nano integers plus a text
 * qualifier, returned as a Version. parseVersion trims and lowercases the input, counts the
 * dot-separated pieces and hands the text to a regex helper for that count. Each helper writes
 * into the instance fields. Any failure goes to onlyQualifier, which zeroes the numbers and keeps
 * the whole normalized text as the qualifier.
 */
package com.garnorio.core.version;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VersionParser {
    private static final Logger LOG = LoggerFactory.getLogger(VersionParser.class);

    /**
     * The greedy prefix runs to the last dot followed by digits or spaces, so group 1 is what
     * trails those digits: "1.2.3-snapshot" gives "-snapshot".
     */
    private static final Pattern QUALIFIER_WHEN_TOKENS_EXIST = Pattern.compile("(?s).*\\.[\\d|\\s]+(.*)$");
    /**
     * Lazily skips leading text, takes the first run of digits (spaces allowed between them) as
     * group 1 and the rest as group 3: "v12-beta" gives "12" and "-beta".
     */
    private static final Pattern NO_TOKENS_EXIST = Pattern.compile("(?s)^.*?((\\d\\s*)+)(.*?)$");

    /**
     * Used with find, so text before major and after minor is allowed: "v1.2-rc" yields 1 and 2,
     * but "1.x" has no digit after the dot and fails.
     */
    private static final Pattern TWO_TOKENS_PATTERN = Pattern
	    .compile("(?s)^.*?(?<major>[\\d|\\s]+)\\.(?<minor>[\\d|\\s]+).*?$");
    private static final Pattern THREE_TOKENS_PATTERN = Pattern
	    .compile("(?s)^.*?(?<major>[\\d|\\s]+)\\.(?<minor>[\\d|\\s]+)\\.(?<micro>[\\d|\\s]+).*?$");
    private static final Pattern FOUR_TOKENS_PATTERN = Pattern.compile(
	    "(?s)^.*?(?<major>[\\d|\\s]+)\\.(?<minor>[\\d|\\s]+)\\.(?<micro>[\\d|\\s]+)\\.(?<nano>[\\d|\\s]+).*?$");

    private int major;
    private int minor;
    private int micro;
    private int nano;
    private String qualifier = "";
    private String versionString;

    /**
     * A null input throws from the precondition. versionString keeps the raw text, while the
     * qualifier comes from the lowercased copy: "1.2.3-RC" gives 1, 2, 3 and "rc". The fields are
     * reset first, so nothing carries over from an earlier call.
     */
    public Version parseVersion(String version) {
	Preconditions.checkNotNull(version);

	versionString = version;
	major = minor = micro = nano = 0;
	qualifier = "";
	String localVersion = version.trim().toLowerCase();

	List<String> tokens = Splitter.on(".").splitToList(localVersion);

	// Five or more pieces, such as "1.2.3.4.5", are not parsed into numbers.
	if (tokens.size() > 4) {
	    LOG.debug("too many dots in input = {}, up to three allowed", localVersion);
	    onlyQualifier(localVersion);
	} else {
	    switch (tokens.size()) {
	    case 1:
		parseNoTokensPresent(localVersion);

		break;
	    case 2:
		if (parseTwoTokensPresent(localVersion)) {
		    computeQualifierWhenTokensExist(localVersion);
		} else {
		    onlyQualifier(localVersion);
		}
		break;
	    // A dot inside a qualifier raises the count: "1.2-rc.1" splits into three pieces, the
	    // three-number pattern finds no digits after "2." followed by a dot, and the whole string
	    // becomes the qualifier.
	    case 3:
		if (parseThreeTokensPresent(localVersion)) {
		    computeQualifierWhenTokensExist(localVersion);
		} else {
		    onlyQualifier(localVersion);
		}
		break;
	    case 4:
		if (parseFourTokensPresent(localVersion)) {
		    computeQualifierWhenTokensExist(localVersion);
		} else {
		    onlyQualifier(localVersion);
		}
		break;
	    default:
		break;
	    }
	}
	return new Version(major, minor, micro, nano, qualifier, versionString);
    }

    private void computeQualifierWhenTokensExist(String version) {
	Matcher whenTokenExist = QUALIFIER_WHEN_TOKENS_EXIST.matcher(version);

	if (whenTokenExist.find()) {
	    String dirtyQualifier = whenTokenExist.group(1);
	    // One leading hyphen is dropped, so "-rc" and "rc" give the same qualifier.
	    qualifier = dirtyQualifier.startsWith("-") ? dirtyQualifier.substring(1).trim() : dirtyQualifier.trim();
	}
    }

    private void parseNoTokensPresent(String version) {
	Matcher m = NO_TOKENS_EXIST.matcher(version);

	if (m.find()) {
	    // Only plain spaces are removed. A tab between digits stays and makes parseInt throw, and
	    // so does an overflowing run such as "99999999999". Both fall back to onlyQualifier.
	    String majorAsString = m.group(1).trim().replaceAll(" ", "");
	    try {
		major = Integer.parseInt(majorAsString);
		String dirtyQualifier = m.group(3).trim();
		qualifier = dirtyQualifier.startsWith("-") ? dirtyQualifier.substring(1).trim()
			: dirtyQualifier.trim();
	    } catch (NumberFormatException e) {
		onlyQualifier(version);
	    }
	} else {
	    onlyQualifier(version);
	}
    }

    /**
     * major.minor.maybemore
     *
     * @param input
     * @return true even if there is more after minor complete success, or false
     *         (with debug log statement if dots do not separate digits
     */
    private boolean parseTwoTokensPresent(String input) {
	Matcher m = TWO_TOKENS_PATTERN.matcher(input);
	if (m.find()) {
	    String majorAsString = m.group("major").replaceAll(" ", "").trim();
	    String minorAsString = m.group("minor").replaceAll(" ", "").trim();

	    try {
		major = Integer.parseInt(majorAsString);
		minor = Integer.parseInt(minorAsString);
		return true;
	    } catch (NumberFormatException e) {
		return false;
	    }

	} else {
	    LOG.debug("Dots must separate digits, input = {} does not respect that", input);
	    return false;
	}
    }

    private boolean parseThreeTokensPresent(String input) {

	Matcher m = THREE_TOKENS_PATTERN.matcher(input);
	if (m.find()) {
	    String majorAsString = m.group("major").replaceAll(" ", "").trim();
	    String minorAsString = m.group("minor").replaceAll(" ", "").trim();
	    String microAsString = m.group("micro").replaceAll(" ", "").trim();
	    try {
		major = Integer.parseInt(majorAsString);
		minor = Integer.parseInt(minorAsString);
		micro = Integer.parseInt(microAsString);
		return true;
	    } catch (NumberFormatException e) {
		return false;
	    }

	} else {
	    LOG.debug("Dots must separate digits, input = {} does not respect that", input);
	    return false;
	}
    }

    private boolean parseFourTokensPresent(String input) {

	Matcher m = FOUR_TOKENS_PATTERN.matcher(input);
	if (m.find()) {
	    String majorAsString = m.group("major").replaceAll(" ", "").trim();
	    String minorAsString = m.group("minor").replaceAll(" ", "").trim();
	    String microAsString = m.group("micro").replaceAll(" ", "").trim();
	    String nanoAsString = m.group("nano").replaceAll(" ", "").trim();

	    try {
		major = Integer.parseInt(majorAsString);
		minor = Integer.parseInt(minorAsString);
		micro = Integer.parseInt(microAsString);
		nano = Integer.parseInt(nanoAsString);
		return true;
	    } catch (NumberFormatException e) {
		return false;
	    }

	} else {
	    LOG.debug("Dots must separate digits, input = {} does not respect that", input);
	    return false;
	}
    }

    private void onlyQualifier(String version) {
	// Zeroing here clears a number a helper had already set before a later parseInt failed.
	major = 0;
	minor = 0;
	micro = 0;
	nano = 0;
	qualifier = version;
	LOG.debug("Could not parse a correct version from input -->{}<--", version);
    }

    /**
     * Getters report the last parseVersion call on this instance. Before any call they give zeros,
     * an empty qualifier and a null versionString.
     */
    public int getMajor() {
	return major;
    }

    public int getMinor() {
	return minor;
    }

    public int getMicro() {
	return micro;
    }

    public int getNano() {
	return nano;
    }

    public String getQualifier() {
	return qualifier;
    }

    public String getVersionString() {
	return versionString;
    }
}

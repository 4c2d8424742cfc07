/*
 * Declares the two-character entity type codes as string constants, grouped only by blank lines,
 * with no methods or lookup over them.
 */
package com.garnorio.core.entitykey.entitytype;

/**
 * EntityType constants used when creating an {@code EntityKey}.
 *
 */
public final class EntityTypes {

	// Each entity type constant is unique, 2 characters long, composed of
	// A-Z or 0-9, with a non-zero first character.
	public static final String AUDIT_EVENT  = "AE";
	/**
	 * Constant names vary, with some ending in _TYPE and some not; only the string value matters.
	 * Codes are case- and order-sensitive, so "SE" and "ES" are different codes.
	 */
	public static final String ATTACHMENT_TYPE = "AT";
	public static final String ATTRIBUTE_DEFINITION_TYPE = "AD";
	public static final String ATTRIBUTE_GROUP_TYPE = "AG";
	public static final String BOM_ENTRY_TYPE = "BE";
	public static final String CODE_LOCATION_TYPE = "CL";
	public static final String CODE_SET_TYPE = "CS";
	public static final String COMPOSITE_ADJUSTMENT_TYPE = "CO";
	public static final String ENTITY_ADJUSTMENT_TYPE = "EA";
	public static final String PROJECT_TYPE = "PJ";
	public static final String PROJECT_GROUP_TYPE = "PG";
	public static final String POLICY_RULE_TYPE = "PR";
	public static final String RELEASE_TYPE = "RL";
	public static final String REVIEW_TYPE = "RV";

	/**
	 * Before adding a code, check the whole class for the same two characters, since the compiler
	 * does not reject two constants with equal values.
	 */
	public static final String ROLE_TYPE = "RO";
	public static final String ROLE_ASSIGNMENT_TYPE = "RA";

	public static final String REPOSITORY_TYPE = "RP";
	public static final String SCAN_TYPE = "SN";
	public static final String SCANGROUP_TYPE = "SG";
	public static final String TAG_TAGGING_TYPE = "TT";
	public static final String USER_DATASTORE_TYPE = "UD";
	public static final String USER_TYPE = "UR";
	public static final String USER_GROUP_TYPE = "UG";
	public static final String OAUTH_CLIENT_TYPE = "OC";
	public static final String EXTERNAL_EXTENSION = "EE";
	public static final String URL_LINK_TYPE = "UL";
	public static final String COMMIT_ANALYSIS_TYPE = "CA";

	/**
	 * Code values do not follow the name's initials, e.g. SCAN_MATCH_NODE_TYPE uses "ST" and
	 * SCM_TAG_TYPE uses "TG", so derive nothing from a name.
	 */
	public static final String LANGUAGE_TYPE = "LN";
	public static final String PERSON_TYPE = "PE";
	public static final String REPOSITORY_CLONE_TYPE = "RC";
	public static final String CODE_LOCATION_SOURCE_TYPE = "LS";
	public static final String REPORT_TYPE = "RE";
	public static final String SCM_TAG_TYPE = "TG";
	public static final String SCAN_MATCH_GROUP_TYPE = "SM";
	public static final String SCAN_MATCH_NODE_TYPE = "ST";
	public static final String SCAN_VERSION_SIG_EVIDENCE = "SE";
	public static final String LICENSE_TYPE = "LI";

	public static final String CODE_LOCATION_INDEX_STATE_TYPE = "IS";
	public static final String EVENT_TYPE = "ET";
	public static final String EVENT_SUBSCRIBER_TYPE = "ES";
	public static final String EVENT_SUBSCRIPTION_TYPE = "SS";
	public static final String LINKED_DATA_TYPE = "LD";

	/**
	 * These are compile-time constants, so javac copies their values into the classes that use
	 * them; changing a code requires recompiling every user.
	 */
	private EntityTypes() {
		// static utility class
	}
}

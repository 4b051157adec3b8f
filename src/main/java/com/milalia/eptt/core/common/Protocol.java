/*
 * Holds only compile-time constants for a binary protocol. They cover two separate message
 * numberings (the PROTOCOL_MSG_ set and the DATA_PROTOCOL_MSG_ set), information-element codes,
 * status and enum-like codes, length limits, cryptographic key, nonce and signature sizes, and
 * provisioning URLs. There is no state and no method, so each value matters only by agreement with
 * the peer that reads or writes the same number. Several sizes are defined from others here, so
 * changing a base value such as HASH_SIZE_BYTES moves every constant built from it. Because these
 * are static final primitives and strings set from constants, Java inlines them into the classes
 * that use them, so a change here needs those classes recompiled.
 */
package com.milalia.eptt.core.common;

public final class Protocol {

    /**
     * The what we report as our current protocol version. This is an monotonic Integer. It is no
     * longer related to our app version.
     */
    public static final int EPTT_PROTOCOL_VERSION = 12;  // Bare Call v12
    /**
     * This and CALLID_INVALID are both 0xffff, which is 65535, the largest value an unsigned
     * 16-bit field holds; the two share that value, so a reader cannot tell them apart by value
     * alone.
     */
    public static final int UID_SESSION_RESET_VALUE = 0xffff;
    public static final int CALLID_INVALID = 0xffff;
    /**
     * HMAC_SIGNATURE_SIZE_BYTES and CHALLENGE_LEN are both 24 while RESPONSE_LEN is 20, so a
     * response buffer sized from the challenge length would be four bytes too long.
     */
    public static final int HMAC_SIGNATURE_SIZE_BYTES = 24;
    public static final int CHALLENGE_LEN = 24;
    public static final int RESPONSE_LEN = 20;

    public static final int MAX_ACTIVE_CALLS = 8;
    public static final int CONTACTS_MAX = 895;
    /**
     * 511 is 2 to the 9th minus 1, and GROUP_MEMBERS_MAX and CALL_MAX below are 255, the largest
     * unsigned byte value.
     */
    public static final int GROUPS_MAX = 511;
    public static final int GROUP_MEMBERS_MAX = 255;
    public static final int CALL_MAX = 255;
    public static final int ADHOC_CALL_MAX = 128;
    public static final int CONFIG_UPDATE_URL_LEN_MAX = 254;
    /**
     * The suffix and SLA_BRANDED_DOMAIN are joined at compile time into both activate URLs below,
     * so editing either one changes both.
     */
    public static final String PROVISION_URL_SUFFIX = "/provision/handset.php";
    public static final String SLA_BRANDED_DOMAIN = "provider.example";
    public static final String PROVISION_ACTIVATE_URL = "https://provision." + SLA_BRANDED_DOMAIN + PROVISION_URL_SUFFIX;
    @Deprecated public static final String PROVISIONTEST_ACTIVATE_URL = "https://provision-b." + SLA_BRANDED_DOMAIN + PROVISION_URL_SUFFIX;
    /**
     * The deprecated test URL above begins with exactly this string, so a prefix check against it
     * recognises that URL and not the production one.
     */
    public static final String TEST_PROVISION_URL_PREFIX = "https://provision-b.";
    public static final String LOCAL_PROVISION_URL_PREFIX = "https://localprovision.";

    // V9 Protocol Service States
    public static final int SERVICE_TYPE_LOCATION = 0;
    public static final int SERVICE_TYPE_DUTY_MODE = 1;
    public static final int SERVICE_TYPE_DND = 2;
    public static final int SERVICE_TYPE_SILENT = 3;

    /**
     * Every service state is a two-value flag, 0 for off and 1 for on, shared by the service types
     * 0 to 3 above, so a state value means nothing without the type it is paired with.
     */
    public final static int DND_SERVICE_STATE_OFF = 0;
    public final static int DND_SERVICE_STATE_ON = 1;
    public final static int LOCATION_SERVICE_STATE_OFF = 0;
    public final static int LOCATION_SERVICE_STATE_ON = 1;
    public final static int SILENT_SERVICE_STATE_OFF = 0;
    public final static int SILENT_SERVICE_STATE_ON = 1;
    public final static int DUTY_MODE_SERVICE_STATE_OFF = 0;
    public final static int DUTY_MODE_SERVICE_STATE_ON = 1;

    /**
     * Register status codes run contiguously from 0 for success up to 10, so any value above
     * REGISTER_STATUS_STANDBY is not one of these codes.
     */
    public static final int REGISTER_STATUS_GOOD = 0;
    public static final int REGISTER_STATUS_AUTH_FAIL = 1;
    public static final int REGISTER_STATUS_BUSY = 2;
    public static final int REGISTER_STATUS_CONFIG_UPDATE = 3;
    public static final int REGISTER_STATUS_INVALID_SOFTWARE = 4;
    public static final int REGISTER_STATUS_UNTRUSTED = 5;
    public static final int REGISTER_STATUS_KEY_AGREE_FAILED = 6;
    public static final int REGISTER_STATUS_VP_REQUIRED = 7;
    public static final int REGISTER_STATUS_SUB_TIMEOUT = 8;
    public static final int REGISTER_STATUS_PROTOCOL_VERSIONS_NOT_RECEIVED = 9;
    public static final int REGISTER_STATUS_STANDBY = 10;

    /**
     * Group types run 0 to 6, with 0 being the unknown type.
     */
    public static final int GROUP_TYPE_V2_UNKNOWN    = 0;
    public static final int GROUP_TYPE_V2_PERSONAL   = 1;
    public static final int GROUP_TYPE_V2_MEMBER     = 2;
    public static final int GROUP_TYPE_V2_ENTERPRISE = 3;
    public static final int GROUP_TYPE_V2_DISPATCH   = 4;
    public static final int GROUP_TYPE_V2_BROADCAST  = 5;
    public static final int GROUP_TYPE_V2_LOOPBACK   = 6;

    public static final int REDUNDANCY_TYPE_WARM_STANDBY = 0;
    public static final int REDUNDANCY_TYPE_FULL = 1;

    public static final int IP_ADDRESS_TYPE_V4 = 0;
    public static final int IP_ADDRESS_TYPE_V6 = 1;

    // ecdh crypto section
    public static final int ECDH_KEY_SIZE_BITS = 384;
    /**
     * A 384-bit key gives a 48-byte private scalar, 384 divided by 8, and a 97-byte public key,
     * which matches an uncompressed curve point: one format byte followed by two 48-byte
     * coordinates. The ECDSA sizes below use the same figures.
     */
    public static final int ECDH_PUBLIC_KEY_SIZE_BYTES = 97;
    public static final int ECDH_PRIVATE_KEY_SIZE_BYTES = 48;
    // ECDSA crypto section
    public static final int ECDSA_KEY_SIZE_BITS = 384;
    public static final int ECDSA_PUBLIC_KEY_SIZE_BYTES = 97;
    public static final int ECDSA_PRIVATE_KEY_SIZE_BYTES = 48;
    /**
     * 384 divided by 8 gives 48 bytes; the ECDSA challenge and signature sizes are defined from
     * HASH_SIZE_BYTES, so all three stay equal.
     */
    public static final int HASH_SIZE_BITS = 384;
    public static final int HASH_SIZE_BYTES = 48;
    public static final int ECDSA_CHALLENGE_SIZE_BYTES = HASH_SIZE_BYTES;
    public static final int ECDSA_SIGNATURE_SIZE_BYTES = HASH_SIZE_BYTES;
    public static final int ECDSA_SIGNATURE_NONCE_SIZE_BYTES = 16;
    // cipher crypto section
    public static final int CIPHER_BLOCK_SIZE_BYTES = 16;
    // http crypto section
    public static final int HTTP_KEY_SIZE_BITS = 384;
    /**
     * The HTTP key is 384 bits, 48 bytes, and the HTTP signature size is defined from it, while
     * the nonce is only 4 bytes.
     */
    public static final int HTTP_KEY_SIZE_BYTES = 48;
    public static final int HTTP_NONCE_SIZE_BYTES = 4;
    public static final int HTTP_SIGNATURE_SIZE_BYTES = HTTP_KEY_SIZE_BYTES;
    // MAC crypto section
    public static final int MAC_KEY_SIZE_BITS = 384;
    public static final int MAC_KEY_SIZE_BYTES = 48;
    // call crypto section
    public static final int CALL_KEY_SIZE_BITS = 256;
    /**
     * Call keys are 256 bits, 32 bytes, with a 9-byte nonce; idle keys below are also 32 bytes but
     * use a 12-byte nonce, so the two nonce sizes are not interchangeable.
     */
    public static final int CALL_KEY_SIZE_BYTES = 32;
    public static final int CALL_NONCE_SIZE_BYTES = 9;
    // script of death
    public static final int SOD_KEY_SIZE_BITS = 384;
    public static final int SOD_KEY_SIZE_BYTES = 48;
    // idle crypto section
    public static final int IDLE_KEY_SIZE_BITS = 256;
    public static final int IDLE_KEY_SIZE_BYTES = 32;
    public static final int IDLE_NONCE_SIZE_BYTES = 12;
    // voice privacy crypto section
    public static final int VP_KEY_SIZE_BITS = 256;
    public static final int VP_KEY_SIZE_BYTES = 32;
    /**
     * Equals SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V2 further down, although a V3 value is also
     * defined there.
     */
    public static final int VOICE_PRIVACY_VERSION = 2;

    public static final int GROUPNAME_LEN_MAX = 24;
    /**
     * 72 is GROUPNAME_LEN_MAX times CODE_POINTS_PER_CHAR, 24 times 3, so a name at the character
     * limit still fits the byte limit when every character takes the maximum of three.
     */
    public static final int GROUPNAME_BYTES_LEN_MAX = 72;
    // this is the max number of code points that a single char of a string will be expanded to
    public static final int CODE_POINTS_PER_CHAR = 3;
    public static final int PASSWORD_LEN_MAX = 16;

    public static final int DATA_PROTOCOL_VERSION = 0x80; // AKA 128
    /**
     * Data-protocol codes are not declared in numeric order, and each request has its own
     * acknowledgement code with no fixed offset. For example, NOTIFY 1 is answered by 5 and
     * FLOOR_DENY 2 by 19, so an ack code cannot be computed from its request.
     */
    public static final int DATA_PROTOCOL_MSG_NOTIFY = 1;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_ACK = 5;
    public static final int DATA_PROTOCOL_MSG_TRYING_ACK = 6;
    public static final int DATA_PROTOCOL_MSG_ACK = 7;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK = 8;
    public static final int DATA_PROTOCOL_MSG_OK = 26;
    public static final int DATA_PROTOCOL_MSG_HELLO = 3;
    public static final int DATA_PROTOCOL_MSG_HELLO_ACK = 10;
    public static final int DATA_PROTOCOL_MSG_HMAC_SIGNATURE = 11;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REQUEST = 13;

    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE = 37;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK = 38;

    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_TX_REPORT = 39;
    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_RX_REPORT = 40;

    public static final int DATA_PROTOCOL_MSG_PAYLOAD_TYPE = 41;

    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY = 2;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY_ACK = 19;

    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN = 4;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK = 15;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE = 20;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK = 21;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE = 17;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK = 18;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING = 12;
    public static final int DATA_PROTOCOL_MSG_FLOOR_RELEASE = 16;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT = 14;
    public static final int DATA_PROTOCOL_MSG_BYE = 24;
    public static final int DATA_PROTOCOL_MSG_BYE_ACK = 25;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME = 9;
    public static final int DATA_PROTOCOL_MSG_CANCEL = 22;
    public static final int DATA_PROTOCOL_MSG_CANCEL_ACK = 23;


    public static final int DATA_PROTOCOL_MSG_LOCATION = 27;
    public static final int DATA_PROTOCOL_MSG_LOCATION_V9 = 30; // Bare Call v9 Protocol
    public static final int DATA_PROTOCOL_MSG_RINGING = 28;
    public static final int DATA_PROTOCOL_MSG_RINGING_ACK = 29;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_V11 = 31;

    /**
     * 48 is above every data-protocol message code declared here, the highest being 41 for
     * PAYLOAD_TYPE.
     */
    public static final int DATA_PROTOCOL_MSG_MAX = 48;

    /**
     * These row operations 0, 1 and 2 form a numbering separate from the message codes that
     * follow. DROP and MOVE share the values 1 and 2 with REGISTER and REGISTER_ACK, so the field
     * a value was read from decides its meaning.
     */
    public static final int PROTOCOL_MSG_LIST_ROW = 0;
    public static final int PROTOCOL_MSG_LIST_ROW_DROP = 1;
    public static final int PROTOCOL_MSG_LIST_ROW_MOVE = 2;
    public static final int PROTOCOL_MSG_REGISTER = 1;
    public static final int PROTOCOL_MSG_REGISTER_ACK = 2;
    public static final int PROTOCOL_MSG_PRESENCE = 17;
    public static final int PROTOCOL_MSG_PRESENCE_ACK = 18;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ = 38;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK = 39;

    public static final int PROTOCOL_MSG_INVITE = 3;
    public static final int PROTOCOL_MSG_TRYING = 4;
    public static final int PROTOCOL_MSG_TRYING_ACK = 5;
    public static final int PROTOCOL_MSG_CANCEL = 10;
    public static final int PROTOCOL_MSG_CANCEL_ACK = 11;

    public static final int PROTOCOL_MSG_LIST_REQUEST = 19;
    public static final int PROTOCOL_MSG_LIST_ROW_ACK = 20;
    public static final int PROTOCOL_MSG_LIST_COMPLETE = 21;
    public static final int PROTOCOL_MSG_LIST_COMPLETE_ACK = 22;
    public static final int PROTOCOL_MSG_UPDATE_PRESENCE = 16;

    public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE = 35;
    public static final int PROTOCOL_MSG_NET_START_PING = 37;

    public static final int PROTOCOL_MSG_AUTH_CHALLENGE = 40;
    public static final int PROTOCOL_MSG_AUTH_RESPONSE = 41;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE = 42;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE_ACK = 43;
    public static final int PROTOCOL_MSG_PING = 44;
    public static final int PROTOCOL_MSG_PING_ACK = 45;
    public static final int PROTOCOL_MSG_DEBUG = 46;
    public static final int PROTOCOL_MSG_DEBUG_ACK = 47;
    public static final int PROTOCOL_MSG_IDLE_UPDATE = 49;
    public static final int PROTOCOL_MSG_IDLE_UPDATE_ACK = 50;
    public static final int PROTOCOL_MSG_INVITE_EX = 51;
    public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE_EX = 52;
    public static final int PROTOCOL_MSG_AUTHENTICATE = 53;
    public static final int PROTOCOL_MSG_KEY_AGREEMENT = 54;
    public static final int PROTOCOL_MSG_PAGING_HELLO = 55;

    public static final int PROTOCOL_MSG_REGISTER_V12 = 58; // v12

    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V9 = 56; // Bare Call v9 Protocol
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9 = 57; // Bare Call v9 Protocol

    /**
     * One more than the highest control message code, 58 for REGISTER_V12; the V9 presence codes
     * 56 and 57 are declared after it, out of order.
     */
    public static final int PROTOCOL_MSG_MAX = 59;

    /**
     * Information-element codes are their own numbering, and versioned variants get new codes
     * instead of reusing old ones. For example, the group call element is 5, its V2 form 26 and
     * its V11 form 54, so old and new forms are told apart by code alone.
     */
    public static final int PROTOCOL_IE_SOFTWARE_INFO = 1;
    public static final int PROTOCOL_IE_SESSION_RESET = 3;
    public static final int PROTOCOL_IE_DATA_PROTOCOL_PROFILES = 4;
    public static final int PROTOCOL_IE_GROUP_CALL = 5;
    public static final int PROTOCOL_IE_GROUP_CALL_V11 = 54; // BC11
    public static final int PROTOCOL_IE_ADHOC_CALL = 6;
    public static final int PROTOCOL_IE_FEATURE_VERSIONS = 7;
    public static final int PROTOCOL_IE_NEXT_IE_BIG = 8;
    public static final int PROTOCOL_IE_SOFTWARE_UPGRADE = 2;
    public static final int PROTOCOL_IE_TIME_TO_LIVE = 9;
    public static final int PROTOCOL_IE_LIST_ROW_BUNDLE = 10;
    public static final int PROTOCOL_IE_CONFIG_UPDATE = 11;
    public static final int PROTOCOL_IE_HMAC_SIGNATURE = 12;
    public static final int PROTOCOL_IE_DSA_SIGNATURE = 13;
    public static final int PROTOCOL_IE_CHALLENGE = 14;
    public static final int PROTOCOL_IE_CHALLENGE_RESPONSE = 15;
    public static final int PROTOCOL_IE_NONCE = 16;
    public static final int PROTOCOL_IE_EPHEMERAL_PUBLIC_KEY = 17;
    public static final int PROTOCOL_IE_VOICE_PRIVACY = 18;

    @Deprecated
    public static final int PROTOCOL_IE_SOURCE_ADDRESS = 19;

    public static final int PROTOCOL_IE_FEATURE_SUPPORTED = 21;
    public static final int PROTOCOL_IE_MESSAGE_NOTIFY = 22;
    public static final int PROTOCOL_IE_SUBSCRIPTION_TIMEOUT = 23;
    public static final int PROTOCOL_IE_CONTACT_REQUEST = 24;
    public static final int PROTOCOL_IE_GROUP_CALL_V2 = 26;
    public static final int PROTOCOL_IE_LOCATION = 25;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS = 27;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS_V11 = 53;
    public static final int PROTOCOL_IE_PRESENCE_GROUPS = 28;
    public static final int PROTOCOL_IE_PRESENCE_GROUPS_V9 = 35; // Bare Call v9 protocol

    public static final int PROTOCOL_IE_SOFTWARE_VERSION = 29;
    public static final int PROTOCOL_IE_NETWORK_TYPE = 30;
    public static final int PROTOCOL_IE_LOCATION_TRACKING_CONFIG = 31;

    public static final int PROTOCOL_IE_TIMESTAMP = 32;
    public static final int PROTOCOL_IE_CALL_TIMERS = 33;
    public static final int PROTOCOL_IE_DATA_DESCRIPTION = 34;

    public static final int PROTOCOL_IE_LIST_ROW_DROP_V9 = 40; // Bare Call v9 protocol
    public static final int PROTOCOL_IE_LIST_ROW_V9 = 39; // Bare Call v9 protocol
    public static final int PROTOCOL_IE_SERVICE_STATE = 41; // Bare Call v9 protocol
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE = 47;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE_V11 = 49; // BC 1.1
    public static final int PROTOCOL_IE_FULLY_QUALIFIED_NAME_CALL = 42; // Bare Call v9 protocol
    public static final int PROTOCOL_IE_CALL_SECURE_STATUS = 43; // Bare Call v9 protocol
    public static final int PROTOCOL_IE_CALL_TYPE = 38; // Bare Call v9 protocol

    public static final int PROTOCOL_IE_LOCATION_V9 = 44;
    public static final int PROTOCOL_IE_LOCATION_V11 = 50; // BC 1.1
    public static final int PROTOCOL_IE_SENT_MESSAGE_STATE_NOTIFY = 46;
    public static final int PROTOCOL_IE_MULTI_CALL_SUPPORT = 48;

    public static final int PROTOCOL_IE_LIST_VERSION = 52; // BC 1.1
    public static final int PROTOCOL_IE_PROTOCOL_VERSIONS = 51; // BC 1.1

    public static final int PROTOCOL_IE_REDUNDANCY_STATUS = 55; // BC 1.1

    public static final int PROTOCOL_IE_SERVER_CONNECTION_STATUS = 56; // BC 1.1

    public static final int PROTOCOL_IE_UID = 57; // BC 1.1

    public static final int PROTOCOL_IE_WAKE_UP = 58; // BC 1.1

    public static final int PROTOCOL_IE_APNS_TOKEN = 59; // BC 1.1

    @Deprecated
    public static final int PROTOCOL_IE_GW_INVITE_ADDRESS = 20; // Bare Call v9 protocol

    public static final int PROTOCOL_IE_VERSION_INFO = 60;
    public static final int PROTOCOL_IE_EMERGENCY_CALL = 61;
    public static final int PROTOCOL_IE_RE_INVITE = 62;
    public static final int PROTOCOL_IE_REQUEST_TO_TALK = 63;
    public static final int PROTOCOL_IE_CONTACT_BLOCK = 64;
    /**
     * Each V12 block or originator element has its own code, 72, 73 and 74, alongside the older
     * 64, 65 and 66.
     */
    public static final int PROTOCOL_IE_CONTACT_BLOCK_V12 = 72;
    public static final int PROTOCOL_IE_GROUP_BLOCK = 65;
    public static final int PROTOCOL_IE_GROUP_BLOCK_V12 = 73;

    public static final int PROTOCOL_IE_EMERGENCY_USER = 67;
    public static final int PROTOCOL_IE_NETWORK_FAILURE_REPORT = 68;
    public static final int PROTOCOL_IE_CALL_DROP_REPORT = 69;
    public static final int PROTOCOL_IE_ADHOC_LIST_ROW_V12 = 70;
    public static final int PROTOCOL_IE_USER_ID_CALL = 71;
    public static final int PROTOCOL_IE_ORIGINATOR = 66;
    public static final int PROTOCOL_IE_ORIGINATOR_V12 = 74;

    public static final int USERNAME_LEN_MAX = 24;
    /**
     * As with group names, 72 is 24 times CODE_POINTS_PER_CHAR.
     */
    public static final int USERNAME_BYTES_LEN_MAX = 72;

    /**
     * List syncer versions 2 to 5 are defined; there is no V1 constant here.
     */
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V4 = 4;
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V5 = 5;

    /**
     * Set to 2, the same as SUB_PROTOCOL_VERSION_LIST_SYNCER_V2, not the highest defined version
     * V5.
     */
    public static final int LIST_SYNCER_VERSION = 2;
    public static final int CALL_TYPE_ALERT = 1;
    public static final int CALL_TYPE_BARGE = 0;
    /**
     * 1023 is 2 to the 10th minus 1, the largest value ten bits hold, far above ADHOC_CALL_MAX of
     * 128.
     */
    public static final int ADHOC_CALL_SELF_INDEX = 1023;

    public static final int SUB_PROTOCOL_LIST_SYNCER = 0;
    /**
     * Sub-protocol ids run from 0 for the list syncer to 5 for the config updater, so 6 is one
     * past the last id. The per-sub-protocol version constants are a different kind of number and
     * are not ids.
     */
    public static final int SUB_PROTOCOL_MAX = 6;


    public static final int LIST_TYPE_CONTACT = 0;
    public static final int LIST_TYPE_GROUP = 1;
    public static final int LIST_TYPE_ADHOC_GROUP = 2;
    public static final int LIST_TYPE_GROUP_LIST_BASE = 3;

    public static final int ENTERPRISE_GROUPNAME_LEN_MAX = 33;
    /**
     * 33 times 3 gives 99 bytes, the same three-per-character ratio used by the other byte limits.
     */
    public static final int ENTERPRISE_GROUPNAME_BYTES_LEN_MAX = ENTERPRISE_GROUPNAME_LEN_MAX * 3;


    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V1 = 1;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V2 = 2;
    /**
     * The list manager id is 2 while its versions are 1 and 2; ids and versions are separate
     * values that can coincide.
     */
    public static final int SUB_PROTOCOL_LIST_MANAGER = 2;

    public static final int SUB_PROTOCOL_VOICE_PRIVACY = 1;
    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V1 = 1;
    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V3 = 3;

    public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V1 = 1;
    public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_LOCATION_MANAGER = 3;

    public static final int SUB_PROTOCOL_MESSAGE_MANAGER = 4;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V1 = 1;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2 = 2;

    public static final int SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1 = 1;
    public static final int SUB_PROTOCOL_CONFIG_UPDATER = 5;

    /**
     * The two data-description lengths differ by 41 bytes, 62 minus 21.
     */
    public static final int DATA_DESC_IE_NOVP_LENGTH = 21;
    public static final int DATA_DESC_IE_VP_LENGTH = 62;
    public static final int VOCODER_FORMAT_EVRC = 1;
    public static final int VOCODER_FORMAT_AMR = 2;
    public static final int VOCODER_FORMAT_OPUS_WB_10 = 3;
    public static final int VOCODER_FORMAT_OPUS_WB_5 = 4;
    public static final int VOCODER_FORMAT_EVRC_VR = 5;
    public static final int VOCODER_FORMAT_OPUS_WB_2 = 6;
    public static final int VOCODER_FORMAT_SPEEX_W_10 = 7;
    public static final int VOCODER_FORMAT_SPEEX_WB_5 = 8;
    public static final int VOCODER_FORMAT_SPEEX_WB_2 = 9;
    public static final int VOCODER_FORMAT_PCMU = 10;
    public static final int VOCODER_FORMAT_OPUS_NB = 11;
    /**
     * 0x1F is 31, the low five bits; every vocoder format above, 1 to 11, fits inside it, and
     * masking a larger field with it keeps only those bits.
     */
    public static final int VOCODER_FORMAT_MASK = 0x1F;

    /**
     * Each secure media type is its plain type plus 2: audio 0 becomes 2 and video 1 becomes 3.
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_SECURE_AUDIO = 2;
    public static final int MEDIA_TYPE_SECURE_VIDEO = 3;

    /**
     * The V11 name limits are 16 characters, shorter than the 24 of USERNAME_LEN_MAX and
     * GROUPNAME_LEN_MAX.
     */
    public static final int USERNAME_LEN_MAX_V11 = 16;
    public static final int GROUPNAME_LEN_MAX_V11 = 16;

    /**
     * Feature ids 0 to 2 are a numbering separate from the service types, though both start at 0.
     */
    public static final int FEATURE_MESSAGING = 0;
    public static final int FEATURE_LOCATION = 1;
    public static final int FEATURE_EXTERNAL_PTT = 2;
}

package ca.bellevia.security.servlets.services;

public interface AccessControl {
	public static final String LDAP_ROOT = "o=PWC";
		//
		//  Data Access Control service
		//
		//		setMediator(...)                     - Method used by mediator to set its reference to intended calling object
		//      getMediator()                        - Returns the mediator reference
		//      -----------------------------------------------
		//		Services and parameters
		//      -----------------------------------------------
		//          SERVICE_AUTHENTICATE                  - Authenticate Userid
		//              SERVICE_PARM_USERID               - Userid
		//              AUTHENTICATE_RC
		//              AUTHENTICATE_ACCESS_CODE (str)
		//              AUTHENTICATE_MESSAGES (list)
		//                  KEY_USER_FOUND
		//                  KEY_CGD
		//                  KEY_EXPORT_CONTROL
		//                  KEY_ITAR
		//                  KEY_COUNTRY
		//                  KEY_DDTC
		//                  DN
		//      SERVICE_UPROFILE
		//          recognize a userid
		//              SERVICE_PARM_USERID    (Required)   User id to validate
		//      SERVICE_CPROFILE
		//           1. recognize a Company Code ( SERVICE_PARM_COMPANY_CODE parameter specified on the call)
		//           2. recognize a List of Company Codes ( Tilde-delimited string of company codes).
		//                  SERVICE_PARM_COMPANY_CODE
		//                  Optional SERVICE_PARM_ITEM
		//      SERVICE_DPROFILE
		//          Conditionally allow download and receive user validation data (optional parm SERVICE_PARM_ATTR_LIST on request)
		//              SERVICE_PARM_USERID
		//              SERVICE_PARM_ITEM
		//       SERVICE_VALIDATE
		//           KEYS
		//               userid ( SERVICE_PARM_USERID )
		//      SERVICE_KEYS
		//          1. Build Keys
		//              ( SERVICE_PARM_ITEM )
		//      SERVICE_GET_ATTRS
		//          1. get attribute list for a specified item ( SERVICE_PARM_ITEM )
		//      SERVICE_GET_ITAR_NAMES
		//          1. get list of ITAR names from list of items ( SERVICE_PARM_ITEM )
		//      SERVICE_GET_COMPANY_ATTRS
		//          1. get list of attributes associated with a company ( SERVICE_PARM_COMPANY_CODE )
		//      SERVICE_GET_CN
		//          1. get CN for userid
		//                  Input: Userid
		//                  Return: userid(CN)
		//                          or null
		//      SERVICE_GET_RFC_ID
		//          1. get RFC ID
		//                  Input: Job id
		//                  Return: Rfc ID
		//                          or null
		//      SERVICE_VERSION
		//          1. getBuildVersion
		//                  Return: Current build version
	public static final String SERVICE_AUTHENTICATE                     = "authenticate";
	/**
	 * Service names are matched as exact strings, so changing a value changes what callers must
	 * send.
	 */
	public static final String SERVICE_UPROFILE                         = "uprofile";
	public static final String SERVICE_CPROFILE                         = "cprofile";
	public static final String SERVICE_DPROFILE                         = "dprofile";
	public static final String SERVICE_DPROFILE_OBSOLETE                = "dprofile_obsolete";
	public static final String SERVICE_DPROFILE_ALL                     = "dprofile_all";
	public static final String SERVICE_VALIDATE                         = "validate";
	public static final String SERVICE_VALIDATE_COMPANY                 = "validateCompany";
	public static final String SERVICE_LIST_ITAR_BATCH                  = "listItar";
	public static final String SERVICE_KEYS                             = "keys";
	public static final String SERVICE_GET_ATTRS                        = "getAttrs";
	public static final String SERVICE_GET_COMPANY_ATTRS                = "getCompanyAttrs";
	public static final String SERVICE_GET_ITAR_NAMES                   = "getItarNames";
	public static final String SERVICE_GET_CN                           = "getCn";
	public static final String SERVICE_GET_PWC_BADGE                    = "getPwcBadge";
	public static final String SERVICE_GET_RFC_ID                       = "getRfcIdForJob";
	public static final String SERVICE_PARM_USERID                      = "userid";
	public static final String SERVICE_PARM_COMPANY_CODE                = "companyCode";
	public static final String SERVICE_PARM_ITEM                        = "item";
	public static final String SERVICE_PARM_ATTR_LIST                   = "attrList";
	public static final String SERVICE_VERSION                          = "version";
	//
	//      ------------------------------------------
	//      Return codes
	//      ------------------------------------------
	//      The return code (RC) returned by the AccessControl will be one of the following:
	//
	//      AUTHENTICATE_PASS(0) or AUTHENTICATE_CONDITIONAL_PASS(1) or AUTHENTICATE_FAIL(-1)
	//
	//      VALIDATE_PASS(0) or VALIDATE_FAIL(-1) or VALIDATE_NOT_RECOGNIZED(-2)
	//
	// AUTHENTICATE SERVICE RC values
	public static final String AUTHENTICATE_PASS                        = "0";
	public static final String AUTHENTICATE_CONDITIONAL_PASS            = "1";
	public static final String AUTHENTICATE_FAIL                        = "-1";
	public static final String AUTHENTICATE_PASS_MSG                    = "PASS";
	public static final String AUTHENTICATE_BAD_PASSWORD                = "FAIL - BAD PASSWORD";
	public static final String AUTHENTICATE_NOT_RECOGNIZED_MSG          = "FAIL - USERID NOT RECOGNIZED";
	public static final String AUTHENTICATE_REVOKED                     = "FAIL - USERID REVOKED ON LDAP";
	/**
	 * This text is a prefix that a remaining-tries count is appended to.
	 */
	public static final String AUTHENTICATE_PASSWORD_UPDATE             = "PASSWORD UPDATE REQUIRED - NUMBER OF TRYS REMAINING IS: ";
	// VALIDATE SERVICE RC values
	public static final String VALIDATE_PASS                            = "0";
	public static final String VALIDATE_FAIL                            = "-1";
	public static final String VALIDATE_NOT_RECOGNIZED                  = "-2";
	/**
	 * This is the literal text "null", used as a value rather than a Java null.
	 */
	public static final String NULL_VALUE                               = "null";
	public static final String RECORD_FOUND                             = "RECOGNIZED";
	public static final String RECORD_NOT_FOUND_VALUE                   = "N";
	//
	//      ===============================================================
	//      RETURN DATA KEYS (These keys will be in the list returned.)
	//      ===============================================================
	public static final String KEY_USER_FOUND                           = "LDAP";
	public static final String KEY_CGD                                  = "CGP";
	public static final String KEY_EXPORT_CONTROL                       = "EXPORT_CONTROL";
	public static final String KEY_ITAR                                 = "ITAR";
	public static final String KEY_COUNTRY                              = "COUNTRY";
	public static final String KEY_DDTC                                 = "DDTC";
	public static final String DN                                       = "dn";
	public static final String KEY_DATA_FOUND                           = "DATA_RECOGNIZED";
	public static final String KEY_SUPPLIER_IP                          = "SUPPLIER_IP";
	public static final String KEY_COLLABORATOR_IP                      = "COLLABORATOR_IP";
	public static final String KEY_PWA_IP                               = "PWA_IP";
	public static final String KEY_PWC_IP                               = "PWC_IP";
	public static final String KEY_CN                                   = "cn";
	public static final String KEY_SEO                                  = "SEO";
	//
	// ===============================================================
	// Data types and their aliases
	// ===============================================================
	public static final String DATA_TYPE_ERIS                           = "eris";
	/**
	 * The alias list holds "part" twice, so a count of this array does not equal the number of
	 * distinct aliases.
	 */
	public static final String[] DATA_TYPE_ERIS_ALIASES                     = { "eris", "dwg", "part", "cpw", "model", "catia", "part", "pps", "es" };
	public static final String DATA_TYPE_SETS                           = "sets";
	public static final String[] DATA_TYPE_SETS_ALIASES                     = { "sets", "ecr", "ec", "djr", "rfec" };
	public static final String DATA_TYPE_ENGM                           = "engm";
	public static final String[] DATA_TYPE_ENGM_ALIASES                     = { "engm", "engine_model", "engine", "family", "product" };
	public static final String DATA_TYPE_ENGINE_SERIAL                  = "sn";
	public static final String[] DATA_TYPE_ENGINE_SERIAL_ALIASES            = { "sn", "serial", "engine_serial", "dtis" };
	public static final String DATA_TYPE_RFC                            = "rfc";
	public static final String[] DATA_TYPE_RFC_ALIASES                      = { "rfc", "erfc" };
	public static final String KEY_FAILURE_MESSAGE                      = "AUTHENTICATOR_SERVICE_FAILURE";
	public static final String KEY_AUTHENTICATE                         = "AUTHENTICATE";
	/**
	 * Items are joined with "~", the same character as AccessControlResponse.RECORD_DELIM, so an
	 * item list placed in a message is split into records by the response parser.
	 */
	public static final String ITEM_SEPARATOR                           = "~";
	public static final String BATCH_KEY_PREFIX_DELIMITER               = "::";
	/**
	 * Set by the mediator so the service can call back through it.
	 */
	void setMediator( AccessControlMediator mediator);
	AccessControlMediator getMediator();
}

/*
 * Builds the table of connection-property descriptors as one flat array of strings. A new array is
 * created on every getNames call, and nothing is kept between calls. Each property fills a
 * fixed-width run of entries, so a consumer finds the k-th property at index 19*k and reads its
 * attributes by offset within that run. Before building the array, the method asks PlatformUtil
 * for the operating-system name and sets at most one of two local flags from it.
 */
package SeldaLor;

/**
 * Offsets within each 19-entry run that follow from the data below: 0 holds the name, and 15
 * repeats it. 1 holds a spaced display label. 2 holds a type word such as "String", "boolean" or
 * "int", while the default at 3 stays text. 4 holds a comma-separated value list, or "" when there
 * is none. 7 holds a category label, and 11 holds a number shared by that category, for example
 * "25" for every "Firewall" entry and "40" for every "Caching" entry. 10 orders entries within the
 * category. 12 holds conditions such as "AuthScheme=Kerberos".
 */
class SharePointProperties implements NamesProvider {
	/**
	 * The array literal is evaluated anew on each call, so a caller that edits the returned array
	 * does not change what later calls return. Its length must stay a multiple of 19. Dropping a
	 * single entry shifts every later run: for example, removing one "" from the AuthScheme run
	 * would move "AutoCache" from index 19 to 18, and every following name would then be read from
	 * the wrong slot. Entries with "true" at offset 8 come first, followed by those with "false"
	 * there, starting at "InitiateOAuth".
	 */
	@Override
	public String[] getNames() {
    	// The name is fetched on every call and not cached, so each call repeats the lookup.
    	String os = PlatformUtil.getOsName();
    	// The flags are boxed Booleans that both start false, so each one stays false unless its
    	// own branch below runs.
    	Boolean isUnix = false, isMac = false;
    	// Unix is tested first. A name for which PlatformUtil.contains reports a match on "Unix"
    	// sets only isUnix, even if it would also match "Mac".
    	if (PlatformUtil.contains("Unix", os)) {
    		// Because the Mac test sits in the else branch, setting this flag here rules out isMac
    		// for the same call.
    		isUnix = true;
    	} else if (PlatformUtil.contains("Mac", os)) {
    		// This branch is reached only when the Unix test failed. A name matching neither word
    		// leaves both flags false.
    		isMac = true;
    	}
		// Each property takes 19 consecutive entries: name, display name, data type, default value,
		// allowed values, description, then the remaining attributes of the property.
		return new String[]{
				"AuthScheme", "Auth Scheme", "String", "NTLM",
				"NTLM,OAuth,Basic,Digest,Forms,None,Negotiate,KERBEROSDELEGATION,AzureMSI,AzureAD,AzureServicePrincipal,OAuthJWT,ADFS,OneLogin,OKTA,PingFederate,SharePointOAuth",
				"The scheme used for authenticating to SharePoint.", "true", "Authentication", "true", "", "1", "1", "",
				"", "ASTERIABASIC", "AuthScheme", "RequiredBasic", "", ""

				, "AutoCache", "Auto Cache", "boolean", "false", "",
				"Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .",
				"false", "Caching", "true", "", "1", "40", "", "", "", "AutoCache", "", "", ""

				, "AzureEnvironment", "Azure Environment", "String", "GLOBAL", "GLOBAL,CHINA,USGOVT",
				"The Azure Environment to use when establishing a connection.", "false", "Azure Authentication", "true",
				"", "30", "4", "", "", "", "AzureEnvironment", "", "", ""

				, "AzureTenant", "Azure Tenant", "String", "", "",
				"The Microsoft Online tenant being used to access data. If not specified, your default tentant will be used.",
				"false", "Azure Authentication", "true", "", "20", "4",
				"AuthScheme=AzureAD,AzureServicePrincipal,AzurePassword", "", "", "AzureTenant", "RequiredBasic", "", ""

				, "BrowsableSchemas", "Browsable Schemas", "String", "", "",
				"This property restricts the schemas reported to a subset of the available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC.",
				"false", "Schema", "true", "", "2", "35", "", "", "", "BrowsableSchemas", "", "", ""

				, "CacheLocation", "Cache Location", "String", "", "", "Specifies the path to the cache when caching to a file.", "false",
				"Caching", "true", "", "10", "40", "", "", "FOLDERSELECTOR", "CacheLocation", "", "", ""

				, "CacheMetadata", "Cache Metadata", "boolean", "false", "",
				"This property determines whether or not to cache the table metadata to a file store.", "false",
				"Caching", "true", "", "20", "40", "", "", "", "CacheMetadata", "", "", ""

				, "CacheTolerance", "Cache Tolerance", "int", "600", "",
				"The tolerance for stale data in the cache specified in seconds when using AutoCache .", "false",
				"Caching", "true", "", "15", "40", "", "", "", "CacheTolerance", "", "", ""

				, "CalculatedDataType", "Calculated Data Type", "String", "Calculated",
				"Calculated,Boolean,Date,DateTime,Double,Integer,String",
				"The data type to be used for calculated fields.", "false", "", "true", "", "", "99", "", "", "",
				"CalculatedDataType", "", "", ""

				, "CallbackURL", "Callback URL", "String", "", "",
				"The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your Add-In settings.",
				"false", "OAuth", "true", "", "7", "10", "", "", "", "CallbackURL", "", "", ""

				, "ContinueOnError", "Continue On Error", "boolean", "True", "",
				"Indicates whether or not to continue updating items in a batch after an error.", "false", "", "true",
				"", "", "99", "", "", "", "ContinueOnError", "", "", ""

				, "CreateIDColumns", "Create ID Columns", "boolean", "True", "",
				"Indicates whether or not to create supplemental ID columns for SharePoint columns that use values from information stored in other Lists.",
				"false", "", "true", "", "", "99", "", "", "", "CreateIDColumns", "", "", ""

				, "FirewallPassword", "Firewall Password", "String", "", "", "A password used to authenticate to a proxy-based firewall.",
				"false", "Firewall", "true", "PASSWORD", "5", "25", "", "", "", "FirewallPassword", "", "", ""

				, "FirewallPort", "Firewall Port", "int", "0", "", "The TCP port for a proxy-based firewall.", "false",
				"Firewall", "true", "", "3", "25", "", "", "", "FirewallPort", "", "", ""

				, "FirewallServer", "Firewall Server", "String", "", "", "The name or IP address of a proxy-based firewall.", "false",
				"Firewall", "true", "", "2", "25", "", "", "", "FirewallServer", "", "", ""

				, "FirewallType", "Firewall Type", "String", "NONE", "NONE,TUNNEL,SOCKS4,SOCKS5",
				"The protocol used by a proxy-based firewall.", "false", "Firewall", "true", "", "1", "25", "", "", "",
				"FirewallType", "", "", ""

				, "FirewallUser", "Firewall User", "String", "", "",
				"The user name to use to authenticate with a proxy-based firewall.", "false", "Firewall", "true", "",
				"4", "25", "", "", "", "FirewallUser", "", "", ""

				, "FolderOption", "Folder Option", "String", "RecursiveAll", "FilesOnly,FilesAndFolders,RecursiveAll",
				"An option to determine how to display folders in results. Enter either FilesOnly, FilesAndFolders, Recursive, or RecursiveAll.",
				"false", "", "true", "", "", "99", "", "", "", "FolderOption", "", "", ""

				, "IncludeLookupColumns", "Include Lookup Columns", "boolean", "true", "",
				"This option controls whether the driver returns the lookup columns defined on a table.", "false", "",
				"true", "", "", "99", "", "", "", "IncludeLookupColumns", "", "", ""

				, "KerberosKDC", "Kerberos KDC", "String", "", "", "The Kerberos Key Distribution Center (KDC) service used to authenticate the user.",
				"false", "Kerberos", "true", "", "5", "15", "AuthScheme=Kerberos", "", "", "KerberosKDC",
				"RequiredBasic", "", ""

				, "KerberosKeytabFile", "Kerberos Keytab File", "String", "", "",
				"The Keytab file containing your pairs of Kerberos principals and encrypted keys.", "false", "Kerberos",
				"true", "", "20", "15", "AuthScheme=Kerberos", "", "", "KerberosKeytabFile", "UnrequiredBasic", "", ""

				, "KerberosRealm", "Kerberos Realm", "String", "", "",
				"The Kerberos Realm used to authenticate the user with.", "false", "Kerberos", "true", "", "10", "15",
				"AuthScheme=Kerberos", "", "", "KerberosRealm", "", "", ""

				, "KerberosServiceKDC", "Kerberos Service KDC", "String", "", "", "The Kerberos KDC of the service.", "false", "Kerberos",
				"true", "", "30", "15", "AuthScheme=Kerberos", "", "", "KerberosServiceKDC", "UnrequiredBasic", "", ""

				, "KerberosServiceRealm", "Kerberos Service Realm", "String", "", "",
				"The Kerberos realm of the service.", "false", "Kerberos", "true", "", "25", "15",
				"AuthScheme=Kerberos", "", "", "KerberosServiceRealm", "UnrequiredBasic", "", ""

				, "KerberosSPN", "Kerberos SPN", "String", "", "",
				"The service principal name (SPN) for the Kerberos Domain Controller.", "false", "Kerberos", "true", "",
				"15", "15", "AuthScheme=Kerberos", "", "", "KerberosSPN", "RequiredBasic", "", ""

				, "KerberosTicketCache", "Kerberos Ticket Cache", "String", "", "",
				"The full file path to an MIT Kerberos credential cache file.", "false", "Kerberos", "true", "", "35",
				"15", "AuthScheme=Kerberos", "", "", "KerberosTicketCache", "UnrequiredBasic", "", ""

				, "Location", "Location", "String", "", "",
				"A path to the directory that contains the schema files defining tables, views, and stored procedures.",
				"false", "Schema", "true", "", "1", "35", "", "", "DEFAULT FOLDERSELECTOR", "Location", "", "", ""

				, "Logfile", "Logfile", "String", "", "",
				"A filepath which designates the name and location of the log file.", "false", "Logging", "true", "",
				"1", "30", "", "", "FILESELECTOR", "Logfile", "", "", ""

				, "LogModules", "Log Modules", "String", "", "",
				"Core modules to be included in the log file.", "false", "Logging", "true", "", "6", "30", "", "", "",
				"LogModules", "", "", ""

				, "MaxLogFileCount", "Max Log File Count", "int", "-1", "",
				"A string specifying the maximum file count of log files.", "false", "Logging", "true", "", "11", "30",
				"", "", "", "MaxLogFileCount", "", "", ""

				, "MaxLogFileSize", "Max Log File Size", "String", "100MB", "",
				"A string specifying the maximum size in bytes for a log file (for example, 10 MB).", "false",
				"Logging", "true", "", "10", "30", "", "", "", "MaxLogFileSize", "", "", ""

				, "MaxRows", "Max Rows", "int", "-1", "",
				"Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.",
				"false", "", "true", "", "", "99", "", "", "", "MaxRows", "", "", ""

				, "OAuthGrantType", "OAuth Grant Type", "String", "CODE", "CODE,PASSWORD,REFRESH,SAML_1,CLIENT",
				"The grant type for the OAuth flow.", "false", "OAuth", "true", "", "20", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "", "OAuthGrantType", "", "", ""

				, "OAuthJWTCert", "OAuth JWT Cert", "String", "", "", "The JWT Certificate store.", "false", "JWT OAuth",
				"true", "SENSITIVE", "1", "11", "AuthScheme=OAuthJWT,AzureServicePrincipal", "", "MULTILINE",
				"OAuthJWTCert", "RequiredBasic", "", ""

				, "OAuthJWTCertPassword", "OAuth JWT Cert Password", "String",
				"", "", "The password for the OAuth JWT certificate.", "false", "JWT OAuth", "true", "PASSWORD", "3",
				"11", "AuthScheme=OAuthJWT,AzureServicePrincipal", "", "", "OAuthJWTCertPassword", "UnrequiredBasic",
				"", ""

				, "OAuthJWTCertSubject", "OAuth JWT Cert Subject", "String", "*", "",
				"The subject of the OAuth JWT certificate.", "false", "JWT OAuth", "true", "", "4", "11",
				"AuthScheme=OAuthJWT,AzureServicePrincipal", "", "", "OAuthJWTCertSubject", "UnrequiredBasic", "", ""

				, "OAuthJWTCertType", "OAuth JWT Cert Type", "String", "USER",
				"USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB",
				"The type of key store containing the JWT Certificate.", "false", "JWT OAuth", "true", "", "2", "11",
				"AuthScheme=OAuthJWT,AzureServicePrincipal", "", "", "OAuthJWTCertType", "RequiredBasic", "", ""

				, "OAuthJWTIssuer", "OAuth JWT Issuer", "String", "", "", "The issuer of the Java Web Token.", "false",
				"JWT OAuth", "true", "", "5", "11", "AuthScheme=OAuthJWT,AzureServicePrincipal", "", "",
				"OAuthJWTIssuer", "RequiredBasic", "", ""

				, "OAuthJWTSubject", "OAuth JWT Subject", "String", "", "",
				"The user subject for which the application is requesting delegated access.", "false", "JWT OAuth",
				"true", "", "6", "11", "AuthScheme=OAuthJWT,AzureServicePrincipal", "", "", "OAuthJWTSubject",
				"UnrequiredBasic", "", ""

				, "Offline", "Offline", "boolean", "false", "",
				"Use offline mode to get the data from the cache instead of the live source.", "false", "Caching",
				"true", "", "16", "40", "", "", "", "Offline", "", "", ""

				, "Other", "Other", "String", "", "",
				"These hidden properties are used only in specific use cases.", "false", "", "true", "", "", "99", "",
				"", "", "Other", "", "", ""

				, "Pagesize", "Pagesize", "int", "1000", "",
				"The maximum number of results to return per page from SharePoint.", "false", "", "true", "", "", "",
				"", "", "", "Pagesize", "", "", ""

				, "Password", "Password", "String", "", "",
				"The password used to authenticate the user.", "true", "Authentication", "true", "PASSWORD", "6", "1",
				"AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "ASTERIABASIC",
				"Password", "RequiredBasic", "", ""

				, "ProxyAuthScheme", "Proxy Auth Scheme", "String", "BASIC",
				"BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY",
				"The authentication type to use to authenticate to the ProxyServer proxy.", "false", "Proxy", "true",
				"", "4", "26", "", "", "", "ProxyAuthScheme", "", "", ""

				, "ProxyAutoDetect", "Proxy Auto Detect", "boolean", "True", "",
				"This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.",
				"false", "Proxy", "true", "", "1", "26", "", "", "", "ProxyAutoDetect", "", "", ""

				, "ProxyExceptions", "Proxy Exceptions", "String", "", "",
				"A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .",
				"false", "Proxy", "true", "", "10", "26", "", "", "", "ProxyExceptions", "", "", ""

				, "ProxyPassword", "Proxy Password", "String", "", "", "A password to be used to authenticate to the ProxyServer proxy.",
				"false", "Proxy", "true", "PASSWORD", "6", "26", "", "", "", "ProxyPassword", "", "", ""

				, "ProxyPort", "Proxy Port", "int", "80", "", "The TCP port the ProxyServer proxy is running on.", "false", "Proxy",
				"true", "", "3", "26", "", "", "", "ProxyPort", "", "", ""

				, "ProxyServer", "Proxy Server", "String", "",
				"", "The hostname or IP address of a proxy to route HTTP traffic through.", "false", "Proxy", "true",
				"", "2", "26", "", "", "", "ProxyServer", "", "", ""

				, "ProxySSLType", "Proxy SSL Type", "String",
				"AUTO", "AUTO,ALWAYS,NEVER,TUNNEL", "The SSL type to use when connecting to the ProxyServer proxy.",
				"false", "Proxy", "true", "", "7", "26", "", "", "", "ProxySSLType", "", "", ""

				, "ProxyUser", "Proxy User", "String", "", "", "A user name to be used to authenticate to the ProxyServer proxy.",
				"false", "Proxy", "true", "", "5", "26", "", "", "", "ProxyUser", "", "", ""

				, "PseudoColumns", "Pseudo Columns", "String", "", "",
				"This property indicates whether or not to include pseudo columns as columns to the table.", "false",
				"", "true", "", "", "99", "", "", "", "PseudoColumns", "", "", ""

				, "Readonly", "Readonly", "boolean",
				"false", "", "You can use this property to enforce read-only access to SharePoint from the provider.",
				"false", "", "true", "", "", "99", "", "", "", "Readonly", "", "", ""

				, "RTK", "RTK", "String", "", "",
				"The runtime key used for licensing.", "false", "", "true", "", "", "99", "", "", "", "RTK", "", "", ""

				, "Schema", "Schema", "String", "SOAP", "REST,SOAP", "The type of schema to use.", "true", "Schema",
				"true", "", "5", "35", "", "", "", "Schema", "RequiredBasic", "", ""

				, "Scope", "Scope", "String",
				"NONE", "NONE,AllSites.Manage,AllSites.Read,AllSites.Write,.default",
				"The scope used for the OAuth flow to access data from the Application.", "false", "OAuth", "true", "",
				"16", "10", "AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "", "", "Scope", "", "",
				""

				, "SharePointEdition", "Share Point Edition", "String", "SharePoint OnPremise",
				"SharePoint Online,SharePoint OnPremise",
				"The edition of SharePoint being used. Set either SharePoint Online or SharePoint On-Premise.", "true",
				"Authentication", "true", "", "4", "1", "", "", "", "SharePointEdition", "RequiredBasic", "", ""

				, "ShowHiddenColumns", "Show Hidden Columns", "boolean", "False", "",
				"Boolean determining if hidden columns should be shown or not. If false, all hidden columns will be removed from the column listing.",
				"false", "", "true", "", "", "99", "", "", "", "ShowHiddenColumns", "", "", ""

				, "ShowPredefinedColumns", "Show Predefined Columns", "boolean", "True", "",
				"Boolean determining if predefined columns should be shown or not. If false, all columns derived from a base type will be removed from the column listing.",
				"false", "", "true", "", "", "99", "", "", "", "ShowPredefinedColumns", "", "", ""

				, "ShowVersionViews", "Show Version Views", "boolean", "false", "",
				"Indicate whether to display the view of list versions. Such as ListA_Versions.", "false", "", "true",
				"", "", "99", "", "", "", "ShowVersionViews", "", "", ""

				, "SSLClientCert", "SSL Client Cert", "String",
				"", "", "The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).", "false",
				"SSL", "true", "SENSITIVE", "1", "20", "", "", "MULTILINE", "SSLClientCert", "", "", ""

				, "SSLClientCertPassword", "SSL Client Cert Password", "String", "", "",
				"The password for the TLS/SSL client certificate.", "false", "SSL", "true", "PASSWORD", "3", "20", "",
				"", "", "SSLClientCertPassword", "", "", ""

				, "SSLClientCertSubject", "SSL Client Cert Subject",
				"String", "*", "", "The subject of the TLS/SSL client certificate.", "false", "SSL", "true", "", "4",
				"20", "", "", "", "SSLClientCertSubject", "", "", ""

				, "SSLClientCertType", "SSL Client Cert Type",
				"String", "USER",
				"USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB",
				"The type of key store containing the TLS/SSL client certificate.", "false", "SSL", "true", "", "2",
				"20", "", "", "", "SSLClientCertType", "", "", ""

				, "SSLServerCert", "SSL Server Cert", "String", "", "",
				"The certificate to be accepted from the server when connecting using TLS/SSL.", "false", "SSL", "true",
				"", "11", "20", "", "", "MULTILINE", "SSLServerCert", "", "", ""

				, "SSODomain", "SSO Domain", "String",
				"", "", "The domain of the user when using single sign-on (SSO).", "false", "SSO", "true", "", "9", "5",
				"AuthScheme=ADFS,Okta,OneLogin,PingFederate", "", "", "SSODomain", "UnrequiredBasic", "", ""

				, "SSOLoginURL", "SSO Login URL", "String", "", "", "The identity provider's login URL.", "false", "SSO",
				"true", "", "8", "5", "AuthScheme=ADFS,OKTA,PingFederate,Crowd", "", "", "SSOLoginURL", "RequiredBasic",
				"", ""

				, "SSOProperties", "SSO Properties", "String", "", "",
				"Additional properties required to connect to the identity provider in a semicolon-separated list.",
				"false", "SSO", "true", "", "10", "5", "AuthScheme=ADFS,OKTA,OneLogin,PingFederate,AzureAD", "", "",
				"SSOProperties", "RequiredBasic", "", ""

				, "STSURL", "STSURL", "String", "", "",
				"The URL of the security token service (STS) when using single sign-on (SSO).", "false", "", "true", "",
				"", "99", "", "", "", "STSURL", "", "", ""

				, "SupportEnhancedSQL", "Support Enhanced SQL", "boolean",
				"true", "",
				"This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.",
				"false", "", "true", "", "", "99", "", "", "", "SupportEnhancedSQL", "", "", ""

				, "Tables", "Tables",
				"String", "", "",
				"This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.",
				"false", "Schema", "true", "", "3", "35", "", "", "", "Tables", "", "", ""

				, "Timeout", "Timeout", "int",
				"60", "", "The value in seconds until the timeout error is thrown, canceling the operation.", "false",
				"", "true", "", "", "99", "", "", "ASTERIABASIC", "Timeout", "", "", ""

				, "URL", "URL", "String", "", "",
				"The base URL for the site.", "true", "Authentication", "true", "", "2", "1", "", "", "KERBEROSSPN",
				"URL", "RequiredBasic", "", ""

				, "UseDisplayNames", "Use Display Names", "boolean", "True", "",
				"Boolean determining if the display names for the columns should be used instead of the API names.",
				"false", "", "true", "", "", "99", "", "", "", "UseDisplayNames", "", "", ""

				, "UseNTLMV1", "Use NTLMV1",
				"boolean", "False", "",
				"Determines whether the driver will attempt to connect with NTLMv1 or NTLMv2 (default).", "false", "",
				"true", "", "", "99", "", "", "", "UseNTLMV1", "", "", ""

				, "User", "User", "String", "", "",
				"The SharePoint user account used to authenticate.", "true", "Authentication", "true", "", "5", "1",
				"AuthScheme=Password,Basic,NTLM,Digest,Negotiate,SharePointOnline,AzureHDInsight", "", "ASTERIABASIC",
				"User", "RequiredBasic", "", ""

				, "UseSimpleNames", "Use Simple Names", "boolean", "False", "",
				"Boolean determining if simple names should be used for tables and columns.", "false", "", "true", "",
				"", "", "", "", "", "UseSimpleNames", "", "", ""

				, "Verbosity", "Verbosity", "String", "1", "",
				"The verbosity level that determines the amount of detail included in the log file.", "false",
				"Logging", "true", "", "5", "30", "", "", "", "Verbosity", "", "", ""

				, "Views", "Views", "String", "",
				"",
				"Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.",
				"false", "Schema", "true", "", "4", "35", "", "", "", "Views", "", "", ""

				, "InitiateOAuth", "Initiate OAuth", "String", "OFF",
				"OFF,GETANDREFRESH,REFRESH",
				"", "false", "OAuth", "false", "", "1", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
				"ASTERIABASIC", "InitiateOAuth", "", "", ""

				, "OAuthAccessToken", "OAuth Access Token", "String", "",
				"", "", "false", "OAuth", "false", "SENSITIVE", "5", "10",
				"InitiateOAuth=REFRESH,OFF", "true", "OAUTHREQ",
				"OAuthAccessToken", "", "", "false"

				, "OAuthClientId", "OAuth Client Id", "String", "",
				"", "", "false", "OAuth", "false", "", "3", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
				"OAUTHFIELD", "OAuthClientId", "RequiredBasic", "", ""

				, "OAuthClientSecret", "OAuth Client Secret", "String", "",
				"", "", "false", "OAuth", "false", "SENSITIVE", "4", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
				"OAUTHFIELD", "OAuthClientSecret", "RequiredBasic", "", ""

				, "OAuthExpiresIn", "OAuth Expires In", "String", "",
				"", "", "false", "OAuth", "false", "", "37", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "true", "",
				"OAuthExpiresIn", "", "", "false"

				, "OAuthRefreshToken", "OAuth Refresh Token", "String", "",
				"", "", "false", "OAuth", "false", "SENSITIVE", "36", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "true", "",
				"OAuthRefreshToken", "", "", "false"

				, "OAuthSettingsLocation", "OAuth Settings Location", "String", "",
				"", "", "false", "OAuth", "false", "", "10", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
				"ASTERIABASIC FILESELECTOR", "OAuthSettingsLocation", "", "", ""

				, "OAuthTokenTimestamp", "OAuth Token Timestamp", "String", "",
				"", "", "false", "OAuth", "false", "", "40", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "true", "",
				"OAuthTokenTimestamp", "", "", ""

				, "OAuthVerifier", "OAuth Verifier", "String", "",
				"", "", "false", "OAuth", "false", "SENSITIVE", "30", "10",
				"AuthScheme=OAuth,OAuth2,OAuthJWT,AzureAD,AzureServicePrincipal", "",
				"", "OAuthVerifier", "", "", "false"

				, "AccessToken", "Access Token", "String", "",
				"", "", "false", "Authentication", "false", "SENSITIVE", "7", "1",
				"", "", "", "AccessToken", "", "", ""

				, "AllowLoadLocalInfile", "Allow Load Local Infile", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "AllowLoadLocalInfile", "", "", ""

				, "AllowLocalInfile", "Allow Local Infile", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "AllowLocalInfile", "", "", ""

				, "AllowNormalizeBitAsBool", "Allow Normalize Bit As Bool", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "AllowNormalizeBitAsBool", "", "", ""

				, "AllowReadOnlyColumnsInUpdate", "Allow Read Only Columns In Update", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "AllowReadOnlyColumnsInUpdate", "", "", ""

				, "AppendInternalName", "Append Internal Name", "String", "",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "AppendInternalName", "", "", ""

				, "AuthCookie", "Auth Cookie", "String", "",
				"", "", "false", "Authentication", "false", "", "8", "1",
				"", "", "", "AuthCookie", "", "", ""

				, "BooleanAsBit", "Boolean As Bit", "boolean", "True",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "BooleanAsBit", "", "", ""

				, "BooleanColumnSize", "Boolean Column Size", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "BooleanColumnSize", "", "", ""

				, "CacheCommandTimeout", "Cache Command Timeout", "String", "300",
				"", "", "false", "Caching", "false", "", "50", "40",
				"", "", "", "CacheCommandTimeout", "", "", ""

				, "CacheOptions", "Cache Options", "String", "",
				"", "", "false", "Caching", "false", "", "53", "40",
				"", "", "", "CacheOptions", "", "", ""

				, "CacheSchema", "Cache Schema", "String", "",
				"", "", "false", "Caching", "false", "", "25", "40",
				"", "", "", "CacheSchema", "", "", ""

				, "CacheStatusConnection", "Cache Status Connection", "String", "",
				"", "", "false", "Caching", "false", "", "54", "40",
				"", "", "", "CacheStatusConnection", "", "", ""

				, "CacheStatusProvider", "Cache Status Provider", "String", "",
				"", "", "false", "Caching", "false", "", "55", "40",
				"", "", "", "CacheStatusProvider", "", "", ""

				, "CacheTransactionSize", "Cache Transaction Size", "String", "",
				"", "", "false", "Caching", "false", "", "56", "40",
				"", "", "", "CacheTransactionSize", "", "", ""

				, "Charset", "Charset", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Charset", "", "", ""

				, "CheckPromptMode", "Check Prompt Mode", "boolean", "True",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "CheckPromptMode", "", "", ""

				, "Class", "Class", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Class", "", "", ""

				, "ClientCulture", "Client Culture", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ClientCulture", "", "", ""

				, "ConnectTimeout", "Connect Timeout", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ConnectTimeout", "", "", ""

				, "ContentBidiFormatStr", "Content Bidi Format Str", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ContentBidiFormatStr", "", "", ""

				, "ConvertDatetimeToGMT", "Convert Datetime To GMT", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ConvertDatetimeToGMT", "", "", ""

				, "CreateMultiLookupIdColumns", "Create Multi Lookup Id Columns", "boolean", "true",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "CreateMultiLookupIdColumns", "", "", ""

				, "Culture", "Culture", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Culture", "", "", ""

				, "CustomizedDefaultSchemaName", "Customized Default Schema Name", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "CustomizedDefaultSchemaName", "", "", ""

				, "CustomizedLog", "Customized Log", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "CustomizedLog", "", "", ""

				, "Database", "Database", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Database", "", "", ""

				, "DateStringFormat", "Date String Format", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DateStringFormat", "", "", ""

				, "DateTimeStringFormat", "Date Time String Format", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DateTimeStringFormat", "", "", ""

				, "DbTable", "Db Table", "String", "",
				"", "", "false", "Spark", "false", "", "1", "51",
				"", "", "", "DbTable", "", "", ""

				, "DefaultColumnSize", "Default Column Size", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DefaultColumnSize", "", "", ""

				, "DefaultDecimalPrecision", "Default Decimal Precision", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DefaultDecimalPrecision", "", "", ""

				, "DefaultDecimalScale", "Default Decimal Scale", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DefaultDecimalScale", "", "", ""

				, "DefaultTimestampScale", "Default Timestamp Scale", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DefaultTimestampScale", "", "", ""

				, "DisableFilterLimit", "Disable Filter Limit", "boolean", "false",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "DisableFilterLimit", "", "", ""

				, "DisableTelemetry", "Disable Telemetry", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DisableTelemetry", "", "", ""

				, "Driver", "Driver", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Driver", "", "", ""

				, "DriverConfigOnly", "Driver Config Only", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "DriverConfigOnly", "", "", ""

				, "EmptyDateValue", "Empty Date Value", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EmptyDateValue", "", "", ""

				, "EnabledScriptTypes", "Enabled Script Types", "String", "",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "EnabledScriptTypes", "", "", ""

				, "EnableLooseCriteriaEvaluation", "Enable Loose Criteria Evaluation", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EnableLooseCriteriaEvaluation", "", "", ""

				, "EnableMultipeSyncs", "Enable Multipe Syncs", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EnableMultipeSyncs", "", "", ""

				, "EnablePowerBICriteriaModifier", "Enable Power BI Criteria Modifier", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EnablePowerBICriteriaModifier", "", "", ""

				, "EncAlgo", "Enc Algo", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EncAlgo", "", "", ""

				, "EncIV", "Enc IV", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EncIV", "", "", ""

				, "EncKey", "Enc Key", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EncKey", "", "", ""

				, "EncKeyLen", "Enc Key Len", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "EncKeyLen", "", "", ""

				, "ExcludeEmbeddedSchemas", "Exclude Embedded Schemas", "String", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ExcludeEmbeddedSchemas", "", "", ""

				, "ExecuteStoredProcForSchema", "Execute Stored Proc For Schema", "String", "True",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ExecuteStoredProcForSchema", "", "", ""

				, "FetchSize", "Fetch Size", "int", "",
				"", "", "false", "Spark", "false", "", "3", "51",
				"", "", "", "FetchSize", "", "", ""

				, "FullClientFilter", "Full Client Filter", "boolean", "false",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "FullClientFilter", "", "", ""

				, "HideConnectionStringInLog", "Hide Connection String In Log", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "HideConnectionStringInLog", "", "", ""

				, "HideCustomerDataInExceptions", "Hide Customer Data In Exceptions", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "HideCustomerDataInExceptions", "", "", ""

				, "HideProperties", "Hide Properties", "String", "",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "HideProperties", "", "", ""

				, "IdentifierQuoteString", "Identifier Quote String", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "IdentifierQuoteString", "", "", ""

				, "IgnoreTypeErrors", "Ignore Type Errors", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "IgnoreTypeErrors", "", "", ""

				, "IgnoreTypes", "Ignore Types", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "IgnoreTypes", "", "", ""

				, "IgnoreViewFilter", "Ignore View Filter", "boolean", "true",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "IgnoreViewFilter", "", "", ""

				, "IncludeSynonyms", "Include Synonyms", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "IncludeSynonyms", "", "", ""

				, "InvariantDecimalString", "Invariant Decimal String", "boolean", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "InvariantDecimalString", "", "", ""

				, "Jar", "Jar", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Jar", "", "", ""

				, "JdbcDriverClassName", "Jdbc Driver Class Name", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "JdbcDriverClassName", "", "", ""

				, "JdbcURL", "Jdbc URL", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "JdbcURL", "", "", ""

				, "LogPrefix", "Log Prefix", "String", "",
				"", "", "false", "Logging", "false", "", "20", "30",
				"", "", "", "LogPrefix", "", "", ""

				, "MaxKeyColumnSize", "Max Key Column Size", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "MaxKeyColumnSize", "", "", ""

				, "MaxPrecision", "Max Precision", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "MaxPrecision", "", "", ""

				, "MaxThreads", "Max Threads", "String", "5",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "MaxThreads", "", "", ""

				, "MetadataBidiFormatStr", "Metadata Bidi Format Str", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "MetadataBidiFormatStr", "", "", ""

				, "MinimumDateTime", "Minimum Date Time", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "MinimumDateTime", "", "", ""

				, "OAuthEncryptKey", "OAuth Encrypt Key", "String", "",
				"", "", "false", "OAuth", "false", "SENSITIVE", "60", "10",
				"", "", "", "OAuthEncryptKey", "", "", ""

				, "OdaDriverClass", "Oda Driver Class", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "OdaDriverClass", "", "", ""

				, "OdaJndiName", "Oda Jndi Name", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "OdaJndiName", "", "", ""

				, "OdaPassword", "Oda Password", "String", "",
				"", "", "false", "", "false", "PASSWORD", "", "",
				"", "", "", "OdaPassword", "", "", ""

				, "OdaPropertyConfigId", "Oda Property Config Id", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "OdaPropertyConfigId", "", "", ""

				, "OdaURL", "Oda URL", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "OdaURL", "", "", ""

				, "OdaUser", "Oda User", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "OdaUser", "", "", ""

				, "OEMKey", "OEM Key", "String", "",
				"", "", "false", "", "false", "SENSITIVE", "", "",
				"", "", "", "OEMKey", "", "", ""

				, "PLI", "PLI", "String", "",
				"", "", "false", "", "false", "SENSITIVE", "", "",
				"", "", "", "PLI", "", "", ""

				, "PreferredDateFormats", "Preferred Date Formats", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "PreferredDateFormats", "", "", ""

				, "PreloadDataLocation", "Preload Data Location", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "FILESELECTOR", "PreloadDataLocation", "", "", ""

				, "Prompt", "Prompt", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Prompt", "", "", ""

				, "ProviderPermissions", "Provider Permissions", "String", "All",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ProviderPermissions", "", "", ""

				, "PWD", "PWD", "String", "",
				"", "", "false", "", "false", "PASSWORD", "", "",
				"", "", "", "PWD", "", "", ""

				, "Query", "Query", "String", "",
				"", "", "false", "Spark", "false", "", "2", "51",
				"", "", "", "Query", "", "", ""

				, "QueryCache", "Query Cache", "String", "",
				"", "", "false", "Caching", "false", "", "57", "40",
				"", "", "", "QueryCache", "", "", ""

				, "RemarksReporting", "Remarks Reporting", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "RemarksReporting", "", "", ""

				, "ReplaceInvalidDatesWithNull", "Replace Invalid Dates With Null", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReplaceInvalidDatesWithNull", "", "", ""

				, "ReplaceInvalidTypesWithNull", "Replace Invalid Types With Null", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReplaceInvalidTypesWithNull", "", "", ""

				, "ReplicateIgnoreDeletedErrors", "Replicate Ignore Deleted Errors", "boolean", "false",
				"", "", "false", "Caching", "false", "", "58", "40",
				"", "", "", "ReplicateIgnoreDeletedErrors", "", "", ""

				, "ReplicateInterval", "Replicate Interval", "String", "",
				"", "", "false", "Caching", "false", "", "59", "40",
				"", "", "", "ReplicateInterval", "", "", ""

				, "ReplicateStartDate", "Replicate Start Date", "String", "",
				"", "", "false", "Caching", "false", "", "60", "40",
				"", "", "", "ReplicateStartDate", "", "", ""

				, "ReportMetadataExceptions", "Report Metadata Exceptions", "boolean", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReportMetadataExceptions", "", "", ""

				, "ReturnCatalog", "Return Catalog", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReturnCatalog", "", "", ""

				, "ReturnSchema", "Return Schema", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReturnSchema", "", "", ""

				, "ReturnViewsAsTables", "Return Views As Tables", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ReturnViewsAsTables", "", "", ""

				, "SchemaCacheDuration", "Schema Cache Duration", "String", "3600",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SchemaCacheDuration", "", "", ""

				, "SelectMethod", "Select Method", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SelectMethod", "", "", ""

				, "SetBigStringTryClob", "Set Big String Try Clob", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SetBigStringTryClob", "", "", ""

				, "SQLDBMSName", "SQLDBMS Name", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SQLDBMSName", "", "", ""

				, "SSLCert", "SSL Cert", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "MULTILINE", "SSLCert", "", "", ""

				, "SSOPassword", "SSO Password", "String", "",
				"", "", "false", "SSO", "false", "PASSWORD", "100", "5",
				"", "", "", "SSOPassword", "", "", ""

				, "SSOProvider", "SSO Provider", "String", "OKTA",
				"OKTA,OneLogin,ADFS", "", "false", "SSO", "false", "", "101", "5",
				"", "", "", "SSOProvider", "", "", ""

				, "SSOUser", "SSO User", "String", "",
				"", "", "false", "SSO", "false", "", "99", "5",
				"", "", "", "SSOUser", "", "", ""

				, "SupportAccessLinkedMode", "Support Access Linked Mode", "boolean", "True",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SupportAccessLinkedMode", "", "", ""

				, "SupportNativeDataType", "Support Native Data Type", "boolean", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SupportNativeDataType", "", "", ""

				, "SupportsCatalogsInTableDefinitions", "Supports Catalogs In Table Definitions", "boolean", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SupportsCatalogsInTableDefinitions", "", "", ""

				, "SupportsSchemasInTableDefinitions", "Supports Schemas In Table Definitions", "boolean", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "SupportsSchemasInTableDefinitions", "", "", ""

				, "Tenant", "Tenant", "String", "",
				"", "", "true", "Authentication", "false", "", "10", "1",
				"", "", "", "Tenant", "", "", ""

				, "TestPooledConnection", "Test Pooled Connection", "boolean", "false",
				"", "", "false", "", "false", "", "", "99",
				"", "", "", "TestPooledConnection", "", "", ""

				, "ThrowsKeyNotFound", "Throws Key Not Found", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ThrowsKeyNotFound", "", "", ""

				, "TimeStringFormat", "Time String Format", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "TimeStringFormat", "", "", ""

				, "TransactionAsBatch", "Transaction As Batch", "boolean", "false",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "TransactionAsBatch", "", "", ""

				, "UID", "UID", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UID", "", "", ""

				, "UseCacheInAccessLinkedMode", "Use Cache In Access Linked Mode", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UseCacheInAccessLinkedMode", "", "", ""

				, "UseInternalSecurityAPI", "Use Internal Security API", "boolean", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UseInternalSecurityAPI", "", "", ""

				, "UserAgent", "User Agent", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UserAgent", "", "", ""

				, "UserDefinedViews", "User Defined Views", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UserDefinedViews", "", "", ""

				, "Username", "Username", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "Username", "", "", ""

				, "UserViewsSchemaName", "User Views Schema Name", "String", "",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "UserViewsSchemaName", "", "", ""

				, "UseSSO", "Use SSO", "boolean", "false",
				"", "", "false", "SSO", "false", "", "102", "5",
				"", "", "", "UseSSO", "", "", ""

				, "ValidateStoredProcedureParameters", "Validate Stored Procedure Parameters", "String", "False",
				"", "", "false", "", "false", "", "", "",
				"", "", "", "ValidateStoredProcedureParameters", "", "", ""

        };
	}
}

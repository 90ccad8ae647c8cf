/*
 * Copies a request Context's named inputs onto one of six connection-configuration types, and
 * holds the input descriptors, date formats and helpers shared by the SharePoint operations. The
 * configureConnection overloads follow one sequence. They require siteurl, build the URL, then set
 * timeout, credentials and the auth scheme, which the edition input can switch to AUTH_ONLINE.
 * Cookies, firewall, proxy and client certificate follow, and the raw internalconfig strings come
 * last. The logConnection overloads read KerberosLog and RecordToString back from the config into
 * the file named by logfile and swallow any failure. The other static methods convert dates and
 * column values, split list URLs, map template names to ids through a lazily built table, push
 * schema rows as items and turn platform errors into ThrottledException or
 * InvalidRequestException.
 */
package SeldaLor;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member shown is static, so the class is used only through its name and carries no
 * per-instance state; the one mutable static is the template table filled by listTemplateMap.
 */
class SharePointSettings {

  public static String shortName = "sps"; 

  /**
   * logfile is the input that logConnection and logError check before writing anything, and
   * verbosity is turned into the LogLevel setting through toAuthIndex.
   */
  public static String logInputs = "<input name=logfile      desc='Specifies a file where the request and response XML is logged.'/>" +
                                   "<input name=verbosity    desc='An integer describing the level of logging detail to use.'/>";

  /**
   * Only siteurl is marked required, which matches the requireInput check that opens every
   * configureConnection overload.
   */
  public static String coreInputs = "<input name=siteurl         desc='The URL to use for connecting to the SharePoint server.' required=true source='sharepoint_url' />" +
                                    "<input name=stsurl         desc='The STS URL to use for connecting to the SharePoint server.' source='sharepoint_stsurl' />" +
                                    "<input name=ssodomain      desc='Office 365 domain for OneLogin'/>"+
                                    "<input name=user           desc='The user to use for authenticating to the SharePoint server.' required=false source='sharepoint_user' />" +
                                    "<input name=password       desc='The password to use for authenticating to the SharePoint server.' required=false source='sharepoint_password' />";

  /**
   * coreInputs come first, then edition, cookies, auth, Kerberos, firewall and proxy inputs, with
   * logInputs last. The values lists name the strings the configureConnection switches recognise.
   * authscheme is lowercased before matching, and firewall_type is uppercased. NONE is listed for
   * firewall_type but leads to no setFirewallType call.
   */
  public static String allInputs = coreInputs +
                                   "<input name=edition        desc='The edition of sharepoint being used. Enter either SharePoint Online or SharePoint OnPremise.' />" +
                                   "<input name=cookies        desc='The cookies to use for authenticating to the online SharePoint server.' />" +
                                   "<input name=authscheme\t\t  desc='The scheme to use when authenticating to the SharePoint server.' values='BASIC,DIGEST,FORMS,NONE,NTLM,NEGOTIATE,PROPRIETARY' default='NTLM' />" +
                                   "<input name=kerberosspn    desc='The Service Principal Name for the Kerberos Domain Controller.' />" +
                                   "<input name=usesso         desc='Whether or not to use Single Sign-On to authenticate to SharePoint.' />"+
                                   "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>"+
                                   "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>"+
                                   "<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' />" +
                                   "<input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' />" +
                                   "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' />" +
                                   "<input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' />" +
                                   "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>" +
                                   "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' />" +
                                   "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" + 
                                   "<input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' />" +
                                   "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' />" +
                                   "<input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' />" +
                                   "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE' def='BASIC' />" +
                                   "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +  
                                   "<input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>"+
                                   logInputs;

  /**
   * Single-input descriptors for operations that target a library or list; listInput and
   * listIdInput declare the same input name, list, and differ only in description.
   */
  public static String libraryInput = "<input name=library      desc='The name of the library on the SharePoint server.' required=true source='sharepoint_library' />";
  public static String listInput = "<input name=list             desc='The name of the list on the SharePoint server.' required=true source='sharepoint_list' />";
  public static String listIdInput = "<input name=list      desc='The name or ID of the list on the SharePoint server.' required=true source='sharepoint_list' />";

  public static String opsPrefix = "spsops";

  /**
   * isoDateFormat is the output pattern of toIsoDate; dateTimeFormat is the pattern reformatDate
   * parses, and spDateFormat is the pattern it formats into.
   */
  public static String isoDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
  public static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
  public static String spDateFormat = "M/d/yyyy h:mm:ss aaa";

  /**
   * titleColumn and descColumn are the row keys whose values addRows passes to pushItem as title
   * and description; subsiteColumn is read as an input name by configureConnection and appended to
   * siteurl.
   */
  public static String titleColumn = "_item_title_";
  public static String descColumn = "_item_desc_";
  public static String subsiteColumn = "_subsite";

  /**
   * Scheme codes handed to setAuthScheme. Codes 0 to 5 follow the same order as the literal proxy
   * scheme codes in the proxy branch, basic 0 through negotiate 5.
   */
  public static final int AUTH_BASIC = 0;
  public static final int AUTH_DIGEST = 1;
  public static final int AUTH_PROPRIETARY = 2;
  public static final int AUTH_NONE = 3;
  public static final int AUTH_NTLM = 4;
  public static final int AUTH_NEGOTIATE = 5;

  /**
   * AUTH_ONLINE is chosen from the edition input, not from authscheme; logConnection only compares
   * the scheme read back against AUTH_NEGOTIATE.
   */
  public static final int AUTH_FORMS = 6;	 
  public static final int AUTH_ONLINE = 7;
  
  /**
   * Filled by listTemplateMap on its first call and reused afterwards; maps template names to id
   * strings.
   */
  private static Hashtable listTemplateIds;

  /**
   * A literal separate from the keys put into listTemplateMap; neither is derived from the other,
   * so a change to one does not appear in the other.
   */
  public static String listTemplateNames = "GenericList,DocumentLibrary,Survey,Links,Announcements,Contacts,Events,Tasks,DiscussionBoard,PictureLibrary," +
                                           "DataSources,WebTemplateCatalog,UserInformation,WebPartCatalog,ListTemplateCatalog,XMLForm," +
                                           "MasterPageCatalog,NoCodeWorkflows,WorkflowProcess,WebPageLibrary,CustomGrid," +
                                           "DataConnectionLibrary,WorkflowHistory,GanttTasks,Meetings,Agenda," +
                                           "MeetingUser,Decision,MeetingObjective,TextBox,ThingsToBring," +
                                           "HomePageLibrary,Posts,Comments,Categories,IssueTracking," +
                                           "AdminTasks";

  /**
   * Copies request inputs onto a ConnectionConfig in a fixed order. siteurl is checked first, so a
   * missing one throws before the config is touched, and the internalconfig strings are passed
   * last. Absent or empty optional inputs are skipped rather than sent as blank settings; user and
   * password are the exception and always reach their setters.
   */
  public static void configureConnection(Context context, ConnectionConfig config) throws InfoException {
    // requireInput rejects an empty value as well as a missing one, which also guarantees
    // joinUrlPath a non-empty siteUrl.
    requireInput("siteurl", context);

    // The subsite input is optional; with it, siteurl ending in /sites/a and subsite b give
    // /sites/a/b, and a trailing slash on siteurl does not add a second one.
    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
    config.setUrl(url);

    // A blank or missing timeout becomes the text 60, so the default is 60 before parseNumber and
    // the int cast.
    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
    config.setTimeout(timeout);

    String user = context.getInput("user");
    config.setUser(user);

    String password = context.getInput("password");
    config.setPassword(password);

    // ssodomain is forwarded as SSODomain only when present; its text is not checked here.
    String spo365 = context.getInput("ssodomain");
    if (!PlatformUtil.isEmpty(spo365)){
    	config.configure("SSODomain=" + spo365);
    }
    
    // Passed through as the caller wrote it, unlike UseManagedSecurityAPI in the
    // ConnectionConfigManaged overload, which is normalised to true or false first.
    String sso = context.getInput("UseInternalSecurityAPI");
    if (!PlatformUtil.isEmpty(sso)) {
      config.configure("UseInternalSecurityAPI=" + sso);
    }

    // Specify the level of logging detail
    String verbosityParam = context.getInput("verbosity");
    // A missing verbosity takes the default 0 given here; toAuthIndex then maps it, so 0 or 1
    // gives LogLevel=0 and 5 gives LogLevel=3.
    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
    // Any exception from building or applying LogLevel is swallowed, so a rejected log level never
    // stops the connection being configured.
    try {
      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
      config.configure(logLevel);
    } catch (Exception e) {
    }

    // The file name is wrapped in double quotes before it is passed as RecordToFile.
    String recordToFile = context.getInput("recordtofile");
    if (!PlatformUtil.isEmpty(recordToFile)) {
      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
      config.configure(recordOutput);
    }

    // add user agent for gzip header
    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

    // Passed before the auth scheme is chosen; the ConnectionConfigManaged overload sends it only
    // after the client certificate step.
    config.configure("SSLIncludeCertChain=True");

    // set default auth scheme to None
    String authScheme = "none";
    // With no authscheme input the scheme stays none and maps to AUTH_NONE; lowercasing lets NTLM,
    // Ntlm and ntlm all match.
    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
      authScheme = context.getInput("authscheme").toLowerCase();
    }
    // Only basic, digest, proprietary, none, ntlm and negotiate call setAuthScheme; forms and any
    // unrecognised value leave the config's scheme as it was, so a misspelled scheme raises no
    // error.
    if (authScheme.equals("basic")) {
      config.setAuthScheme(AUTH_BASIC);
    } else if (authScheme.equals("digest")) {
      config.setAuthScheme(AUTH_DIGEST);
    } else if (authScheme.equals("proprietary")) {
      config.setAuthScheme(AUTH_PROPRIETARY);
    } else if (authScheme.equals("none")) {
      config.setAuthScheme(AUTH_NONE);
    } else if (authScheme.equals("ntlm")) {
      config.setAuthScheme(AUTH_NTLM);
    } else if (authScheme.equals("negotiate")) {
      // These four settings are sent only for negotiate: NTLM fallback, pre-authentication, a
      // retry on error code 415, and automatic Kerberos properties.
      config.setAuthScheme(AUTH_NEGOTIATE);
      config.configure("AllowNTLMFallback=True");
      config.configure("PreAuthenticate=True");
      config.configure("RetryErrorCodes=415");
      config.configure("AutoSetKerberosProps=true");

      // kerberosrealm and kerberoskdc are read only inside this branch and are ignored for every
      // other scheme, unlike kerberosspn and kerberostoken further down.
      String param = context.getInput("kerberosrealm");
      if (!PlatformUtil.isEmpty(param)) {
        config.configure("KerberosRealm=" + param);
      }

      param = context.getInput("kerberoskdc");
      if (!PlatformUtil.isEmpty(param)) {
        config.configure("KerberosKDC=" + param);
      }
    } else if(authScheme.equals("forms")) {
    	// forms adds only this setting and does not call setAuthScheme.
    	config.configure("FormBasedAuth=True");
    }
    
    // Both flags default to false and are written only when true, so an explicit false input sends
    // no setting at all rather than UseSystemSSPI=false.
    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
    if (useSystemSspi) {
      config.configure("UseSystemSSPI=" + useSystemSspi);
    }

    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
    if (useNtlmV2) {
      config.configure("UseNTLMV2=" + useNtlmV2);
    }
    
    // If a specific access token is provided, then assign a user authorization.
    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
    	// The token is sent as the raw Authorization setting whatever scheme was chosen above.
    	config.configure("Authorization=" + context.getInput("accesstoken"));
    }
    
    // Applied for every scheme, not only negotiate.
    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
    }

    // The SPN is quoted in the same way as RecordToFile and, like the token above, does not depend
    // on the chosen scheme.
    String kerberosSpn = context.getInput("kerberosspn");
    if (!PlatformUtil.isEmpty(kerberosSpn)) {
      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
    }

    // Special handling for SharePoint Online settings
    String edition = context.getInput("edition");
    // usesso defaults to false and steers two later choices: SPOnlineSSO for an online edition,
    // and the cookie setting name for an on-premise edition.
    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);

    // specify the AuthScheme
    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
      // This branch is reached only for the exact lowercase edition sharepointonline or online,
      // because equals is case-sensitive; the cookie check below ignores case.
      if (useSso) {
        config.configure("SPOnlineSSO=true");
        config.configure("FollowRedirects=1");
      }
      // This runs after the authscheme switch, so for an online edition AUTH_ONLINE is the last
      // value passed to setAuthScheme. For example, authscheme ntlm with edition online ends with
      // AUTH_ONLINE.
      config.setAuthScheme(AUTH_ONLINE);
    }

    // see if there are cookies to explicitly pass along
    String cookies = context.getInput("cookies");
    // Cookies are passed only when the input is non-empty.
    if (!PlatformUtil.isEmpty(cookies)) {
      // "*" is replaced by the cookies of the site
      if (cookies.equals("*")) {
        cookies = getSiteCookie(context.getInput("siteurl"));
      }

      // httpcookies is used only when edition is sharepointonpremise in any case and usesso is
      // true; every other combination, including no edition at all, sends SPOnlineSecurityCookies.
      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
        config.configure("httpcookies=" + cookies);
      } else {
        config.configure("SPOnlineSecurityCookies=" + cookies);
      }
    }

    // set up a firewall, if needed
    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
      // The whole firewall block depends on firewall_server, so the port, user, password and type
      // inputs have no effect without it; resetFirewall runs before any field is set.
      config.resetFirewall();
      config.setFirewallHost(context.getInput("firewall_server"));
      // firewall_port has no default here; its text goes straight to parseNumber and the result is
      // cast to int.
      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
      config.setFirewallUser(context.getInput("firewall_user"));
      config.setFirewallPassword(context.getInput("firewall_password"));

      // check firewall type
      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
      // firewall_type defaults to NONE and is uppercased; TUNNEL, SOCKS4 and SOCKS5 map to 1, 2
      // and 3, while NONE and unknown values make no setFirewallType call.
      if (firewallType.equals("TUNNEL")) {
        config.setFirewallType(1);
      } else if (firewallType.equals("SOCKS4")) {
        config.setFirewallType(2);
      } else if (firewallType.equals("SOCKS5")) {
        config.setFirewallType(3);
      }

    }

    // configure the proxy as needed
    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
      // Mirrors the firewall block: it runs only with proxy_server and resets before setting
      // server, port, credentials and SSL type.
      config.resetProxy();
      config.setProxyServer(context.getInput("proxy_server"));
      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
      config.setProxyUser(context.getInput("proxy_user"));
      config.setProxyPassword(context.getInput("proxy_password"));
      // getProxySslType yields 0 to 3, with 0 for a missing or unknown proxy_ssltype.
      config.setProxySsl(getProxySslType(context));

      // proxy_exceptions is forwarded only inside this branch, so without proxy_server it is
      // ignored.
      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
      }

      // check proxy auth scheme
      String proxyAuthScheme = "basic";
      // The proxy scheme defaults to basic, code 0, whereas the connection scheme defaults to
      // none; an unknown name leaves the proxy scheme unset.
      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
      }
      if (proxyAuthScheme.equals("basic")) {
        config.setProxyAuthScheme(0);
      } else if (proxyAuthScheme.equals("digest")) {
        config.setProxyAuthScheme(1);
      } else if (proxyAuthScheme.equals("proprietary")) {
        config.setProxyAuthScheme(2);
      } else if (proxyAuthScheme.equals("none")) {
        config.setProxyAuthScheme(3);
      } else if (proxyAuthScheme.equals("ntlm")) {
        config.setProxyAuthScheme(4);
      } else if (proxyAuthScheme.equals("negotiate")) {
        config.setProxyAuthScheme(5);
      }
    }
    else {
      // proxy_auto is read only when proxy_server is empty, so an explicit proxy always takes
      // precedence over auto-detection.
      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);

        // Auto-detection is forced off on any operating system whose name lacks "Windows" (names
        // look like "Windows 10"), even when proxy_auto is true.
        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
          proxyAuto = false;
        }
        config.setProxyAutoDetect(proxyAuto);
      }
    }
    

    // check if cert is provided, if so, then default the password and subject if they are empty
    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

      // convert the cert type
      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
      // The certificate block runs only when SSLClientCert is given. The type is parsed before
      // anything else, an empty password becomes the empty string, and an empty subject becomes *.
      String clientCert = context.getInput("SSLClientCert");
      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

      // parseCertType reports an unrecognised type as -1. The exception quotes the raw
      // SSLClientCertType text, and every earlier setting has already been applied when it is
      // thrown.
      if (clientCertType == -1) {
        throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
      }

      // finally set it
      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
    }

    // If any "internalconfig" values are provided, then
    // we want to read them in, and then pass them along.
    if (context.getInputCount("internalconfig") > 0) {
      // internalconfig may occur several times. Each value is a complete configure string and is
      // passed in input order after every setting above, so these are the last strings sent to
      // configure.
      int numConfigs = context.getInputCount("internalconfig");
      for (int i = 0; i < numConfigs; i++) {
        config.configure(context.getInputAt("internalconfig", i));
      }
    }
  }

  /**
   * Same steps in the same order as the ConnectionConfig overload, applied to a
   * ConnectionConfigTab, including UseInternalSecurityAPI and the early SSLIncludeCertChain.
   */
  public static void configureConnection(Context context, ConnectionConfigTab config) throws InfoException {
	    requireInput("siteurl", context);

	    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
	    config.setUrl(url);

	    // As in the other overloads, an empty timeout gives 60.
	    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
	    config.setTimeout(timeout);

	    String user = context.getInput("user");
	    config.setUser(user);

	    String password = context.getInput("password");
	    config.setPassword(password);

	    String spo365 = context.getInput("ssodomain");
	    if (!PlatformUtil.isEmpty(spo365)){
	    	config.configure("SSODomain=" + spo365);
	    }
	    
	    String sso = context.getInput("UseInternalSecurityAPI");
	    if (!PlatformUtil.isEmpty(sso)) {
	      config.configure("UseInternalSecurityAPI=" + sso);
	    }

	    // Specify the level of logging detail
	    String verbosityParam = context.getInput("verbosity");
	    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
	    try {
	      // For verbosity 3, toAuthIndex gives 2 and the string sent is LogLevel=2; a failure here
	      // is swallowed by the catch below.
	      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
	      config.configure(logLevel);
	    } catch (Exception e) {
	    }

	    String recordToFile = context.getInput("recordtofile");
	    if (!PlatformUtil.isEmpty(recordToFile)) {
	      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
	      config.configure(recordOutput);
	    }

	    // add user agent for gzip header
	    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

	    config.configure("SSLIncludeCertChain=True");

	    // set default auth scheme to None
	    String authScheme = "none";
	    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
	      authScheme = context.getInput("authscheme").toLowerCase();
	    }
	    if (authScheme.equals("basic")) {
	      config.setAuthScheme(AUTH_BASIC);
	    } else if (authScheme.equals("digest")) {
	      config.setAuthScheme(AUTH_DIGEST);
	    } else if (authScheme.equals("proprietary")) {
	      config.setAuthScheme(AUTH_PROPRIETARY);
	    } else if (authScheme.equals("none")) {
	      config.setAuthScheme(AUTH_NONE);
	    } else if (authScheme.equals("ntlm")) {
	      config.setAuthScheme(AUTH_NTLM);
	    } else if (authScheme.equals("negotiate")) {
	      // Negotiate is the only scheme that adds the fallback, pre-authentication, retry and
	      // Kerberos settings and reads realm and KDC.
	      config.setAuthScheme(AUTH_NEGOTIATE);
	      config.configure("AllowNTLMFallback=True");
	      config.configure("PreAuthenticate=True");
	      config.configure("RetryErrorCodes=415");
	      config.configure("AutoSetKerberosProps=true");

	      String param = context.getInput("kerberosrealm");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosRealm=" + param);
	      }

	      param = context.getInput("kerberoskdc");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosKDC=" + param);
	      }
	    } else if(authScheme.equals("forms")) {
	    	config.configure("FormBasedAuth=True");
	    }
	    
	    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
	    if (useSystemSspi) {
	      config.configure("UseSystemSSPI=" + useSystemSspi);
	    }

	    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
	    if (useNtlmV2) {
	      config.configure("UseNTLMV2=" + useNtlmV2);
	    }
	    
	    // If a specific access token is provided, then assign a user authorization.
	    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
	    	config.configure("Authorization=" + context.getInput("accesstoken"));
	    }
	    
	    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
	    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
	    }
	
	    String kerberosSpn = context.getInput("kerberosspn");
	    if (!PlatformUtil.isEmpty(kerberosSpn)) {
	      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
	    }
	
	    // Special handling for SharePoint Online settings
	    String edition = context.getInput("edition");
	    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);
	
	    // specify the AuthScheme
	    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
	      if (useSso) {
	        config.configure("SPOnlineSSO=true");
	        config.configure("FollowRedirects=1");
	      }
	      // Placed after the scheme switch, so an online edition ends with AUTH_ONLINE whatever
	      // authscheme selected.
	      config.setAuthScheme(AUTH_ONLINE);
	    }
	
	    // see if there are cookies to explicitly pass along
	    String cookies = context.getInput("cookies");
	    if (!PlatformUtil.isEmpty(cookies)) {
	      // "*" is replaced by the cookies of the site
	      if (cookies.equals("*")) {
	        cookies = getSiteCookie(context.getInput("siteurl"));
	      }
	
	      // On-premise edition plus usesso selects httpcookies; anything else selects
	      // SPOnlineSecurityCookies.
	      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
	        config.configure("httpcookies=" + cookies);
	      } else {
	        config.configure("SPOnlineSecurityCookies=" + cookies);
	      }
	    }
	
	    // set up a firewall, if needed
	    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
	      config.resetFirewall();
	      config.setFirewallHost(context.getInput("firewall_server"));
	      // The port text goes through parseNumber with no default, then the int cast.
	      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
	      config.setFirewallUser(context.getInput("firewall_user"));
	      config.setFirewallPassword(context.getInput("firewall_password"));
	
	      // check firewall type
	      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
	      if (firewallType.equals("TUNNEL")) {
	        config.setFirewallType(1);
	      } else if (firewallType.equals("SOCKS4")) {
	        config.setFirewallType(2);
	      } else if (firewallType.equals("SOCKS5")) {
	        config.setFirewallType(3);
	      }
	
	    }
	
	    // configure the proxy as needed
	    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
	      config.resetProxy();
	      config.setProxyServer(context.getInput("proxy_server"));
	      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
	      config.setProxyUser(context.getInput("proxy_user"));
	      config.setProxyPassword(context.getInput("proxy_password"));
	      // proxy_ssltype always, for example, gives 1 from getProxySslType.
	      config.setProxySsl(getProxySslType(context));

	      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
	        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
	      }
	
	      // check proxy auth scheme
	      String proxyAuthScheme = "basic";
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
	        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
	      }
	      if (proxyAuthScheme.equals("basic")) {
	        config.setProxyAuthScheme(0);
	      } else if (proxyAuthScheme.equals("digest")) {
	        config.setProxyAuthScheme(1);
	      } else if (proxyAuthScheme.equals("proprietary")) {
	        config.setProxyAuthScheme(2);
	      } else if (proxyAuthScheme.equals("none")) {
	        config.setProxyAuthScheme(3);
	      } else if (proxyAuthScheme.equals("ntlm")) {
	        config.setProxyAuthScheme(4);
	      } else if (proxyAuthScheme.equals("negotiate")) {
	        config.setProxyAuthScheme(5);
	      }
	    }
	    else {
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
	        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);
	
	        // Auto-detection is only passed as true when the OS name contains Windows, as in the
	        // ConnectionConfig overload.
	        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
	          proxyAuto = false;
	        }
	        config.setProxyAutoDetect(proxyAuto);
	      }
	    }
	    

	    // check if cert is provided, if so, then default the password and subject if they are empty
	    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

	      // convert the cert type
	      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
	      String clientCert = context.getInput("SSLClientCert");
	      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
	      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

	      if (clientCertType == -1) {
	    	  // Thrown only for a type parseCertType rejects; the password and subject defaults
	    	  // have already been worked out by then.
	    	  throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
	      }

	      // finally set it
	      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
	    }

	    // If any "internalconfig" values are provided, then
	    // we want to read them in, and then pass them along.
	    if (context.getInputCount("internalconfig") > 0) {
	      int numConfigs = context.getInputCount("internalconfig");
	      for (int i = 0; i < numConfigs; i++) {
	        // Raw internalconfig strings follow all derived settings, as in the other overloads.
	        config.configure(context.getInputAt("internalconfig", i));
	      }
	    }
	  }
	
	/**
	 * Same sequence as the ConnectionConfig overload with one addition: DateInUtc=TRUE is passed
	 * after the client certificate step and before the internalconfig strings.
	 */
	public static void configureConnection(Context context, ConnectionConfigUtc config) throws InfoException {
	    requireInput("siteurl", context);

	    // siteurl plus an optional subsite, with a slash added only when siteurl has none at its
	    // end.
	    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
	    config.setUrl(url);

	    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
	    config.setTimeout(timeout);

	    String user = context.getInput("user");
	    config.setUser(user);

	    String password = context.getInput("password");
	    config.setPassword(password);

	    String spo365 = context.getInput("ssodomain");
	    if (!PlatformUtil.isEmpty(spo365)){
	    	config.configure("SSODomain=" + spo365);
	    }
	    
	    String sso = context.getInput("UseInternalSecurityAPI");
	    if (!PlatformUtil.isEmpty(sso)) {
	      config.configure("UseInternalSecurityAPI=" + sso);
	    }

	    // Specify the level of logging detail
	    String verbosityParam = context.getInput("verbosity");
	    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
	    try {
	      // Any failure while building or applying the log level is ignored, so verbosity never
	      // causes this method to throw.
	      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
	      config.configure(logLevel);
	    } catch (Exception e) {
	    }

	    String recordToFile = context.getInput("recordtofile");
	    if (!PlatformUtil.isEmpty(recordToFile)) {
	      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
	      config.configure(recordOutput);
	    }

	    // add user agent for gzip header
	    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

	    config.configure("SSLIncludeCertChain=True");

	    // set default auth scheme to None
	    String authScheme = "none";
	    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
	      authScheme = context.getInput("authscheme").toLowerCase();
	    }
	    if (authScheme.equals("basic")) {
	      config.setAuthScheme(AUTH_BASIC);
	    } else if (authScheme.equals("digest")) {
	      config.setAuthScheme(AUTH_DIGEST);
	    } else if (authScheme.equals("proprietary")) {
	      config.setAuthScheme(AUTH_PROPRIETARY);
	    } else if (authScheme.equals("none")) {
	      config.setAuthScheme(AUTH_NONE);
	    } else if (authScheme.equals("ntlm")) {
	      config.setAuthScheme(AUTH_NTLM);
	    } else if (authScheme.equals("negotiate")) {
	      // Negotiate keeps the realm and KDC inputs inside its branch; other schemes never read
	      // them.
	      config.setAuthScheme(AUTH_NEGOTIATE);
	      config.configure("AllowNTLMFallback=True");
	      config.configure("PreAuthenticate=True");
	      config.configure("RetryErrorCodes=415");
	      config.configure("AutoSetKerberosProps=true");

	      String param = context.getInput("kerberosrealm");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosRealm=" + param);
	      }

	      param = context.getInput("kerberoskdc");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosKDC=" + param);
	      }
	    } else if(authScheme.equals("forms")) {
	    	config.configure("FormBasedAuth=True");
	    }
	    
	    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
	    if (useSystemSspi) {
	      config.configure("UseSystemSSPI=" + useSystemSspi);
	    }

	    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
	    if (useNtlmV2) {
	      config.configure("UseNTLMV2=" + useNtlmV2);
	    }
	    
	    // If a specific access token is provided, then assign a user authorization.
	    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
	    	config.configure("Authorization=" + context.getInput("accesstoken"));
	    }
	    
	    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
	    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
	    }

	    String kerberosSpn = context.getInput("kerberosspn");
	    if (!PlatformUtil.isEmpty(kerberosSpn)) {
	      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
	    }

	    // Special handling for SharePoint Online settings
	    String edition = context.getInput("edition");
	    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);

	    // specify the AuthScheme
	    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
	      if (useSso) {
	        config.configure("SPOnlineSSO=true");
	        config.configure("FollowRedirects=1");
	      }
	      // Overrides the scheme chosen by authscheme for the online editions, because it is the
	      // later setAuthScheme call.
	      config.setAuthScheme(AUTH_ONLINE);
	    }

	    // see if there are cookies to explicitly pass along
	    String cookies = context.getInput("cookies");
	    if (!PlatformUtil.isEmpty(cookies)) {
	      // "*" is replaced by the cookies of the site
	      if (cookies.equals("*")) {
	        cookies = getSiteCookie(context.getInput("siteurl"));
	      }

	      // Cookie routing uses a case-insensitive edition test, unlike the online check above.
	      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
	        config.configure("httpcookies=" + cookies);
	      } else {
	        config.configure("SPOnlineSecurityCookies=" + cookies);
	      }
	    }

	    // set up a firewall, if needed
	    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
	      config.resetFirewall();
	      config.setFirewallHost(context.getInput("firewall_server"));
	      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
	      config.setFirewallUser(context.getInput("firewall_user"));
	      config.setFirewallPassword(context.getInput("firewall_password"));

	      // check firewall type
	      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
	      // Only TUNNEL, SOCKS4 and SOCKS5 produce a firewall type call, as 1, 2 and 3.
	      if (firewallType.equals("TUNNEL")) {
	        config.setFirewallType(1);
	      } else if (firewallType.equals("SOCKS4")) {
	        config.setFirewallType(2);
	      } else if (firewallType.equals("SOCKS5")) {
	        config.setFirewallType(3);
	      }

	    }

	    // configure the proxy as needed
	    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
	      config.resetProxy();
	      config.setProxyServer(context.getInput("proxy_server"));
	      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
	      config.setProxyUser(context.getInput("proxy_user"));
	      config.setProxyPassword(context.getInput("proxy_password"));
	      config.setProxySsl(getProxySslType(context));

	      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
	        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
	      }

	      // check proxy auth scheme
	      String proxyAuthScheme = "basic";
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
	        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
	      }
	      // Proxy scheme codes follow the order of AUTH_BASIC through AUTH_NEGOTIATE; basic, code
	      // 0, is used when no proxy_authscheme is given.
	      if (proxyAuthScheme.equals("basic")) {
	        config.setProxyAuthScheme(0);
	      } else if (proxyAuthScheme.equals("digest")) {
	        config.setProxyAuthScheme(1);
	      } else if (proxyAuthScheme.equals("proprietary")) {
	        config.setProxyAuthScheme(2);
	      } else if (proxyAuthScheme.equals("none")) {
	        config.setProxyAuthScheme(3);
	      } else if (proxyAuthScheme.equals("ntlm")) {
	        config.setProxyAuthScheme(4);
	      } else if (proxyAuthScheme.equals("negotiate")) {
	        config.setProxyAuthScheme(5);
	      }
	    }
	    else {
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
	        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);

	        // On a non-Windows OS name, proxy_auto true still results in
	        // setProxyAutoDetect(false).
	        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
	          proxyAuto = false;
	        }
	        config.setProxyAutoDetect(proxyAuto);
	      }
	    }
	    

	    // check if cert is provided, if so, then default the password and subject if they are empty
	    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

	      // convert the cert type
	      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
	      String clientCert = context.getInput("SSLClientCert");
	      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
	      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

	      // An unknown certificate type stops the method here, so DateInUtc and the internalconfig
	      // strings below are not passed.
	      if (clientCertType == -1) {
	        throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
	      }

	      // finally set it
	      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
	    }
	    // Set unconditionally for this config type; since it precedes the internalconfig loop, a
	    // DateInUtc entry given there is passed after it.
	    config.configure("DateInUtc=TRUE");

	    // If any "internalconfig" values are provided, then
	    // we want to read them in, and then pass them along.
	    if (context.getInputCount("internalconfig") > 0) {
	      int numConfigs = context.getInputCount("internalconfig");
	      for (int i = 0; i < numConfigs; i++) {
	        // Each value is passed whole to configure, in the order the inputs were given.
	        config.configure(context.getInputAt("internalconfig", i));
	      }
	    }
	  }
	
	/**
	 * Handles inputs like the ConnectionConfig overload, with three differences at the end:
	 * SynchronizeEvents=false and SSLIncludeCertChain are sent only after the certificate step,
	 * and a UseManagedSecurityAPI input is honoured before the internalconfig strings.
	 */
	public static void configureConnection(Context context, ConnectionConfigManaged config) throws InfoException {
    requireInput("siteurl", context);

    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
    config.setUrl(url);

    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
    config.setTimeout(timeout);

    String user = context.getInput("user");
    config.setUser(user);

    String password = context.getInput("password");
    config.setPassword(password);

    String spo365 = context.getInput("ssodomain");
    if (!PlatformUtil.isEmpty(spo365)){
    	config.configure("SSODomain=" + spo365);
    }
    
    // Raw pass-through of UseInternalSecurityAPI, as in the ConnectionConfig overload.
    String sso = context.getInput("UseInternalSecurityAPI");
    if (!PlatformUtil.isEmpty(sso)) {
      config.configure("UseInternalSecurityAPI=" + sso);
    }

    // Specify the level of logging detail
    String verbosityParam = context.getInput("verbosity");
    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
    try {
      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
      config.configure(logLevel);
    } catch (Exception e) {
    }

    String recordToFile = context.getInput("recordtofile");
    if (!PlatformUtil.isEmpty(recordToFile)) {
      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
      config.configure(recordOutput);
    }

    // add user agent for gzip header
    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

    // set default auth scheme to None
    String authScheme = "none";
    // No SSLIncludeCertChain call precedes authentication here, unlike the other overloads.
    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
      authScheme = context.getInput("authscheme").toLowerCase();
    }
    if (authScheme.equals("basic")) {
      config.setAuthScheme(AUTH_BASIC);
    } else if (authScheme.equals("digest")) {
      config.setAuthScheme(AUTH_DIGEST);
    } else if (authScheme.equals("proprietary")) {
      config.setAuthScheme(AUTH_PROPRIETARY);
    } else if (authScheme.equals("none")) {
      config.setAuthScheme(AUTH_NONE);
    } else if (authScheme.equals("ntlm")) {
      config.setAuthScheme(AUTH_NTLM);
    } else if (authScheme.equals("negotiate")) {
      config.setAuthScheme(AUTH_NEGOTIATE);
      config.configure("AllowNTLMFallback=True");
      config.configure("PreAuthenticate=True");
      config.configure("RetryErrorCodes=415");
      config.configure("AutoSetKerberosProps=true");

      String param = context.getInput("kerberosrealm");
      if (!PlatformUtil.isEmpty(param)) {
        config.configure("KerberosRealm=" + param);
      }

      param = context.getInput("kerberoskdc");
      if (!PlatformUtil.isEmpty(param)) {
        config.configure("KerberosKDC=" + param);
      }
    } else if(authScheme.equals("forms")) {
    	config.configure("FormBasedAuth=True");
    }
    
    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
    if (useSystemSspi) {
      config.configure("UseSystemSSPI=" + useSystemSspi);
    }

    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
    if (useNtlmV2) {
      config.configure("UseNTLMV2=" + useNtlmV2);
    }
    
    // If a specific access token is provided, then assign a user authorization.
    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
    	config.configure("Authorization=" + context.getInput("accesstoken"));
    }
    
    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
    }

    String kerberosSpn = context.getInput("kerberosspn");
    if (!PlatformUtil.isEmpty(kerberosSpn)) {
      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
    }

    // Special handling for SharePoint Online settings
    String edition = context.getInput("edition");
    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);

    // specify the AuthScheme
    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
      if (useSso) {
        config.configure("SPOnlineSSO=true");
        config.configure("FollowRedirects=1");
      }
      // The last setAuthScheme call for an online edition, so AUTH_ONLINE is what the config
      // finally receives from this method.
      config.setAuthScheme(AUTH_ONLINE);
    }

    // see if there are cookies to explicitly pass along
    String cookies = context.getInput("cookies");
    if (!PlatformUtil.isEmpty(cookies)) {
      // "*" is replaced by the cookies of the site
      if (cookies.equals("*")) {
        cookies = getSiteCookie(context.getInput("siteurl"));
      }

      // httpcookies needs both the on-premise edition and usesso true.
      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
        config.configure("httpcookies=" + cookies);
      } else {
        config.configure("SPOnlineSecurityCookies=" + cookies);
      }
    }

    // set up a firewall, if needed
    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
      config.resetFirewall();
      config.setFirewallHost(context.getInput("firewall_server"));
      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
      config.setFirewallUser(context.getInput("firewall_user"));
      config.setFirewallPassword(context.getInput("firewall_password"));

      // check firewall type
      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
      if (firewallType.equals("TUNNEL")) {
        config.setFirewallType(1);
      } else if (firewallType.equals("SOCKS4")) {
        config.setFirewallType(2);
      } else if (firewallType.equals("SOCKS5")) {
        config.setFirewallType(3);
      }

    }

    // configure the proxy as needed
    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
      // Proxy settings are applied only when proxy_server is present, after resetProxy.
      config.resetProxy();
      config.setProxyServer(context.getInput("proxy_server"));
      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
      config.setProxyUser(context.getInput("proxy_user"));
      config.setProxyPassword(context.getInput("proxy_password"));
      config.setProxySsl(getProxySslType(context));

      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
      }

      // check proxy auth scheme
      String proxyAuthScheme = "basic";
      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
      }
      if (proxyAuthScheme.equals("basic")) {
        config.setProxyAuthScheme(0);
      } else if (proxyAuthScheme.equals("digest")) {
        config.setProxyAuthScheme(1);
      } else if (proxyAuthScheme.equals("proprietary")) {
        config.setProxyAuthScheme(2);
      } else if (proxyAuthScheme.equals("none")) {
        config.setProxyAuthScheme(3);
      } else if (proxyAuthScheme.equals("ntlm")) {
        config.setProxyAuthScheme(4);
      } else if (proxyAuthScheme.equals("negotiate")) {
        config.setProxyAuthScheme(5);
      }
    }
    else {
      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);

        // Forces auto-detection off unless the OS name contains Windows.
        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
          proxyAuto = false;
        }
        config.setProxyAutoDetect(proxyAuto);
      }
    }

    // check if cert is provided, if so, then default the password and subject if they are empty
    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

      // convert the cert type
      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
      String clientCert = context.getInput("SSLClientCert");
      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

      // An unknown certificate type throws before SynchronizeEvents, SSLIncludeCertChain and
      // UseManagedSecurityAPI are sent.
      if (clientCertType == -1) {
        throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
      }

      // finally set it
      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
    }

    //don't synchronize events
    config.configure("SynchronizeEvents=false");
    // In this overload the certificate-chain setting follows the client certificate instead of
    // preceding authentication.
    config.configure("SSLIncludeCertChain=True");

    // If a "UseManagedSecurityApi" is provided, then configure
    String useManagedSecurityApi = context.getInput("UseManagedSecurityAPI");
    // The value goes through parseBoolean with a false fallback, so the setting reads true or
    // false rather than the input text.
    if (!PlatformUtil.isEmpty(useManagedSecurityApi)) {
      config.configure("UseManagedSecurityAPI=" + PlatformUtil.parseBoolean(useManagedSecurityApi, false));
    }

    //add the Internal Configs, if they exist
    if (context.getInputCount("internalconfig") > 0) {
        // internalconfig strings are still the last ones passed, after the managed-only settings
        // above.
        int numConfigs = context.getInputCount("internalconfig");
        for (int i = 0; i < numConfigs; i++) {
        	config.configure(context.getInputAt("internalconfig", i));
        }
      }
  }
	
	/**
	 * Same sequence as the ConnectionConfig overload, except that UseInternalSecurityAPI is not
	 * read, so that input has no effect on a ConnectionConfigPlain.
	 */
	public static void configureConnection(Context context, ConnectionConfigPlain config) throws InfoException {
	    requireInput("siteurl", context);

	    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
	    config.setUrl(url);

	    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
	    config.setTimeout(timeout);

	    String user = context.getInput("user");
	    config.setUser(user);

	    String password = context.getInput("password");
	    config.setPassword(password);

	    // ssodomain is passed only when non-empty.
	    String spo365 = context.getInput("ssodomain");
	    if (!PlatformUtil.isEmpty(spo365)){
	    	config.configure("SSODomain=" + spo365);
	    }

	    // Specify the level of logging detail
	    String verbosityParam = context.getInput("verbosity");
	    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
	    try {
	      // A verbosity of 2 gives LogLevel=1; errors from this step are swallowed.
	      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
	      config.configure(logLevel);
	    } catch (Exception e) {
	    }

	    String recordToFile = context.getInput("recordtofile");
	    if (!PlatformUtil.isEmpty(recordToFile)) {
	      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
	      config.configure(recordOutput);
	    }

	    // add user agent for gzip header
	    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

	    config.configure("SSLIncludeCertChain=True");

	    // set default auth scheme to None
	    String authScheme = "none";
	    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
	      authScheme = context.getInput("authscheme").toLowerCase();
	    }
	    if (authScheme.equals("basic")) {
	      config.setAuthScheme(AUTH_BASIC);
	    } else if (authScheme.equals("digest")) {
	      config.setAuthScheme(AUTH_DIGEST);
	    } else if (authScheme.equals("proprietary")) {
	      config.setAuthScheme(AUTH_PROPRIETARY);
	    } else if (authScheme.equals("none")) {
	      config.setAuthScheme(AUTH_NONE);
	    } else if (authScheme.equals("ntlm")) {
	      config.setAuthScheme(AUTH_NTLM);
	    } else if (authScheme.equals("negotiate")) {
	      // The negotiate branch adds four fixed settings and the optional realm and KDC.
	      config.setAuthScheme(AUTH_NEGOTIATE);
	      config.configure("AllowNTLMFallback=True");
	      config.configure("PreAuthenticate=True");
	      config.configure("RetryErrorCodes=415");
	      config.configure("AutoSetKerberosProps=true");

	      String param = context.getInput("kerberosrealm");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosRealm=" + param);
	      }

	      param = context.getInput("kerberoskdc");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosKDC=" + param);
	      }
	    } else if(authScheme.equals("forms")) {
	    	config.configure("FormBasedAuth=True");
	    }
	    
	    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
	    if (useSystemSspi) {
	      config.configure("UseSystemSSPI=" + useSystemSspi);
	    }

	    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
	    if (useNtlmV2) {
	      config.configure("UseNTLMV2=" + useNtlmV2);
	    }
	    
	    // If a specific access token is provided, then assign a user authorization.
	    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
	    	config.configure("Authorization=" + context.getInput("accesstoken"));
	    }
	    
	    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
	    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
	    }

	    String kerberosSpn = context.getInput("kerberosspn");
	    if (!PlatformUtil.isEmpty(kerberosSpn)) {
	      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
	    }

	    // Special handling for SharePoint Online settings
	    String edition = context.getInput("edition");
	    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);

	    // specify the AuthScheme
	    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
	      if (useSso) {
	        config.configure("SPOnlineSSO=true");
	        config.configure("FollowRedirects=1");
	      }
	      // Edition sharepointonline or online, in lowercase only, ends with AUTH_ONLINE.
	      config.setAuthScheme(AUTH_ONLINE);
	    }

	    // see if there are cookies to explicitly pass along
	    String cookies = context.getInput("cookies");
	    if (!PlatformUtil.isEmpty(cookies)) {
	      // "*" is replaced by the cookies of the site
	      if (cookies.equals("*")) {
	        cookies = getSiteCookie(context.getInput("siteurl"));
	      }

	      // Without edition sharepointonpremise and usesso true, cookies go to
	      // SPOnlineSecurityCookies.
	      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
	        config.configure("httpcookies=" + cookies);
	      } else {
	        config.configure("SPOnlineSecurityCookies=" + cookies);
	      }
	    }

	    // set up a firewall, if needed
	    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
	      config.resetFirewall();
	      config.setFirewallHost(context.getInput("firewall_server"));
	      // The firewall port text is parsed with no default value.
	      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
	      config.setFirewallUser(context.getInput("firewall_user"));
	      config.setFirewallPassword(context.getInput("firewall_password"));

	      // check firewall type
	      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
	      if (firewallType.equals("TUNNEL")) {
	        config.setFirewallType(1);
	      } else if (firewallType.equals("SOCKS4")) {
	        config.setFirewallType(2);
	      } else if (firewallType.equals("SOCKS5")) {
	        config.setFirewallType(3);
	      }

	    }
	    
	    // configure the proxy as needed
	    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
	      config.resetProxy();
	      config.setProxyServer(context.getInput("proxy_server"));
	      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
	      config.setProxyUser(context.getInput("proxy_user"));
	      config.setProxyPassword(context.getInput("proxy_password"));
	      config.setProxySsl(getProxySslType(context));

	      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
	        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
	      }

	      // check proxy auth scheme
	      String proxyAuthScheme = "basic";
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
	        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
	      }
	      if (proxyAuthScheme.equals("basic")) {
	        // basic is both the default and code 0; an unknown name sets nothing.
	        config.setProxyAuthScheme(0);
	      } else if (proxyAuthScheme.equals("digest")) {
	        config.setProxyAuthScheme(1);
	      } else if (proxyAuthScheme.equals("proprietary")) {
	        config.setProxyAuthScheme(2);
	      } else if (proxyAuthScheme.equals("none")) {
	        config.setProxyAuthScheme(3);
	      } else if (proxyAuthScheme.equals("ntlm")) {
	        config.setProxyAuthScheme(4);
	      } else if (proxyAuthScheme.equals("negotiate")) {
	        config.setProxyAuthScheme(5);
	      }
	    }
	    else {
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
	        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);

	        // Auto-detection is passed as false on any OS name without Windows.
	        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
	          proxyAuto = false;
	        }
	        config.setProxyAutoDetect(proxyAuto);
	      }
	    }

	    // check if cert is provided, if so, then default the password and subject if they are empty
	    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

	      // convert the cert type
	      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
	      String clientCert = context.getInput("SSLClientCert");
	      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
	      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

	      if (clientCertType == -1) {
	        // The exception repeats the raw SSLClientCertType text.
	        throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
	      }

	      // finally set it
	      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
	    }

	    // If any "internalconfig" values are provided, then
	    // we want to read them in, and then pass them along.
	    if (context.getInputCount("internalconfig") > 0) {
	      // Raw internalconfig strings come last, in input order.
	      int numConfigs = context.getInputCount("internalconfig");
	      for (int i = 0; i < numConfigs; i++) {
	        config.configure(context.getInputAt("internalconfig", i));
	      }
	    }
	  }
  
  /**
   * Same sequence as the ConnectionConfig overload applied to a ConnectionConfigLite; like the
   * ConnectionConfigPlain overload it does not read UseInternalSecurityAPI.
   */
  public static void configureConnection(Context context, ConnectionConfigLite config) throws InfoException {
	    requireInput("siteurl", context);

	    String url = joinUrlPath(context.getInput("siteurl"), context.getInput(subsiteColumn));
	    config.setUrl(url);

	    int timeout = (int)BooleanParser.parseNumber(getInputOrDefault("timeout", context, "60"));
	    config.setTimeout(timeout);

	    String user = context.getInput("user");
	    config.setUser(user);

	    String password = context.getInput("password");
	    config.setPassword(password);

	    // SSODomain is sent only when ssodomain has a value.
	    String spo365 = context.getInput("ssodomain");
	    if (!PlatformUtil.isEmpty(spo365)){
	    	config.configure("SSODomain=" + spo365);
	    }
	    
	    // Specify the level of logging detail
	    String verbosityParam = context.getInput("verbosity");
	    int verbosity = PlatformUtil.parseInt(verbosityParam, 0);
	    try {
	      // toAuthIndex maps verbosity 4 and above to 3, so LogLevel never exceeds 3.
	      String logLevel = "LogLevel=" + toAuthIndex(verbosity);
	      config.configure(logLevel);
	    } catch (Exception e) {
	    }

	    String recordToFile = context.getInput("recordtofile");
	    if (!PlatformUtil.isEmpty(recordToFile)) {
	      String recordOutput = "RecordToFile=\"" + recordToFile + "\"";
	      config.configure(recordOutput);
	    }

	    // add user agent for gzip header
	    config.configure("UserAgent=Example Provider Engine - www.provider.example - Accepts: gzip");

	    config.configure("SSLIncludeCertChain=True");

	    // set default auth scheme to None
	    String authScheme = "none";
	    if (!PlatformUtil.isEmpty(context.getInput("authscheme"))) {
	      authScheme = context.getInput("authscheme").toLowerCase();
	    }
	    if (authScheme.equals("basic")) {
	      config.setAuthScheme(AUTH_BASIC);
	    } else if (authScheme.equals("digest")) {
	      config.setAuthScheme(AUTH_DIGEST);
	    } else if (authScheme.equals("proprietary")) {
	      config.setAuthScheme(AUTH_PROPRIETARY);
	    } else if (authScheme.equals("none")) {
	      config.setAuthScheme(AUTH_NONE);
	    } else if (authScheme.equals("ntlm")) {
	      config.setAuthScheme(AUTH_NTLM);
	    } else if (authScheme.equals("negotiate")) {
	      // Negotiate settings are sent only in this branch, together with the optional realm and
	      // KDC.
	      config.setAuthScheme(AUTH_NEGOTIATE);
	      config.configure("AllowNTLMFallback=True");
	      config.configure("PreAuthenticate=True");
	      config.configure("RetryErrorCodes=415");
	      config.configure("AutoSetKerberosProps=true");

	      String param = context.getInput("kerberosrealm");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosRealm=" + param);
	      }

	      param = context.getInput("kerberoskdc");
	      if (!PlatformUtil.isEmpty(param)) {
	        config.configure("KerberosKDC=" + param);
	      }
	    } else if(authScheme.equals("forms")) {
	    	config.configure("FormBasedAuth=True");
	    }
	    
	    boolean useSystemSspi = PlatformUtil.parseBoolean(context.getInput("usesystemsspi"), false);
	    if (useSystemSspi) {
	      config.configure("UseSystemSSPI=" + useSystemSspi);
	    }

	    boolean useNtlmV2 = PlatformUtil.parseBoolean(context.getInput("usentlmv2"), false);
	    if (useNtlmV2) {
	      config.configure("UseNTLMV2=" + useNtlmV2);
	    }
	    
	    // If a specific access token is provided, then assign a user authorization.
	    if(!PlatformUtil.isEmpty(context.getInput("accesstoken"))) {
	    	config.configure("Authorization=" + context.getInput("accesstoken"));
	    }
	    
	    if(!PlatformUtil.isEmpty(context.getInput("kerberostoken"))) {
	    	config.configure("KerberosToken=" + context.getInput("kerberostoken"));
	    }

	    String kerberosSpn = context.getInput("kerberosspn");
	    if (!PlatformUtil.isEmpty(kerberosSpn)) {
	      config.configure("KerberosSPN=\"" + kerberosSpn + "\"");
	    }

	    // Special handling for SharePoint Online settings
	    String edition = context.getInput("edition");
	    boolean useSso = PlatformUtil.parseBoolean(context.getInput("usesso"), false);

	    // specify the AuthScheme
	    if (PlatformUtil.isEmpty(edition) == false && (edition.equals("sharepointonline") || edition.equals("online"))) {
	      if (useSso) {
	        config.configure("SPOnlineSSO=true");
	        config.configure("FollowRedirects=1");
	      }
	      // For an online edition this replaces the earlier scheme choice as the last
	      // setAuthScheme call.
	      config.setAuthScheme(AUTH_ONLINE);
	    }

	    // see if there are cookies to explicitly pass along
	    String cookies = context.getInput("cookies");
	    if (!PlatformUtil.isEmpty(cookies)) {
	      // "*" is replaced by the cookies of the site
	      if (cookies.equals("*")) {
	        cookies = getSiteCookie(context.getInput("siteurl"));
	      }

	      // Case-insensitive on-premise test combined with usesso picks httpcookies.
	      if (PlatformUtil.equalsIgnoreCase(edition, "sharepointonpremise") && useSso) {
	        config.configure("httpcookies=" + cookies);
	      } else {
	        config.configure("SPOnlineSecurityCookies=" + cookies);
	      }
	    }

	    // set up a firewall, if needed
	    if (!PlatformUtil.isEmpty(context.getInput("firewall_server"))) {
	      config.resetFirewall();
	      config.setFirewallHost(context.getInput("firewall_server"));
	      // firewall_port is parsed without a default, then cast to int.
	      config.setFirewallPort((int)BooleanParser.parseNumber(context.getInput("firewall_port")));
	      config.setFirewallUser(context.getInput("firewall_user"));
	      config.setFirewallPassword(context.getInput("firewall_password"));

	      // check firewall type
	      String firewallType = getInputOrDefault("firewall_type", context, "NONE").toUpperCase();
	      if (firewallType.equals("TUNNEL")) {
	        config.setFirewallType(1);
	      } else if (firewallType.equals("SOCKS4")) {
	        config.setFirewallType(2);
	      } else if (firewallType.equals("SOCKS5")) {
	        config.setFirewallType(3);
	      }

	    }
	    
	    // configure the proxy as needed
	    if (!PlatformUtil.isEmpty(context.getInput("proxy_server"))) {
	      config.resetProxy();
	      config.setProxyServer(context.getInput("proxy_server"));
	      config.setProxyPort((int)BooleanParser.parseNumber(context.getInput("proxy_port")));
	      config.setProxyUser(context.getInput("proxy_user"));
	      config.setProxyPassword(context.getInput("proxy_password"));
	      config.setProxySsl(getProxySslType(context));

	      if (!PlatformUtil.isEmpty(context.getInput("proxy_exceptions"))) {
	        config.configure("ProxyExceptionsList=" + context.getInput("proxy_exceptions"));
	      }

	      // check proxy auth scheme
	      String proxyAuthScheme = "basic";
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_authscheme"))) {
	        proxyAuthScheme = context.getInput("proxy_authscheme").toLowerCase();
	      }
	      // Proxy scheme codes 0 to 5 follow the order of the AUTH_ constants; unknown names make
	      // no call.
	      if (proxyAuthScheme.equals("basic")) {
	        config.setProxyAuthScheme(0);
	      } else if (proxyAuthScheme.equals("digest")) {
	        config.setProxyAuthScheme(1);
	      } else if (proxyAuthScheme.equals("proprietary")) {
	        config.setProxyAuthScheme(2);
	      } else if (proxyAuthScheme.equals("none")) {
	        config.setProxyAuthScheme(3);
	      } else if (proxyAuthScheme.equals("ntlm")) {
	        config.setProxyAuthScheme(4);
	      } else if (proxyAuthScheme.equals("negotiate")) {
	        config.setProxyAuthScheme(5);
	      }
	    }
	    else {
	      if (!PlatformUtil.isEmpty(context.getInput("proxy_auto"))) {
	        boolean proxyAuto = PlatformUtil.parseBoolean(context.getInput("proxy_auto"), false);

	        // proxy_auto true becomes false when the OS name lacks Windows.
	        if (!PlatformUtil.contains("Windows", PlatformUtil.getOsName())) {
	          proxyAuto = false;
	        }
	        config.setProxyAutoDetect(proxyAuto);
	      }
	    }

	    // check if cert is provided, if so, then default the password and subject if they are empty
	    if (!PlatformUtil.isEmpty(context.getInput("SSLClientCert"))) {

	      // convert the cert type
	      int clientCertType = PlatformUtil.parseCertType(context.getInput("SSLClientCertType"));
	      String clientCert = context.getInput("SSLClientCert");
	      String clientCertPassword = PlatformUtil.isEmpty(context.getInput("SSLClientCertPassword")) ? "" : context.getInput("SSLClientCertPassword");
	      String clientCertSubject = PlatformUtil.isEmpty(context.getInput("SSLClientCertSubject")) ? "*" : context.getInput("SSLClientCertSubject");

	      // Only the -1 result from parseCertType is rejected; any other code is passed to
	      // setClientCert.
	      if (clientCertType == -1) {
	        throw new InvalidRequestException("The SSLClientCertType value '" + context.getInput("SSLClientCertType") + "' is invalid.");
	      }

	      // finally set it
	      config.setClientCert(clientCertType, clientCert, clientCertPassword, clientCertSubject);
	    }

	    // If any "internalconfig" values are provided, then
	    // we want to read them in, and then pass them along.
	    if (context.getInputCount("internalconfig") > 0) {
	      // internalconfig values are passed last, in the order given.
	      int numConfigs = context.getInputCount("internalconfig");
	      for (int i = 0; i < numConfigs; i++) {
	        config.configure(context.getInputAt("internalconfig", i));
	      }
	    }
	  }

  /**
   * Writes diagnostics for a ConnectionConfigUtc to the log named by logfile, tagged with the
   * ConnectionId input; without logfile nothing is written. For a negotiate connection the
   * KerberosLog value goes out at level 3. The RecordToString value, if non-empty, gets a CRLF
   * appended and goes out at level 2 after formatForLog. Any exception inside is swallowed, so
   * logging never interrupts the caller.
   */
  public static void logConnection(Context context, ConnectionConfigUtc config) throws InfoException {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");

        // A Kerberos entry is written only when getAuthScheme returns AUTH_NEGOTIATE.
        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
	          // log the Kerberos related information if it is called
	          String kerberosLog = config.configure("KerberosLog");
	          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
	        }

	        // configure with a bare name and no equals sign is used here to read a value back as a
	        // string.
	        String recordToString = config.configure("RecordToString");
	        if (!PlatformUtil.isEmpty(recordToString)) {
	          recordToString += "\r\n";
	          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
	        }

      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Same behaviour as the ConnectionConfigUtc overload, for a ConnectionConfigTab.
   */
  public static void logConnection(Context context, ConnectionConfigTab config) throws InfoException {
	    try {
	      String logFile = context.getInput("logfile");
	      if (!PlatformUtil.isEmpty(logFile)) {
	        String connectionId = context.getInput("ConnectionId");

	        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
		          // log the Kerberos related information if it is called
		          String kerberosLog = config.configure("KerberosLog");
		          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
		        }

		        String recordToString = config.configure("RecordToString");
		        if (!PlatformUtil.isEmpty(recordToString)) {
		          recordToString += "\r\n";
		          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
		        }

	      }
	    }
	    catch (Exception ex) {}  // logging errors are ignored
	  }
  
  /**
   * Same behaviour as the ConnectionConfigUtc overload, for a ConnectionConfig; the Kerberos entry
   * precedes the recorded exchange in the log.
   */
  public static void logConnection(Context context, ConnectionConfig config) throws InfoException {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");

        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
          // log the Kerberos related information if it is called
          String kerberosLog = config.configure("KerberosLog");
          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
        }

        String recordToString = config.configure("RecordToString");
        if (!PlatformUtil.isEmpty(recordToString)) {
          recordToString += "\r\n";
          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
        }

      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Same behaviour as the ConnectionConfigUtc overload, for a ConnectionConfigManaged.
   */
  public static void logConnection(Context context, ConnectionConfigManaged config) throws InfoException {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");

        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
          // log the Kerberos related information if it is called
          String kerberosLog = config.configure("KerberosLog");
          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
        }

        String recordToString = config.configure("RecordToString");
        if (!PlatformUtil.isEmpty(recordToString)) {
          recordToString += "\r\n";
          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
        }

      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Same behaviour as the other logConnection overloads, but it declares no checked exception, so
   * the ConnectionConfigLite overload of logConnectionError can also declare none.
   */
  public static void logConnection(Context context, ConnectionConfigLite config) {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");

        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
          // log the Kerberos related information if it is called
          String kerberosLog = config.configure("KerberosLog");
          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
        }

        String recordToString = config.configure("RecordToString");
        if (!PlatformUtil.isEmpty(recordToString)) {
          recordToString += "\r\n";
          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
        }

      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Writes the error message at level 3 after a CRLF and the words Error returned:, only when
   * logfile is set. A null message becomes the text null through string concatenation. Logging
   * failures are swallowed.
   */
  public static void logError(Context context, Exception error) {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");
        LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nError returned:" + error.getMessage() });
      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Same behaviour as the ConnectionConfigUtc overload, for a ConnectionConfigPlain.
   */
  public static void logConnection(Context context, ConnectionConfigPlain config) throws InfoException {
    try {
      String logFile = context.getInput("logfile");
      if (!PlatformUtil.isEmpty(logFile)) {
        String connectionId = context.getInput("ConnectionId");

        if (config.getAuthScheme() == AUTH_NEGOTIATE) {
          // log the Kerberos related information if it is called
          String kerberosLog = config.configure("KerberosLog");
          LogManager.getLog(logFile).log(3, "[Connection: {0}]\t{1}", new String[] { connectionId, "\r\nKerberosLog:" + kerberosLog });
        }

        String recordToString = config.configure("RecordToString");
        if (!PlatformUtil.isEmpty(recordToString)) {
          recordToString += "\r\n";
          LogManager.getLog(logFile).log(2, "[Connection: {0}]\t{1}", new String[] { connectionId, PlatformUtil.formatForLog(recordToString) });
        }

      }
    }
    catch (Exception ex) {}  // logging errors are ignored
  }

  /**
   * Connection diagnostics first, then the error line, so in the log the recorded exchange
   * precedes the error message; both calls swallow their own failures.
   */
  public static void logConnectionError(Context context, ConnectionConfigUtc config, Exception error) throws InfoException {
    logConnection(context, config);
    logError(context, error);
  }

  public static void logConnectionError(Context context, ConnectionConfigTab config, Exception error) throws InfoException {
    logConnection(context, config);
    logError(context, error);
  }

  public static void logConnectionError(Context context, ConnectionConfig config, Exception error) throws InfoException {
    logConnection(context, config);
    logError(context, error);
  }

  public static void logConnectionError(Context context, ConnectionConfigManaged config, Exception error) throws InfoException {
    logConnection(context, config);
    logError(context, error);
  }

  public static void logConnectionError(Context context, ConnectionConfigPlain config, Exception error) throws InfoException {
    logConnection(context, config);
    logError(context, error);
  }

  /**
   * Same two calls as the other logConnectionError overloads, without a throws clause because
   * neither callee declares one for ConnectionConfigLite.
   */
  public static void logConnectionError(Context context, ConnectionConfigLite config, Exception error) {
    logConnection(context, config);
    logError(context, error);
  }
  
  /**
   * Converts a date written in dateTimeFormat, or the same text without hyphens, into
   * spDateFormat. Empty input is returned unchanged. If parsing or formatting throws, the text is
   * returned as it stands after hyphen insertion rather than the original.
   */
  public static String reformatDate(String originalDate) {
    String dateStr = "";

    // if blank, then just return
    if (!PlatformUtil.isEmpty(originalDate)) {
      dateStr = originalDate;
    }
    else {
      return originalDate;
    }

    // Requires more than 8 characters so the substrings 0 to 4, 4 to 6 and 6 to 8 exist: eight
    // digits, a space and a time become the hyphenated form, while a bare 8-digit value is passed
    // to parsing as it is.
    if ((dateStr.indexOf("-") < 0) && (dateStr.length() > 8)) {
      String datePart1 = dateStr.substring(0, 4);
      String datePart2 = dateStr.substring(4, 6);
      String datePart3 = dateStr.substring(6, 8);

      // Everything from index 8 on, such as the space and time, is kept after the inserted
      // hyphens.
      dateStr = datePart1 + "-" + datePart2 + "-" + datePart3 + dateStr.substring(8);
    }

    // invalid dates are returned as-is
    try {
      // Any parse or format failure is caught below, and the method then returns dateStr instead.
      Calendar cal = Calendar.parse(dateStr, dateTimeFormat);
      String dateResult = cal.format(spDateFormat);

      return dateResult;
    }
    catch (Exception ex) {}
    return dateStr;
  }

  /**
   * Parses with Calendar.parseDate, converts to UTC and formats with isoDateFormat. There is no
   * fallback, unlike reformatDate, so a parse failure reaches the caller, and convertValue passes
   * it on for timestamp columns.
   */
  public static String toIsoDate(String spDate) throws InfoException {
    Calendar cal = Calendar.parseDate(spDate, false, true);
    String dateResult = cal.toUtc().format(isoDateFormat);

    return dateResult;
  }

  /**
   * Emits one item per row. Every key of the row becomes a column on the context, including the
   * title and description keys, and pushItem then takes the values under titleColumn and
   * descColumn. Rows must be Hashtables with String keys, or the casts throw ClassCastException.
   */
  public static void addRows(Context context, Vector rows) throws InfoException {
    for (int i = 0; i < rows.size(); i++) {
      Hashtable row = (Hashtable) rows.get(i);

      // loop on the row fields and add the column values
      // to the current row
      Enumeration entries = row.keys();
      while (entries.hasMoreElements()) {
        String entryName = (String) entries.nextElement();
        // A Hashtable holds no null values, so each value here is non-null and concatenation with
        // the empty string gives its text, e.g. the number 5 becomes 5. A row without the title or
        // description key passes the text null to pushItem.
        context.setColumn(entryName, "" + row.get(entryName));
      }

      // make sure to post the default item values for title and description
      context.pushItem("" + row.get(titleColumn), "" + row.get(descColumn));
    }
  }

  public static String toXPathAttribute(String attribName) {
    return "./@" + attribName;
  }

  /**
   * Builds the name-to-id table on first use and returns the same instance afterwards. Ids are
   * decimal strings and each appears once, which lets getListTemplateName search by value.
   */
  private static Hashtable listTemplateMap() {
    if (listTemplateIds == null) {
      listTemplateIds = new Hashtable();
      listTemplateIds.put("GenericList", "100");
      listTemplateIds.put("DocumentLibrary", "101");
      listTemplateIds.put("Survey", "102");
      listTemplateIds.put("Links", "103");
      listTemplateIds.put("Announcements", "104");
      listTemplateIds.put("Contacts", "105");
      listTemplateIds.put("Events", "106");
      listTemplateIds.put("Tasks", "107");
      listTemplateIds.put("DiscussionBoard", "108");
      listTemplateIds.put("PictureLibrary", "109");
      listTemplateIds.put("DataSources", "110");
      listTemplateIds.put("WebTemplateCatalog", "111");
      listTemplateIds.put("UserInformation", "112");
      listTemplateIds.put("WebPartCatalog", "113");
      listTemplateIds.put("ListTemplateCatalog", "114");
      listTemplateIds.put("XMLForm", "115");
      listTemplateIds.put("MasterPageCatalog", "116");
      listTemplateIds.put("NoCodeWorkflows", "117");
      listTemplateIds.put("WorkflowProcess", "118");
      listTemplateIds.put("WebPageLibrary", "119");
      listTemplateIds.put("CustomGrid", "120");
      listTemplateIds.put("DataConnectionLibrary", "130");
      listTemplateIds.put("WorkflowHistory", "140");
      listTemplateIds.put("GanttTasks", "150");
      listTemplateIds.put("Meetings", "200");
      listTemplateIds.put("Agenda", "201");
      listTemplateIds.put("MeetingUser", "202");
      listTemplateIds.put("Decision", "204");
      listTemplateIds.put("MeetingObjective", "207");
      listTemplateIds.put("TextBox", "210");
      listTemplateIds.put("ThingsToBring", "211");
      listTemplateIds.put("HomePageLibrary", "212");
      listTemplateIds.put("Posts", "301");
      listTemplateIds.put("Comments", "302");
      listTemplateIds.put("Categories", "303");
      listTemplateIds.put("ExternalList", "600");
      listTemplateIds.put("IssueTracking", "1100");
      listTemplateIds.put("AdminTasks", "1200");
    }
    return listTemplateIds;
  }

  /**
   * Exact, case-sensitive lookup: DocumentLibrary gives 101, documentlibrary gives null. Hashtable
   * rejects null keys, so a null name throws NullPointerException from containsKey.
   */
  public static String getListTemplateId(String templateName) {
    String result = null;
    Hashtable hash = listTemplateMap();
    if (hash.containsKey(templateName)) {
      result = (String) hash.get(templateName);
    }
    return result;
  }

  /**
   * Reverse lookup by scanning every entry and comparing ids case-insensitively: 101 gives
   * DocumentLibrary. Empty input is returned as given and an unmatched id returns null. Because
   * ids are unique, the Hashtable's enumeration order never changes the answer.
   */
  public static String getListTemplateName(String templateId) {
    if (PlatformUtil.isEmpty(templateId)) {
      return templateId;
    }

    String result = null;

    Hashtable hash = listTemplateMap();
    Enumeration names = hash.keys();
    while (names.hasMoreElements()) {
      String key = (String) names.nextElement();
      if (((String)hash.get(key)).toLowerCase().equals(templateId.toLowerCase())) {
        return key;
      }
    }
    return result;
  }

  /**
   * Parses the named schema, pushes its rows as items through addRows when the reader returns any,
   * and returns the reader's parameters; a schema without rows still returns its parameters.
   */
  public static RequestParams loadSchema(Context context, String schemaName) throws InfoException {
    SchemaReader reader = new SchemaReader();
    reader.parse(schemaName);

    Vector rows = reader.getRows();
    if (rows != null) {
      addRows(context, rows);
    }

    return reader.getParams();
  }

  // determine list location components
  public static ListLocation parseSiteUrl(String siteUrl, String listName, String listUrl) throws InfoException {
    // Starts from a location built from the three arguments as given. It is replaced only when
    // listUrl is non-empty and either the absolute URL contains the list name as a path segment or
    // the list name contains slashes; otherwise the caller gets this one.
    ListLocation retVal = new ListLocation(siteUrl, listName, listUrl);

    // return the root of the site, the list name, and the path within that list
    if (!PlatformUtil.isEmpty(listUrl)) {

      // Check if the List Url is an absolute path, if so, then split up the list URL into its components
      if (listUrl.toLowerCase().startsWith("http://") || listUrl.toLowerCase().startsWith("https://")) {
        // the list name is searched case-insensitively, the parts keep their case
    	String listPath = PlatformUtil.normalizeUrl(listUrl);
        // Matching runs on an uppercased copy while substrings come from listPath, so case is
        // ignored in the search but root and path keep the URL's own case. hostStart skips the
        // scheme so the search begins at the host.
        String listSearch = listPath.toUpperCase();
        int hostStart = listSearch.indexOf("://") + 3;
        String nameSearch = "/" + listName.toUpperCase();
        // Looks for the name as a whole segment followed by a slash: for a URL ending in
        // /s/Docs/a/b and list name Docs, nameIndex lands on the slash before Docs. A segment that
        // only starts with the name, such as /Docs2/, does not match.
        int nameIndex = listSearch.indexOf(nameSearch + "/", hostStart);
        // Fallback for a URL that ends with the list name and has no trailing slash. The length
        // check keeps the match from starting before the host, so a host spelled like the list
        // name is not taken as the list.
        if (nameIndex < 0 && listSearch.endsWith(nameSearch) && listSearch.length() - nameSearch.length() >= hostStart) {
          nameIndex = listSearch.length() - nameSearch.length();
        }
        if (nameIndex >= 0) {
          retVal = new ListLocation();
          // root keeps everything up to and including the slash before the list name, the URL
          // through /s/ in that example.
          retVal.root = listPath.substring(0, nameIndex + 1);
          // Skips the list name plus one separator character, so the example above gives the path
          // "a/b"; a URL that ends with the list name gives "".
          retVal.path = listPath.substring(Math.min(nameIndex + nameSearch.length() + 1, listPath.length()));
          // The list name is kept as passed, not in the casing found in the URL.
          retVal.listName = listName;
        }
      }
      // If not an absolute path, then it could be a relative path to the site path
      else {
    	// the leading segments of the list name are appended to the site URL
    	if (listName.contains("/")) {
    	  // Given siteUrl S and list name f/g/List, the result is root S/f/g/, listName List, and
    	  // the original listUrl as path; a list name without slashes leaves the constructor-built
    	  // location.
    	  String[] listParts = PlatformUtil.split(listName, "/");
    	  if (listParts != null) {
    	    if (listParts.length > 0) {
    	      int numListParts = listParts.length;
    	      int listPartIndex = 0;
    	      retVal = new ListLocation();
    	      retVal.root = siteUrl;
    	      // Ensures one slash between siteUrl and the first appended segment.
    	      if (!retVal.root.endsWith("/")) {
    	        retVal.root += "/";
    	      }
    	      for (listPartIndex = 0; listPartIndex < numListParts-1; listPartIndex++) {
    	        retVal.root += listParts[listPartIndex] + "/";
    	      }
    	      // Only the last segment becomes the list name.
    	      retVal.listName = listParts[numListParts-1];
    	      retVal.path = listUrl;
    	    }
    	  }
    	}
      }
    }
    return retVal;
  }

  // maps the verbosity to a log level from 0 to 3
  public static int toAuthIndex(int verbosity) {
    // Negative values, 0 and 1 give 0; 2 gives 1; 3 gives 2; 4 or more gives 3.
    int result = 0;

    if (verbosity <= 1) {
      result = 0;
    }
    else if (verbosity == 2) {
      result = 1;
    }
    else if (verbosity == 3) {
      result = 2;
    }
    else {
      result = 3;
    }
    return result;
  }

  /**
   * Normalises a value for a column whose type arrives as a java.sql.Types code in text. Empty
   * input becomes the empty string before any conversion, and a missing colType defaults to
   * VARCHAR (12), which leaves the normalised text as is. TIMESTAMP (93) values go through
   * toIsoDate only when non-empty, and BOOLEAN (16) always yields 1 or 0.
   */
  public static String convertValue(String val, String colType) throws InfoException {
    String newVal = "";
    if (!PlatformUtil.isEmpty(val)) {
      newVal = PlatformUtil.normalizeValue(val);
    }

    int fieldType = PlatformUtil.parseInt(colType, Types.VARCHAR);

    // convert DateTimes
    if ((fieldType == Types.TIMESTAMP) && !PlatformUtil.isEmpty(newVal)) {
      newVal = toIsoDate(newVal);
    }
    else if (fieldType == Types.BOOLEAN) {
      // With parseBoolean's false fallback, any text it does not read as true, empty included,
      // becomes 0.
      newVal = PlatformUtil.parseBoolean(newVal, false) ? "1" : "0";
    }
    return newVal;
  }

  /**
   * Turns a platform exception into an InfoException or ignores it. The message is lowercased, and
   * an empty message or one containing any of the three listed codes returns normally without
   * throwing. Otherwise the PlatformErrors entries, also lowercased, are tested as substrings. The
   * first match throws a ThrottledException with the lowercased message, and no match throws an
   * InvalidRequestException wrapping the original exception.
   */
  public static void rethrowPlatformError(Context context, Exception ex) throws InfoException {
    String exMessage = PlatformUtil.getExceptionMessage(ex);
    exMessage = PlatformUtil.toLower(exMessage);

    // errors with these codes are ignored
    if (!PlatformUtil.isEmpty(exMessage) && ((!exMessage.contains("0x82000006") && !exMessage.contains("0x80070002") && !exMessage.contains("0x80131600")))) {
      // errors matching one of the configured platform errors are thrown as a ThrottledException,
      // all others as an InvalidRequestException
      String errMessages = context.getInput("PlatformErrors");
      // Lowercasing both sides makes the match case-insensitive: an entry Server Busy matches a
      // message containing server busy.
      errMessages = PlatformUtil.toLower(errMessages);
      String[] errorMessages = null;
      if (!PlatformUtil.isEmpty(errMessages)) {
        errorMessages = PlatformUtil.splitList(errMessages, true);
      }

      InfoException finalEx = null;

      if (errorMessages != null) {
        // loop on each error message entry and see if we have a match
        for ( String errMessage : errorMessages ) {
          // Matching is by substring, so a short entry can match many messages; the first entry in
          // list order that matches wins and the loop stops.
          if (exMessage.contains(errMessage)) {
            finalEx = new ThrottledException("SharePointException", exMessage);
            break;
          }
        }
      }

      // if nothing, then just rethrow as invalid request
      if (finalEx == null) {
        // The original exception is wrapped, not the lowercased message, so its own text is kept.
        finalEx = new InvalidRequestException(ex);
      }
      throw finalEx;
    }
  }

  private static String getSiteCookie(String siteUrl) {
    if (PlatformUtil.isEmpty(siteUrl)) {
      return "";
    }

    String cookie = "";

    return cookie;
  }
  // ********* Utility methods ********
  private static String joinUrlPath(String siteUrl, String webUrl) {
    // An empty webUrl returns siteUrl untouched. Otherwise a slash is added only when siteUrl
    // lacks a trailing one, and webUrl is appended as given. Callers run requireInput on siteurl
    // first, so siteUrl is non-empty here.
    if (!PlatformUtil.isEmpty(webUrl)) {
      if (siteUrl.endsWith("/")) {
        siteUrl += webUrl;
      }
      else {
        siteUrl += "/" + webUrl;
      }
    }
    return siteUrl;
  }

  /**
   * Maps proxy_ssltype to 0 auto, 1 always, 2 never and 3 tunnel, ignoring case. Only the first
   * value of the input is read, and a missing or unknown value yields 0, the same as auto.
   */
  private static int getProxySslType(Context context) throws InfoException {
    // check proxy server ssl type
    String proxySslType = context.getInputAt("proxy_ssltype", 0);

    int result = 0;
    if (PlatformUtil.equalsIgnoreCase(proxySslType, "auto")) {
      result = 0;
    }
    else if (PlatformUtil.equalsIgnoreCase(proxySslType, "always")) {
      result = 1;
    }
    else if (PlatformUtil.equalsIgnoreCase(proxySslType, "never")) {
      result = 2;
    }
    else if (PlatformUtil.equalsIgnoreCase(proxySslType, "tunnel")) {
      result = 3;
    }
    return result;
  }

  /**
   * Maps loose type names to field type names, ignoring case: string and varchar give Text;
   * decimal, double and float give Number; datetime gives DateTime; url gives URL. Anything else
   * is capitalised, so integer becomes Integer and BOOLEAN becomes Boolean.
   */
  public static String mapFieldType(String fieldType) {
    String finalType = fieldType;
    // specify any mappings and their types
    if (PlatformUtil.equalsIgnoreCase("string", fieldType) || PlatformUtil.equalsIgnoreCase("varchar", fieldType)) {
      finalType = "Text";
    }
    else if (PlatformUtil.equalsIgnoreCase("decimal", fieldType) || PlatformUtil.equalsIgnoreCase("double", fieldType) || PlatformUtil.equalsIgnoreCase("float", fieldType)) {
      finalType = "Number";
    }
    else if (PlatformUtil.equalsIgnoreCase("datetime", fieldType)) {
      finalType = "DateTime";
    }
    else if (PlatformUtil.equalsIgnoreCase("url", fieldType)) {
      finalType = "URL";
    }
    else {
      finalType = capitalize(fieldType);
    }
    return finalType;
  }

  /**
   * Uppercases the first character and lowercases the rest: hELLO gives Hello, and a single a
   * gives A. Empty input is returned unchanged.
   */
  public static String capitalize(String value) {
    if (PlatformUtil.isEmpty(value)) {
      return value;
    }
    String firstLetter = PlatformUtil.toUpper(value.substring(0, 1));
    String restOfName = "";
    if (value.length() > 1) {
      restOfName = PlatformUtil.toLower(value.substring(1));
    }
    return firstLetter + restOfName;
  }

  /**
   * Throws an error coded SharePointException, naming the input, when the value is absent or
   * empty.
   */
  public static void requireInput(String name, Context context) throws InfoException {
    if (PlatformUtil.isEmpty(context.getInput(name))) {
      throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] { name });
    }
  }

  /**
   * Weaker than requireInput: only the count of values is checked, so an input given once with an
   * empty value passes here but would fail requireInput.
   */
  public static void requireInputPresent(String name, Context context) throws InfoException {
    if (context.getInputCount(name) == 0) {
      throw ErrorBuilder.create("SharePointException", "The input, '{0}' must be specified.", new Object[] { name });
    }
  }

  /**
   * A blank input is treated the same as a missing one; for example, an empty timeout gives 60 in
   * configureConnection.
   */
  public static String getInputOrDefault(String name, Context context, String defaultValue) throws InfoException {
    String result = context.getInput(name);
    if (PlatformUtil.isEmpty(result)) {
      result = defaultValue;
    }
    return result;
  }
}

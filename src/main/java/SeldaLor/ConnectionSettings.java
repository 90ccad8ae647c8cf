/*
 * Holds the connection property names and turns a ConnectionContext into the RequestParams that
 * requests are sent with. configure copies each non-blank property into params under its request
 * key and resolves the URL and OData version. For the SHAREPOINTONLINE, SAPBUSINESSONE and
 * SAPBIPLATFORM auth schemes it sets authscheme to NONE and signs in itself, adding cookies or a
 * logon token header. Session cookies are kept in the context under _persist_ keys with an expiry
 * in minutes since the epoch; getPersistState decides whether they can be reused, and
 * clearPersistedCookie resets them. Other static helpers decide which query transformations apply,
 * keep process-wide settings and derive the service root from a URL.
 */
package SeldaLor;

import java.net.URI;
import java.util.Date;

public class ConnectionSettings 
{

  /**
   * Default aggregation formulas, returned by getAggregationFormulas when the AggregationFormulas
   * property is blank.
   */
  public static final String[] aggregateFunctions = {"countdistinct", "average", "sum", "min", "max", "$count"};

  /**
   * Property names read from the ConnectionContext; configure copies each non-blank one into
   * params under its own request key, often lowercase (User becomes user, UseEtags becomes
   * useetags).
   */
  public static final String applyTransformations = "ApplyTransformations";
  public static final String aggregationFormulas = "AggregationFormulas";
  public static final String bindOnNavigations = "BindOnNavigations";
  public static final String callbackUrl = "CallbackUrl";
  public static final String charset = "Charset";
  public static final String collectionFormat = "CollectionFormat";
  public static final String collectionFilterMode = "CollectionFilterMode";
  public static final String columnSize = "ColumnSize";
  public static final String continueOnError = "ContinueOnError";
  public static final String dataFormat = "DataFormat";
  public static final String dateTimeFormat = "DateTimeFormat";
  public static final String dateTimeOffsetFormat = "DateTimeOffsetFormat";
  public static final String dateFormat = "DateFormat";
  public static final String defaultColumnSize = "DefaultColumnSize";
  public static final String minimumColumnSize = "MinimumColumnSize";
  public static final String useDynamicStoredProcedures = "UseDynamicStoredProcedures";
  public static final String excludeSelect = "ExcludeSelect";
  public static final String kerberosSpn = "KerberosSPN";
  public static final String includeDerivedColumns = "IncludeDerivedColumns";
  public static final String includeLinkedColumns = "IncludeLinkedColumns";
  public static final String includeNavigationParentColumns = "IncludeNavigationparentColumns";
  public static final String includeNavigationKeys = "IncludeNavigationKeys";
  public static final String navigationPropertiesAsViews = "NavigationPropertiesAsViews";
  public static final String storedProceduresAsViews = "StoredProceduresAsViews";
  public static final String oAuthAccessToken = "OAuthAccessToken";
  public static final String oAuthAccessTokenSecret = "OAuthAccessTokenSecret";
  public static final String oAuthAccessTokenUrl = "OAuthAccessTokenUrl";
  public static final String oAuthAuthorizationUrl = "OAuthAuthorizationUrl";
  public static final String onlyBindOnNavigations = "OnlyBindOnNavigations";
  public static final String azureAdTenant = "AzureADTenant";
  public static final String azureAdResource = "AzureADResource";
	public static final String oAuthClientId = "OAuthClientId";
  public static final String oAuthClientSecret = "OAuthClientSecret";
  public static final String oAuthGrantType = "OAuthGrantType";
  public static final String oAuthLaunchBrowserCmd = "OAuthLaunchBrowserCmd";
  public static final String oAuthParams = "OAuthParams";
  public static final String oAuthRefreshTokenUrl = "OAuthRefreshTokenURL";
  public static final String oAuthRequestTokenUrl = "OAuthRequestTokenUrl";
  public static final String oAuthVersion = "OAuthVersion";
  public static final String oDataVersion = "ODataVersion";
  public static final String password = "Password";
  public static final String sapCsrfToken = "_sapcsrftoken";
  public static final String sapCookie = "_sapcookie";
  public static final String sapCompanyDb = "SAPCompanyDB";
  public static final String companyDb = "CompanyDB";
  public static final String serverTimeZone = "ServerTimeZone";
  public static final String sharepointSsoDomain = "SharepointSSODomain";
  public static final String sharepointUseSso = "SharepointUseSSO";
  public static final String sortColumns = "SortColumns";
  public static final String supportsBinds = "SupportsBinds";
  public static final String supportsExpand = "SupportsExpand";
  public static final String supportsFormulas = "SupportsFormulas";
  public static final String supportsGetOnPkFilter = "SupportsGetOnPKFilter";
  public static final String supportsLike = "SupportsLike";
  public static final String spCookie = "SPCookie";
  public static final String url = "Url";
  public static final String updateHttpMethod = "UpdateHTTPMethod";
  public static final String useCsrfToken = "UseCSRFToken";
  public static final String useEtags = "UseEtags";
  public static final String useIdUrl = "UseIdUrl";
  public static final String useLowercaseForBearerToken = "UseLowercaseForBearerToken";
  public static final String useDotNetSpaceEscape = "UseDotNETSpaceEscape";
  public static final String user = "User";
  public static final String useClientSidePaging = "UseClientSidePaging";
  public static final String useGmt = "UseGMT";
  public static final String useSimpleNames = "UseSimpleNames";
  public static final String enableAtomicBatchOperations = "EnableAtomicBatchOperations";

  public static final String convertToGmt = "ConvertToGMT";

  //detected values
  public static final String detectedDataFormat = "_DetectedDataFormat";
  public static final String detectedODataVersion = "_DetectedODataVersion";

  public static final boolean autoDetectDataFormat = true;
  public static final boolean autoDetectODataVersion = true;

  
  //persisted properties
  public static final String persistedODataVersion = "_persist_detectedodataversion";
  /**
   * persistedCookie holds the session cookie text and persistedExpires its expiry as a decimal
   * count of minutes since the epoch. getSharePointCookie and getSapBusinessOneCookie set both
   * together, and clearPersistedCookie blanks both.
   */
  public static final String persistedCookie = "_persist_cookie";
  public static final String persistedExpires = "_persist_expires";
  /**
   * Holds the token from applySapBiPlatformLogon; while it is non-blank no new logon is made, and
   * the token is sent as a header on each configure.
   */
  public static final String persistedSapBoToken = "_persist_sapbotoken";

  /**
   * Body of the second SAPBIPLATFORM request: {0} and {1} take the XML-escaped user and password,
   * and {2} takes the auth value read from the first response, unescaped.
   */
  private static final String biAttributesTemplate = "<attrs xmlns=\"http://www.sap.com/rws/bip\">" +
      "  <attr name=\"userName\" type=\"string\">{0}</attr>" +
      "  <attr name=\"password\" type=\"string\">{1}</attr>" +
      "  <attr name=\"auth\" type=\"string\">{2}</attr>" +
      "</attrs>";



  /** Puts each name=value of an OAuthParams value (comma-separated) as OAuthParam:name; they go out with the OAuth requests. */
  public static void putOAuthParams(RequestParams params, String oAuthParamsArray) throws InfoException
  {
    //split on comma
    String[] params_split =PlatformUtils.split(oAuthParamsArray,",");
    String param, key, value;

    for (int x = 0; x < params_split.length; x++) {
      // Rejects an entry with no '=' or one ending in '=', such as "scope" or "scope="; the first
      // bad entry throws after the earlier entries have already been put.
      if (params_split[x].indexOf("=") == -1 || params_split[x].indexOf("=") == params_split[x].length() -1)
      {
        throw ODataErrors.create("Connection", "Invalid parameter. Use the syntax paramname=value.", new Object[0]);
      }

      param = params_split[x];
      // Splits at the first '=', so "a=b=c" gives the name a and the value "b=c".
      key = param.substring(0,params_split[x].indexOf("="));
      value =  param.substring(params_split[x].indexOf("=") + 1, params_split[x].length());

      params.put("OAuthParam:" + key, value);
    }
  }

  /**
   * EntityParser.applyProperties runs first, so any key it sets can still be overwritten by the
   * puts below. The special auth schemes sign in near the end, so their requests already carry the
   * url, credentials and OAuth entries put here.
   */
  public static void configure(Context context, RequestParams params, ConnectionContext connectionContext ) throws InfoException
  {
    EntityParser.applyProperties(params, connectionContext);
    // The lowercased service URL, later passed to getSharePointCookie; it stays empty when neither
    // the connection nor params has a URL.
    String _url = "";

    boolean usingSharePointOnline = false;
    boolean usingSapB1 = false;
    boolean usingSapBi = false;

    // A url already present in params is kept (and is the one signed in to); the connection Url is
    // copied only when params has none.
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.url)) == false && (PlatformUtils.isBlank(params.get("url"))))
    {
      String connectionUrl =  connectionContext.getProperty(ConnectionSettings.url);
      // A metadata document URL is cut back to the service, so "x/svc/$metadata" becomes "x/svc/".
      // The match ignores case, and the index found in the lowercased copy fits the original
      // string.
      if(connectionUrl.toLowerCase().endsWith("$metadata"))
      {
        connectionUrl = connectionUrl.substring(0,connectionUrl.toLowerCase().lastIndexOf("$metadata"));
      }
      params.put("url", connectionUrl);
      params.put("baseurl", connectionUrl);
      _url = connectionUrl.toLowerCase();
    }
    else if (PlatformUtils.isBlank(params.get("url")) == false)
    {
      // A url already in params is only copied, lowercased, into _url; params itself is left
      // unchanged.
      _url = params.get("url").toLowerCase();
    }
    // User and password overwrite params only when they are set; a blank property leaves any
    // earlier params value in place.
    if (PlatformUtils.isBlank(connectionContext.getProperty(password)) == false)
    {
      params.put("password",  connectionContext.getProperty(password));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(user)) == false)
    {
      params.put("user", connectionContext.getProperty(user));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty("authscheme")) == false)
    {
      String authScheme = connectionContext.getProperty("authscheme");
      // These three schemes are not passed on as given: params gets NONE, and a flag selects the
      // sign-in step that runs after the other properties are copied. Any other scheme is passed
      // through unchanged.
      if (authScheme.equalsIgnoreCase("SHAREPOINTONLINE"))
      {
        params.put("authscheme", "NONE");
        usingSharePointOnline = true;
      }
      else if (authScheme.equalsIgnoreCase("SAPBUSINESSONE"))
      {
        params.put("authscheme", "NONE");
        usingSapB1 = true;
      }
      else if (authScheme.equalsIgnoreCase("SAPBIPLATFORM"))
      {
        params.put("authscheme", "NONE");
        usingSapBi = true;
      }
      else
        params.put("authscheme", authScheme);
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(useIdUrl)) == false)
    {
      // UseIdUrl is inverted: UseIdUrl=true puts useprimarykeys "false".
      params.put("useprimarykeys", "" + !PlatformUtils.toBoolean(connectionContext.getProperty(useIdUrl), false));
    }
    if(PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.kerberosSpn)) == false)
    {
      params.put("kerberosspn", connectionContext.getProperty(ConnectionSettings.kerberosSpn));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(charset)) == false)
    {
      params.put("charset", connectionContext.getProperty(charset));
    }
    // A DataFormat of AUTO puts no format, leaving that key unset.
    if(PlatformUtils.isBlank(connectionContext.getProperty(dataFormat)) == false && PlatformUtils.equalsIgnoreCase(connectionContext.getProperty(dataFormat),"AUTO") == false)
    {
      params.put("format", connectionContext.getProperty(dataFormat));
    }

    // The version is chosen in this order: an explicit non-AUTO ODataVersion, which is also stored
    // under the persisted key; else a version persisted earlier in the context; else "auto".
    if (PlatformUtils.isBlank(connectionContext.getProperty(oDataVersion)) == false && (connectionContext.getProperty(oDataVersion).toUpperCase().equals("AUTO") == false))
    {
      params.put("odataversion", connectionContext.getProperty(oDataVersion));
      //persist the explicitly set version
      params.put(persistedODataVersion, connectionContext.getProperty(oDataVersion));
    }
    else if (PlatformUtils.isBlank(connectionContext.getProperty(persistedODataVersion)) == false)
    {
      params.put("odataversion", connectionContext.getProperty(persistedODataVersion));
    }
    else
    {
      params.put("odataversion", "auto");
    }

    // Each OAuth property below is copied only when non-blank, sometimes under a different key:
    // OAuthClientId goes out as OAuthClientID and OAuthVersion as version.
    if (PlatformUtils.isBlank(connectionContext.getProperty(oAuthAccessToken)) == false)
    {
      params.put("OAuthAccessToken", connectionContext.getProperty(oAuthAccessToken));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthAccessTokenSecret)) == false)
    {
      params.put("OAuthAccessTokenSecret", connectionContext.getProperty(ConnectionSettings.oAuthAccessTokenSecret));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthClientId)) == false)
    {
      params.put("OAuthClientID", connectionContext.getProperty(ConnectionSettings.oAuthClientId));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthClientSecret)) == false)
    {
      params.put("OAuthClientSecret", connectionContext.getProperty(ConnectionSettings.oAuthClientSecret));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthVersion)) == false)
    {
      params.put("version", connectionContext.getProperty(ConnectionSettings.oAuthVersion));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthAuthorizationUrl)) == false)
    {
      params.put("OAuthAuthorizationUrl", connectionContext.getProperty(ConnectionSettings.oAuthAuthorizationUrl));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthAccessTokenUrl)) == false)
    {
      params.put("OAuthAccessTokenUrl", connectionContext.getProperty(ConnectionSettings.oAuthAccessTokenUrl));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthRequestTokenUrl)) == false)
    {
      params.put("OAuthRequestTokenUrl", connectionContext.getProperty(ConnectionSettings.oAuthRequestTokenUrl));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthParams)) == false)
    {
      // Each OAuthParams entry becomes an OAuthParam:name key; a malformed entry throws
      // InfoException and stops configure.
      putOAuthParams(params, connectionContext.getProperty(ConnectionSettings.oAuthParams));
    }

    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthLaunchBrowserCmd)) == false)
    {
      params.put("launch_browser_cmd", connectionContext.getProperty(ConnectionSettings.oAuthLaunchBrowserCmd));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.oAuthGrantType)) == false)
    {
      // The grant type is sent uppercased, so "code" and "CODE" give the same value.
      params.put("GrantType", connectionContext.getProperty(ConnectionSettings.oAuthGrantType).toUpperCase());
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.callbackUrl)) == false)
    {
      params.put("CallbackUrl", connectionContext.getProperty(ConnectionSettings.callbackUrl));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.sortColumns)) == false)
    {
      params.put("sortcolumns", connectionContext.getProperty(ConnectionSettings.sortColumns));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.useEtags)) == false)
    {
      params.put("useetags", connectionContext.getProperty(ConnectionSettings.useEtags));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.sapCookie)) == false)
    {
      EntityParser.applyCookie(connectionContext.getProperty(ConnectionSettings.sapCookie), params);
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.collectionFormat)) == false)
    {
      params.put("collectionformat", connectionContext.getProperty(ConnectionSettings.collectionFormat));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty("_odataserviceurl")) == false)
    {
      params.put("_odataserviceurl", connectionContext.getProperty("_odataserviceurl"));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty("FeedURL")) == false)
    {
      String feedurl = connectionContext.getProperty("FeedURL");
      // Only one trailing "/" is dropped, and the result goes into both FeedURL and DirectURL.
      if (feedurl.endsWith("/"))
      {
        feedurl = feedurl.substring(0, feedurl.length() - 1);
      }
      params.put("FeedURL", feedurl);
      params.put("DirectURL", feedurl);
    }
    
    if (usingSharePointOnline == true) {
      // Null credentials become "" so that getSharePointCookie reports the missing user or
      // password through its own error.
      String tempPassword = connectionContext.getProperty(ConnectionSettings.password) == null ? "" : connectionContext.getProperty(ConnectionSettings.password);
      String tempUser = connectionContext.getProperty(ConnectionSettings.user) == null ? "" : connectionContext.getProperty(ConnectionSettings.user);
      String cookie = getSharePointCookie(tempUser, tempPassword, _url, connectionContext, params);
      // The cookie is split at its first '=' into a name and a value for applyNameValue; a blank
      // cookie, or one without '=', leaves usesponlineauth unset.
      if (!PlatformUtils.isBlank(cookie) && cookie.indexOf('=') > -1) {
        EntityParser.applyNameValue(params, cookie.substring(0, cookie.indexOf('=')), cookie.substring(cookie.indexOf('=') + 1));
        params.put("usesponlineauth", "true");
      }
    }
    else if (usingSapB1 == true)
    {
      // These sign-ins run after the url, user, password and OAuth keys are in params, because
      // their requests are sent with the same params.
      applySapBusinessOneSession(context, connectionContext, params);
    }
    else if (usingSapBi == true)
    {
      applySapBiPlatformLogon(context, connectionContext, params);
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.supportsExpand)) == false)
    {
      params.put("supportsexpand", connectionContext.getProperty(ConnectionSettings.supportsExpand));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.useLowercaseForBearerToken)) == false)
    {
      params.put("UseLowerCaseForBearerToken", connectionContext.getProperty(ConnectionSettings.useLowercaseForBearerToken));
    }
    if (PlatformUtils.isBlank(connectionContext.getProperty(ConnectionSettings.useDotNetSpaceEscape)) == false)
    {
      params.put("UseDotNETSpaceEscape", connectionContext.getProperty(ConnectionSettings.useDotNetSpaceEscape));
    }

    // EnableAtomicBatchOperations is always put, and defaults to "true" when the property is
    // blank.
    params.put(ConnectionSettings.enableAtomicBatchOperations, PlatformUtils.defaultIfBlank(connectionContext.getProperty(ConnectionSettings.enableAtomicBatchOperations), "true"));
  }

  /**
   * Picks the cookie in this order: a non-blank authcookie property, as given; a new cookie from
   * SharePointAuth.getCookie when getPersistState reports "old", stored with its expiry only if
   * non-blank; otherwise the persisted cookie, which is still fresh. A blank user or password
   * throws before any of this.
   */
  public static String getSharePointCookie(String user, String password, String url, ConnectionContext connectionContext, RequestParams params) throws InfoException
  {
    if (PlatformUtils.isBlank(user) == false && PlatformUtils.isBlank(password) == false)
    {
      String cookie = "";
      if (!PlatformUtils.isBlank(connectionContext.getProperty("authcookie"))) {
        cookie = connectionContext.getProperty("authcookie");
      } else if (getPersistState(connectionContext).equals("old")) {
        cookie = SharePointAuth.getCookie(user, password, url, PlatformUtils.defaultIfBlank(connectionContext.getProperty(sharepointSsoDomain), ""), connectionContext.getBooleanProperty(sharepointUseSso, false), params);
        if (!PlatformUtils.isBlank(cookie))
        {
          long expiresTime = getCookieExpiry(connectionContext);
          connectionContext.setProperty(persistedExpires, "" + expiresTime);
          connectionContext.setProperty(persistedCookie, cookie);
        }
      }else
      {
        cookie =  connectionContext.getProperty(persistedCookie);
      }
      return cookie;
    }
    else
      throw ODataErrors.create("Connection", "A user and password must be specified to use SharePoint Online Authentication.", new Object[0]);
  }

  /**
   * Logs on only when no token is persisted and both user and password are set. A first request to
   * the host's fixed logon path returns an auth value, and a second request, posting the attribute
   * template, returns the logon token. If either step yields nothing, the token stays blank and no
   * header is added.
   */
  public static void applySapBiPlatformLogon(Context context, ConnectionContext connectionContext, RequestParams params) throws InfoException
  {
    if (PlatformUtils.isBlank(connectionContext.getProperty(persistedSapBoToken)) && PlatformUtils.isBlank(connectionContext.getProperty(user)) == false && PlatformUtils.isBlank(connectionContext.getProperty(password)) == false)
    {
      String uri = "";
      try {
        URI baseUrl = new URI(connectionContext.getProperty(url));
        // Keeps only the scheme, host and port of the Url, so a Url on port 8443 with path /odata
        // keeps ":8443" and drops "/odata"; a port of -1 means none was given and is left out.
        uri = baseUrl.getScheme() + "://" + baseUrl.getHost() + (baseUrl.getPort() == -1 ? "" : ":" + baseUrl.getPort()) + "/biprws/logon/long";
      }catch(Exception ex)
      {
        // A Url that URI cannot parse, or a null one, becomes an InfoException with code 500.
        throw new InfoException("500", PlatformUtils.messageOf(ex));
      }

      params.put("url", uri);
      RequestParams[] resultSet = context.execute(new BiLogonRequest(), params);
      String auth = null;
      // A null or empty result leaves auth null, which skips the token request.
      if (resultSet != null && resultSet.length > 0)
      {
         String content = resultSet[0].get("content");
         if (PlatformUtils.isBlank(content) == false && content.indexOf("<attr name=\"auth\"") > -1)
         {
           // The auth value is the text between the first '>' after the attribute's start and the
           // first "</" after that, so <attr name="auth" type="string">V</attr> gives V.
           content = content.substring(content.indexOf("<attr name=\"auth\""));
           content = content.substring(content.indexOf('>') + 1, content.indexOf("</"));
           auth = content;
         }
      }

      if (auth != null)
      {
        params.put("postdata", PlatformUtils.format(biAttributesTemplate, new String[]{PlatformUtils.escapeXml(connectionContext.getProperty(user)), PlatformUtils.escapeXml(connectionContext.getProperty(password)), auth}));
        resultSet = context.execute(new BiTokenRequest(), params);
        if (resultSet != null && resultSet.length > 0)
        {
          String content = resultSet[0].get("content");
          // The attribute is named logonToken; its name is matched without regard to case.
          if (PlatformUtils.isBlank(content) == false && content.toLowerCase().indexOf("<attr name=\"logontoken\"") > -1)
          {
            // The attribute is found in a lowercased copy; for plain ASCII text toLowerCase keeps
            // the length, so the index also fits the original text.
            content = content.substring(content.toLowerCase().indexOf("<attr name=\"logontoken\""));
            content = content.substring(content.indexOf('>') + 1, content.indexOf("</"));
            connectionContext.setProperty(persistedSapBoToken, content);
          }
        }
      }
      // postdata and url are removed once the requests have returned, so neither stays in params.
      params.remove("postdata");
      params.remove("url");
    }

    if (PlatformUtils.isBlank(connectionContext.getProperty(persistedSapBoToken)) == false)
    {
      // Added as a header:name and header:value pair on each configure, whether the token was just
      // obtained or persisted earlier.
      params.add("header:name", "X-SAP-LogonToken");
      params.add("header:value", connectionContext.getProperty(persistedSapBoToken));
    }
  }

  public static void applySapBusinessOneSession(Context context, ConnectionContext connectionContext, RequestParams params) throws InfoException
  {
    // SAPCompanyDB takes precedence over CompanyDB when both are set.
    String _companyDb = !PlatformUtils.isBlank(connectionContext.getProperty(sapCompanyDb)) ? connectionContext.getProperty(sapCompanyDb) : connectionContext.getProperty(companyDb);
    String tempPassword = connectionContext.getProperty(ConnectionSettings.password) == null ? "" : connectionContext.getProperty(ConnectionSettings.password);
    String tempUser = connectionContext.getProperty(ConnectionSettings.user) == null ? "" : connectionContext.getProperty(ConnectionSettings.user);
    String cookies = getSapBusinessOneCookie(tempUser, tempPassword, _companyDb, connectionContext, params, context);
    //one name=value cookie per line
    String[] cookieArray = PlatformUtils.splitWithTrim(cookies, true, "\r\n");

    for (int x = 0; x < cookieArray.length; x++)
    {
      EntityParser.applyNameValue(params, cookieArray[x].substring(0, cookieArray[x].indexOf('=')), cookieArray[x].substring(cookieArray[x].indexOf('=') + 1));
    }
  }



  /**
   * Needs user, password and company all non-blank. The cookie comes from, in order: authcookie,
   * as given; a new login when the persisted state is "old", storing the returned cookies and
   * their expiry only when non-blank; otherwise the persisted cookie.
   */
  public static String getSapBusinessOneCookie(String user, String password, String companyDb, ConnectionContext connectionContext, RequestParams params, Context context) throws InfoException
  {
    if (PlatformUtils.isBlank(user) || PlatformUtils.isBlank(password) || PlatformUtils.isBlank(companyDb)) {
      throw SapErrorFactory.create("Connection", "A user, password, and SAP company must be spedified to connect to SAP Business One.", new Object[0]);
    }
    String cookie = null;
    if (!PlatformUtils.isBlank(connectionContext.getProperty("authcookie"))) {
      cookie = connectionContext.getProperty("authcookie");
    } else if (getPersistState(connectionContext).equals("old"))
    {
      // An existing persisted session is logged out before a new login is sent.
      if(!PlatformUtils.isBlank(connectionContext.getProperty("_persist_cookie")))
      {
        context.execute(new LogoutRequest(), params);
      }

      params.put("companydb", companyDb);
      RequestParams[] resultSet = context.execute(new SapLoginRequest(), params);
      // Only the first result's cookies field is read; an empty result leaves cookie null, and
      // nothing is persisted.
      if (resultSet.length > 0 && resultSet[0].get("cookies") != null)
      {
        cookie = resultSet[0].get("cookies");
      }
      if (!PlatformUtils.isBlank(cookie))
      {
        long expiresTime = getCookieExpiry(connectionContext);
        connectionContext.setProperty(persistedExpires, "" + expiresTime);
        connectionContext.setProperty(persistedCookie, cookie);
      }
    }else
    {
      cookie = connectionContext.getProperty(persistedCookie);
    }
    return cookie;
  }

  public static int getSessionTimeoutMinutes(ConnectionContext connectionContext)
  {
    // Session length in minutes: 1440 by default and 30 for SAPBUSINESSONE. getPersistState halves
    // it for its refresh margin, and getCookieExpiry adds it to the current time.
    int expireMinutes = 1440;
    if(PlatformUtils.equalsIgnoreCase("SAPBUSINESSONE",connectionContext.getProperty("authscheme")))
    {
      expireMinutes = 30;
    }

    return expireMinutes;
  }

  public static long getCookieExpiry(ConnectionContext connectionContext) throws InfoException
  {
    //expiry in minutes since epoch
    int expireMinutes = getSessionTimeoutMinutes(connectionContext);

    // A non-blank SPCookie replaces the timeout with its integer value.
    if (!PlatformUtils.isBlank(connectionContext.getProperty(spCookie))) {
      expireMinutes = connectionContext.getIntProperty(spCookie, expireMinutes);
    }

    long currentTime = new Date().getTime();
    // Milliseconds become whole minutes since the epoch: 1,700,000,000,000 ms is 28,333,333
    // minutes, so a 1440 timeout gives 28,334,773.
    long expiresTime =  (currentTime / 1000) / 60;
    return expiresTime + expireMinutes;
  }

  /**
   * "new" means a persisted cookie exists and expires more than the margin from now: 30 minutes,
   * or half the session timeout when that is shorter (15 for SAP Business One). Anything else,
   * including exactly the margin, is "old". A non-numeric expiry makes parseLong throw.
   */
  public static String getPersistState(ConnectionContext connectionContext) throws InfoException
  {
    String state = "old";
    if (PlatformUtils.isBlank(connectionContext.getProperty(persistedExpires)) == false && PlatformUtils.isBlank(connectionContext.getProperty(persistedCookie)) == false)
    {
      // stored as minutes since epoch 
      long expireMinutes = Long.parseLong(connectionContext.getProperty(persistedExpires));
      long currentTime = new Date().getTime();
      currentTime = (currentTime / 1000) / 60;
      // With the default 1440 the margin is min(30, 720) = 30, so a cookie that expires 31 minutes
      // from now is reused. For SAPBUSINESSONE it is min(30, 15) = 15, so a 30-minute cookie is
      // replaced once 15 minutes have passed.
      if (expireMinutes - currentTime > Math.min(30, getSessionTimeoutMinutes(connectionContext) / 2))
      {
        state = "new";
      } else
      {
        state = "old";
      }

    }
    else {
      state = "old";
    }
    return state;
  }

  /**
   * Logs out only when a cookie is persisted, then blanks both the cookie and the expiry, so the
   * next getPersistState returns "old" and a new sign-in follows.
   */
  public static void clearPersistedCookie(Context context, ConnectionContext connectionContext, RequestParams params) throws InfoException {
    if (!PlatformUtils.isBlank(connectionContext.getProperty(persistedCookie))) {
      context.execute(new LogoutRequest(), params);
    }
    connectionContext.setProperty(persistedCookie, "");
    connectionContext.setProperty(persistedExpires, "");
  }

  private static boolean isAggregateMode(String applyTransformations)
  {
    // "All" turns aggregation on and "Off" turns it off; any other value turns it on when it
    // contains "aggregate" in any case, as in "Filter,Aggregate".
    if( PlatformUtils.equalsIgnoreCase(applyTransformations,"All"))
    {
      return true;
    }
    else if (PlatformUtils.equalsIgnoreCase(applyTransformations, "Off"))
    {
      return false;
    }else 
     if(applyTransformations.toLowerCase().contains("aggregate"))
    {
      return true;
    }
    
    return false;
     
  }

  /**
   * Like isAggregateMode for one transformation: "All" and "Off" first, else whether the list
   * names it ("Filter,GroupBy").
   */
  private static boolean isTransformationMode(String applyTransformations, String transformation)
  {
    if (PlatformUtils.equalsIgnoreCase(applyTransformations, "All"))
      return true;
    if (PlatformUtils.equalsIgnoreCase(applyTransformations, "Off"))
      return false;
    // Only the setting is lowercased, so the transformation must be passed in lowercase; "GroupBy"
    // in the setting then matches "groupby".
    return applyTransformations.toLowerCase().contains(transformation);
  }

  public static boolean shouldApplyAggregate(SharePointService service, String defaultFile)
  {
    // The first available source decides: the ApplyTransformations property, then the HTTPTestFile
    // property, then defaultFile. The last two are checked by FileCheckUtil.supportsAggregate.
    String mode = service.getProperty(applyTransformations);
    if(PlatformUtils.isBlank(mode) == false)
    {
      return isAggregateMode(mode);
    }else if(PlatformUtils.isBlank(service.getProperty("HTTPTestFile")) ==false)
    {
      return FileCheckUtil.supportsAggregate(service.getProperty("HTTPTestFile"));
    }
    else
    {
      return FileCheckUtil.supportsAggregate(defaultFile);
    }
  }

  public static boolean shouldApplyGroupBy(SharePointService service, String defaultFile)
  {
    // Same precedence as shouldApplyAggregate, with "groupby" and FileCheckUtil.supportsGroupBy.
    String mode = service.getProperty(applyTransformations);
    if(PlatformUtils.isBlank(mode) == false)
    {
      return isTransformationMode(mode, "groupby");
    }else if(PlatformUtils.isBlank(service.getProperty("HTTPTestFile")) ==false)
    {
      return FileCheckUtil.supportsGroupBy(service.getProperty("HTTPTestFile"));
    }
    else
    {
      return FileCheckUtil.supportsGroupBy(defaultFile);
    }
  }

  public static boolean shouldApplyFilter(SharePointService service, String defaultFile)
  {
    // Same precedence as shouldApplyAggregate, with "filter" and FileCheckUtil.supportsFilter.
    String mode = service.getProperty(applyTransformations);
    if(PlatformUtils.isBlank(mode) == false)
    {
      return isTransformationMode(mode, "filter");
    }else if(PlatformUtils.isBlank(service.getProperty("HTTPTestFile")) == false)
    {
      return FileCheckUtil.supportsFilter(service.getProperty("HTTPTestFile"));
    }
    else
    {
      return FileCheckUtil.supportsFilter(defaultFile); 
    }
  }

  public static boolean shouldApplyCompute(SharePointService service,String defaultFile)
  {
    // Same precedence as shouldApplyAggregate, with "compute" and FileCheckUtil.supportsCompute.
    String mode = service.getProperty(applyTransformations);
    if(PlatformUtils.isBlank(mode) == false)
    {
      return isTransformationMode(mode, "compute");
    }else if(PlatformUtils.isBlank(service.getProperty("HTTPTestFile")) == false)
    {
      return FileCheckUtil.supportsCompute(service.getProperty("HTTPTestFile"));
    }
    else
    {
      return FileCheckUtil.supportsCompute(defaultFile);
    }
  }

  public static String[] getAggregationFormulas(SharePointService service)
  {
    if(PlatformUtils.isBlank(service.getProperty(aggregationFormulas)) == false)
    {
      // A non-blank AggregationFormulas property replaces the defaults entirely and is split into
      // trimmed entries.
      return PlatformUtils.splitTrimmed(service.getProperty(aggregationFormulas), true);
    }
    else
    {
      // Returns the shared static array itself, so writes to the result change the defaults for
      // every later caller.
      return aggregateFunctions;
    }
  }

  /** Process-wide settings given with applySetting (UseManagedSecurityAPI, UseFIPSCompliantAPI, ...). */
  private static final java.util.concurrent.ConcurrentHashMap<String, String> processSettings = new java.util.concurrent.ConcurrentHashMap<String, String>();

  /** Sets a process-wide setting given as "Name=Value"; a bare name reads as "true". */
  public void applySetting(String setting)
  {
    if (PlatformUtils.isBlank(setting))
      return;
    int eq = setting.indexOf('=');
    // The name is trimmed and lowercased, and the value only trimmed, so " UseFIPSCompliantAPI =
    // True " stores usefipscompliantapi as "True". A later call with the same name replaces the
    // value.
    String name = (eq < 0 ? setting : setting.substring(0, eq)).trim().toLowerCase();
    processSettings.put(name, eq < 0 ? "true" : setting.substring(eq + 1).trim());
    // Within this method only UseFIPSCompliantAPI takes effect at once, copying its parsed value
    // into CryptoSettings.fipsMode; other settings are only stored for getSetting.
    if (name.equals("usefipscompliantapi"))
      CryptoSettings.fipsMode = PlatformUtil.parseBoolean(processSettings.get(name), false);
  }

  /** A process-wide setting, or null. */
  public static String getSetting(String name)
  {
    // The lookup name is lowercased but not trimmed, to match keys as applySetting stores them.
    return name == null ? null : processSettings.get(name.toLowerCase());
  }

  /**
   * The root of the OData service a feed URL belongs to, ending in "/": the FeedURL itself in
   * feed mode, the URL up to and including "/_api/" for a SharePoint site, else the URL without
   * a trailing $metadata.
   */
  public static String getServiceRoot(AuthSettings settings, String url)
  {
    String u = url == null ? "" : url.trim();
    // A non-blank FeedURL in settings replaces the given URL entirely, and it is not trimmed.
    if (settings != null && !PlatformUtils.isBlank(settings.get("FeedURL")))
      u = settings.get("FeedURL");
    // Cuts after "/_api/", which is 6 characters, so "x/site/_api/web/lists" gives "x/site/_api/";
    // a URL ending in "/_api" just gains "/".
    int api = u.toLowerCase().indexOf("/_api/");
    if (api >= 0)
      return u.substring(0, api + 6);
    if (u.toLowerCase().endsWith("/_api"))
      return u + "/";
    // "$metadata" is 9 characters, so "x/svc/$metadata" becomes "x/svc/"; every return path ends
    // in "/".
    if (u.toLowerCase().endsWith("$metadata"))
      u = u.substring(0, u.length() - 9);
    return u.endsWith("/") ? u : u + "/";
  }

  /** The service root as an absolute URI without its trailing "/", as entity ids start with it. */
  public static String getServiceUri(AuthSettings settings, String url)
  {
    // getServiceRoot always ends in "/", so exactly one slash is removed: "x/svc/" gives "x/svc".
    String root = getServiceRoot(settings, url);
    return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
  }
}


/*
 * Sets up a service connection for one configuration name and endpoint, and builds request callers
 * that carry the current HTTP request details, proxy settings and SSL settings. The constructor
 * creates an event dispatcher, a request builder on top of it and a DefaultServiceConnection. It
 * then copies several configuration values into static fields that every instance shares. Static
 * helpers fill the "_input" item of a caller's request context from a map or a record and commit
 * it. Registered cursors, their arguments and their result slots are kept in three static parallel
 * vectors addressed by index.
 */
package SeldaLor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class RsbConnectionManager extends ConnectionManager
{
    static final String EMPTY = "";
    static final String CACHE_EXTENSION = ".cache";
    static final String CACHE_MARKER = "x";
    static final String LOCAL_CACHE_URL = "rsbcache://local/";
    public static final String VERSION = "v2";
    static final String INVALID_SNO = "INVALID_UNDEFINED_SNO";
    public static final String OPS_NAMESPACE = "http://www.vendor.example/ns?RsbOps/" + VERSION + "/";
    public static final String ANONYMOUS_OPS_NAMESPACE = "http://www.vendor.example/ns?RsbOps/" + VERSION + "/anonymous/";

    /**
     * Static, so the most recently constructed instance decides this for every instance.
     */
    public static boolean useNativeJavaCaller = false;

    public static String hostName = "";
    public static String userName = "";
    public static String password = "";
    public static String catalog = "";
    public static String database = "";
    public static String schema = "";
    public static String proxyUrl = "";
    
    public static String sessionId = "";

    public static String sessionToken = "";
    /**
     * Static, and overwritten only when the parse_querystring_for_post_request setting is present
     * and not empty.
     */
    public static boolean parseQueryStringForPost = true;

    private static Set cachedNames = null;
    private File[] tempFiles = null;
    public static String platform = "Java";

    private String configName = null;
    private String endpointUrl = null;
    private RequestBuilder requestBuilder = null;
    private EventDispatcher resourceManager = null;
    /**
     * Starts as INVALID_SNO and is copied into each caller's settings as its serial number.
     */
    private String sno = INVALID_SNO;
    private int retryCount = 0;
    private ServiceConnection connection = null;
    /**
     * Shared across all instances and returned directly by getRegistry.
     */
    private static Hashtable registry = new Hashtable();

    /**
     * Entry j of each of these three vectors belongs to the same registered cursor, so they must
     * always grow and reset together.
     */
    private static Vector callerClasses = new Vector();
    private static Vector callerArguments = new Vector();
    private static Vector callerResults = new Vector();
    /**
     * Initialize the connection manager
     * 
     * @param configurationName the configuration settings
     * @param xmlDefinition the endpoint location
     * @throws InfoException if the connection cannot be set up
     */
    public RsbConnectionManager(String configurationName, String xmlDefinition)
            throws InfoException
    {
        // A null configuration name becomes the empty string, so ConfigParser and later lookups
        // always get a non-null name.
        if (configurationName == null) {
            configName = "";
        } else {
            configName = configurationName;
        }
        endpointUrl = xmlDefinition;
        
        ConfigParser config = new ConfigParser(configName);

        resourceManager = new EventDispatcher(this);

        requestBuilder = new RequestBuilder(resourceManager);

        // The connection is built on the request builder, which is built on the dispatcher, so the
        // order of these three lines matters.
        connection = new DefaultServiceConnection(endpointUrl, requestBuilder);

        // assign static/global flag
        useNativeJavaCaller = "true".equalsIgnoreCase(
                PlatformUtil.coalesce(config.get("use_native_java_caller"),
                        SystemConfig.get("use_native_java_caller")));

        String platform = PlatformUtil.coalesce(
                config.get("platform"), SystemConfig.get("platform"));

        // if null, keep default "Java"
        if (platform != null) {
            if (platform.equalsIgnoreCase("google_app_engine")) {
                // Google App Engine always uses the native Java caller
                useNativeJavaCaller = true;
            }

            // this.platform refers to the static field, so this value is shared by every instance.
            this.platform = platform;
        }

        String flagMode = PlatformUtil.coalesce(
                config.get("use_managed_security_api"),
                SystemConfig.get("use_managed_security_api"));

        // The managed security flag is applied only when present and not empty, passed as a
        // name=value string.
        if (!PlatformUtil.isNullOrEmpty(flagMode)) {
            new ConnectionSettings().applySetting(
                    "UseManagedSecurityAPI=" + flagMode);
        }

         String flag = PlatformUtil.coalesce(
                 config.get("parse_querystring_for_post_request"),
                 SystemConfig.get("parse_querystring_for_post_request"));
         
         if (!PlatformUtil.isNullOrEmpty(flag)) {
             // true is passed as the default to parseBoolean here.
             parseQueryStringForPost = PlatformUtil.parseBoolean(
                     flag, true);
         }
    }

    public ServiceConnection getConnection()
    {
        return connection;
    }

    public String getConfigName()
    {
        return configName;
    }

    public String getEndpointUrl()
    {
        return endpointUrl;
    }

    public RequestBuilder getRequestBuilder()
    {
        return requestBuilder;
    }

    public EventDispatcher getResourceManager()
    {
        return resourceManager;
    }
    
    /**
     * Removes the dispatcher's events for the given serial number; the parameter shadows the sno
     * field, which is left unchanged.
     */
    public  void applyContext(String sno)
    {
        if (resourceManager != null) {
            resourceManager.removeEvents(sno);
        }
    }

    public Caller buildCaller(ConnectionHost connMgr,
                                        OutputStream pipeOut,
                                        OutputStream pipeErr,
                                        RequestLogger contextLogger,
                                        int isParent)
    {
        // The per-request context is created first, then filled with request data and settings,
        // and finally wrapped in a RequestCaller.
        RequestContext xdataCntx = new RequestContext(this,
                connMgr, pipeOut, pipeErr, contextLogger, isParent);

        ApplicationContext rootQzApplicationContext = ApplicationContexts.getCurrent();

        // expose the HTTP method and the user agent as "data:" values
        if (rootQzApplicationContext != null && rootQzApplicationContext.getRequest() != null && isParent != 8) {
            applyMetaLinks(xdataCntx);

            String httpMethod = rootQzApplicationContext.getRequest().getMethod().toLowerCase();

            // "X-HTTP-Method" overrides the method of a "POST" request
            String httpMethodOveride = rootQzApplicationContext.getRequest().getHeader("X-HTTP-Method");
            
            // For example, a POST with an X-HTTP-Method header of DELETE is stored as delete,
            // while a GET ignores the header and is stored as get.
            if (httpMethodOveride != null && httpMethod.equalsIgnoreCase("post")) {
                xdataCntx.getDataItem().set("data:httpmethod", httpMethodOveride.toLowerCase());
            } else {
                xdataCntx.getDataItem().set("data:httpmethod", httpMethod.toLowerCase());
            }
            
            String userAgent = rootQzApplicationContext.getRequest().getHeader("User-Agent");

            if (userAgent != null) {
                xdataCntx.getDataItem().set("data:useragent", userAgent.toLowerCase());
            }
        }

        xdataCntx.settings.callerUrl = this.endpointUrl;    // assign xdata URL as caller

        // change the default proxy definition if specified.
        ConfigParser config = new ConfigParser(this.configName);

        // Each proxy setting replaces the caller's default only when the configuration defines it.
        String proxyServer = config.get("proxy_server");
        if (proxyServer != null)
            xdataCntx.settings.proxyServer = proxyServer;
        String proxyPort = config.get("proxy_port");
        if (proxyPort != null)
            xdataCntx.settings.proxyPort = proxyPort;
        String proxyUser = config.get("proxy_user");
        if (proxyUser != null)
            xdataCntx.settings.proxyUser = proxyUser;
        String proxyPassword = config.get("proxy_password");
        if (proxyPassword != null)
            xdataCntx.settings.proxyPassword = proxyPassword;
        String proxySecuritySetting = config.get("proxy_ssl");
        if (proxySecuritySetting != null)
            xdataCntx.settings.proxySsl = proxySecuritySetting;
        String proxyAuthscheme = config.get("proxy_authscheme");
        if (proxyAuthscheme != null)
            xdataCntx.settings.proxyAuthScheme = proxyAuthscheme;
        String proxyAutodetect = config.get("proxy_auto");
        if (proxyAutodetect != null)
            xdataCntx.settings.proxyAuto = proxyAutodetect;

        // additional setting to HTTP config
        String sslEnabledProtocols = config.get("ssl_enabled_protocols");
        if (sslEnabledProtocols != null)
            xdataCntx.settings.sslEnabledProtocols = StringUtil.splitList(sslEnabledProtocols);

        xdataCntx.settings.configuration = this.configName;    // assign the configuration settings
        xdataCntx.settings.serialNumber = this.sno;    // assign the serial number

        return new RequestCaller(xdataCntx);
    }

    private static void applyMetaLinks(RequestContext cntx) {
        // Sets the "_meta" item's rss:link to the base URL plus ?@html and records a request id
        // derived from the context's resource.
        String requestId = StringUtil.createRequestId(cntx.getResource());

        cntx.getItem("_meta").set("rss:link", StringUtil.getBaseUrl() + "?@html"); 
        cntx.settings.requestId = requestId;
    }

    public static void addInputParameters(Caller xdataCntx,
            Map queryMembers) throws InfoException
    {
        // The caller must be a RequestCaller, such as one returned by buildCaller; any other
        // Caller fails the cast.
        RequestContext cntx = ((RequestCaller) xdataCntx).getContext();

        fillInputParameters(cntx, queryMembers);
    }

    public static void fillInputParameters(RequestContext cntx,
            Map queryMembers) throws InfoException
    {
        // prepare the "_input" item
        ParamSet inputSection = cntx.getItem("_input");
        // Earlier input values are cleared with the * pattern before the map's entries are added.
        inputSection.clear("*");

        if (queryMembers != null) {
            Enumeration en = Collections.enumeration(
                    queryMembers.keySet());

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                Object value = MapUtil.get(queryMembers, key);

                // normalize names that are not reserved
                if (StringUtil.getReservedName(key) == null) {
                    key = PlatformUtil.normalizeName(key);
                }

                // A String is added as one value. Each element of a List is added under the key
                // plus #, so the elements must be Strings. Streams are attached under stream: plus
                // the key. Any other value type is dropped.
                if (value instanceof String) {
                    inputSection.addValue(key, (String) value);
                } else if (value instanceof List) {
                    // multiple values with trailing "#"
                    List values = (List) value;

                    Object[] values2 = values.toArray();

                    for (Object value2 : values2) {
                        inputSection.addValue(key + "#", (String) value2);
                    }
                } else if (value instanceof InputStream) {
                    // streams are passed as "stream:" items
                    cntx.setInputStream("stream:" + key, (InputStream) value);
                } else if (value instanceof OutputStream) {
                    cntx.setOutputStream("stream:" + key, (OutputStream) value);
                }
            }
        }

        // The item is committed before the meta link and request id are set.
        cntx.commit();
        applyMetaLinks(cntx);
    }

    public static void setInputRecord(Caller xdataCntx,
            AuthSettings setting) throws InfoException
    {
        RequestContext cntx = ((RequestCaller) xdataCntx).getContext();

        // prepare the "_input" item
        ParamSet inputSection = cntx.getItem("_input");
        inputSection.clear("*");
        // The setting must be a RecordSettings, and its data is loaded into the freshly cleared
        // input item.
        inputSection.load(((RecordSettings) setting).getData(), false);
        cntx.commit();

        applyMetaLinks(cntx);
    }

    /**
     * After close, the getters for the dispatcher and the builder return null, while the
     * connection object is kept.
     */
    public void close()
    {
        if (resourceManager != null) {
            resourceManager.pause();
        }

        resourceManager = null;
        requestBuilder = null;
    }

    @Override
    public void finalize() throws Throwable
    {
        // Covers an object that is collected without an explicit close, so its dispatcher is still
        // paused.
        close();

        super.finalize();
    }

    public static Hashtable getRegistry()
    {
        return registry;
    }

    public static void registerCaller(Cursor caller,
            AuthSettings[] arguments)
    {
        // A null cursor is ignored. Otherwise one entry is appended to each vector with an empty
        // result slot, so several cursors of the same class can be registered.
        if (caller != null) {
            callerClasses.add(caller);
            callerArguments.add(arguments);
            callerResults.add(null);
        }
    }

    public static void resetCallers()
    {
        // Replaces the vectors rather than clearing them, so any index obtained earlier no longer
        // applies.
        callerClasses = new Vector();
        callerArguments = new Vector();
        callerResults = new Vector();
    }

    /**
     * Matches by exact runtime class, not by identity, and keeps the last match. For example,
     * cursors of the same class at 0 and 2 give 2, and no match gives -1. The caller must be
     * non-null whenever any entry exists.
     */
    public static int indexOfCaller(Cursor caller)
    {
        int result = -1;

        for (int j = 0; j < callerClasses.size(); j++) {
            Cursor caller2 = (Cursor) callerClasses.get( j);

            if (caller.getClass() == caller2.getClass()) {
                result = j;
            }
        }

        return result;
    }

    public static AuthSettings[] getCallerArguments(int index)
    {
        AuthSettings[] result = null;

        // Index -1 gives null, and a registered null argument array gives an empty array.
        if (index != -1) {
            result = (AuthSettings[]) callerArguments.get( index);

            if (result == null)
                result = new AuthSettings[0];
        }

        return result;
    }

    public static void setCallerResult(AuthSettings result, int index)
    {
        // The index must come from indexOfCaller on the current vectors, because set replaces an
        // existing slot and does not grow the vector.
        callerResults.set( index, result);
    }

    /**
     * Returns null when no cursor of that class is registered or when no result has been set for
     * it yet.
     */
    public static AuthSettings getCallerResult(Cursor caller)
    {
        AuthSettings result = null;

        int index = indexOfCaller(caller);

        if (index != -1)
            result = (AuthSettings) callerResults.get( index);

        return result;
    }
}

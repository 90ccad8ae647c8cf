/*
 * Holds the shared pieces of the HTTP operations: descriptor XML fragments that list their inputs
 * and outputs, a check of the request inputs, and helpers that act on a request or response. A
 * caller typically runs validate on the Context, builds an AuthSettings from its inputs with
 * createRequest, then passes it to createConnection to get an HttpRequest. handleNothrowRedirect
 * rewrites the followredirects setting before sending, isRedirect classifies the status code, and
 * setCookies and setHeaders copy response values back into Context outputs.
 */
package SeldaLor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static, so the class is only used through its name and carries no per-request
 * state.
 */
class HttpHelper
{
    /**
     * Descriptor fragments like this one are plain XML text that other descriptors concatenate;
     * the '*' and '#' in input names are part of the text and are not interpreted here.
     */
    public final static String followRedirectsInputs = "<input name=followredirects  desc='Whether or not to follow HTTP redirects. Valid values are TRUE and FALSE. Default is TRUE.' />";
    public final static String httpVersionInputs = "<input name=httpversion      desc='Version of the HTTP protocol to use. Valid values are 1.0 and 1.1. Default is 1.1' />";
    public final static String cookieInputs = "<input name=cookie:*         desc='Any cookies to add to the request.' />";

    /**
     * Must stay declared above connectionInfoXml, because static fields are initialized in textual
     * order and that initializer reads this value once at class load; assigning a new value later
     * does not change connectionInfoXml.
     */
    public static String responseOutputs = "<output name=statuscode     desc='The HTTP status code returned from the request.' /><output name=content        desc='The content of the HTTP response.' /><output name=cookie:*       desc='The cookies returned with the response.' /><output name=allcookies     desc='All of the cookies from the response, returned as a single string.' /><output name=header:*       desc='The headers returned with the response.' />";

    public static String authInputs = "<input name=user            desc='The username to authenticate with if the authscheme parameter is set to something other than None.' /><input name=password        desc='The password to authenticate with if the authscheme parameter is set to something other than None.' /><input name=authscheme      desc='The authorization mechanism to use. Only relevant if user and password are provided. Valid values are BASIC, DIGEST, and NTLM. Default is BASIC.' />";
    /**
     * The input named version here is the one validate checks against Disabled, 1.0 and 2.0.
     */
    public static String oauthInputs = "<input name='version' desc='The OAuth version. Use OAuth to authorize the request. Default is Disabled. Valid values are Disabled,1.0,and 2.0. Default is Disabled' /><input name='token' desc='The request token for OAuth.'/><input name='token_secret' desc='The request token secret. OAuth 1.0 only.'/><input name='sign_method' desc='The signature method used to calculate the signature for OAuth 1.0. Valid values are MAC-SHA1 and PLAINTEXT. Default is HMAC-SHA1' /><input name='client_id' desc='The client Id. OAuth 1.0 only.'/><input name='client_secret' desc='The client secret. OAuth 1.0 only.'/>";
    public static String paramInputs = "<input name=paramname#  desc='The name for each parameter to pass with the request.'/><input name=paramvalue# desc='The value for each parameter to pass with the request.'/>";

    public final static String headerInputs = "<input name=header:name#            desc='The name for each custom header to pass with the request.' /><input name=header:value#           desc='The value for each custom header to pass with the request.' />";

    /**
     * Built once when the class loads from the http namespace declarations, the ssl namespace, the
     * connection, proxy, firewall, SSL and logging inputs, and responseOutputs appended at the
     * end.
     */
    public static String connectionInfoXml = NamespaceDecls.forPrefix("http") + NamespaceDecls.forSubPrefix("http", "header") + NamespaceDecls.forSubPrefix("http", "cookie") +
            "<ns prefix='ssl' name='http://www.rssbus.com/ns?ssl/' />" +
            "<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout. Default is 60' />" +
            "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request. Source is proxy_server' />" +
            "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java. Source is proxy_auto. Valid values are TRUE and FALSE. Default is FALSE' />" +
            "<input name='proxy_port'        desc='The port number of the proxy server. Source is proxy_port' />" +
            "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server. Source is proxy_user' />" +
            "<input name='proxy_password'    desc='The password used to authenticate with the proxy server. Source is proxy_password' />" +
            "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server. Valid values are BASIC,DIGEST,PROPRIETARY,NONE,NTLM, and NEGOTIATE. Default is BASIC' />" +
            "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
            "<input name='proxy_ssltype'     desc='The SSL type of the proxy server. Valid value are AUTO, ALWAYS, NEVER, and TUNNEL. Default is AUTO' />" +
            "<input name='firewall_server'   desc='The IP address or host name of the firewall. Source is firewall_host' />" +
            "<input name='firewall_port'     desc='The port number of the firewall. Source is firewall_port' />" +
            "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall. Source is firewall_user' />" +
            "<input name='firewall_password' desc='The password used to authenticate with the firewall. Source is firewall_password' />" +
            "<input name='firewall_type'     desc='The type of the firewall. Source is firewall_type. Valid values are NONE,TUNNEL,SOCKS4,and SOCKS5. Default is NONE' />" +
            "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
            "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
            "<input name=internalconfig#     desc='Sets an internal configuration setting.'/>" +
            "<input name='charset'           desc='The charset of the exchanged/transferred data. Default is UTF-8' />" +
            "<input name=httpversion      desc='Version of the HTTP protocol to use. Valid values are 1.0 and 1.1. Default is 1.1' />" +
            "<input name=cookie:*         desc='Any cookies to add to the request.' />" +
            "<input name=followredirects  desc='Whether or not to follow HTTP redirects. Valid values are TRUE and FALSE. Default is TRUE.' />" +
            "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted. Default is TRUSTED' />" +
            "<input name='sslclientcert'     desc='The name of the certificate store for the client certificate.' />" +
            "<input name='sslclientcerttype' desc='The store type of the client certificate. Valid values are USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,and XMLBLOB' />" +
            "<input name='sslclientcertpassword' desc='The password of the client certificate.' />" +
            "<input name='sslclientcertsubject' desc='The subject of the client certificate. Using an asterisk will find the first certificate in the store.' />" +
            "<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>" +
            "<input name='verbosity'         desc='The detail level to use when logging the exchanged/transferred data to the file specified by the logfile input.'/>" +
            "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
            "<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
            responseOutputs;


    /**
     * Only url is required; every other checked input may be absent or empty, and when present
     * must match one of its listed words ignoring case, otherwise an InvalidRequestException with
     * the accepted values is thrown.
     */
    public static void validate(Context req) throws ConnectorException {

        // Runs first, so a request missing url fails here before any other input is looked at.
        if (PlatformUtils.isNullOrEmpty(req.getInput("url")))
            throw (new InvalidRequestException("URL is requireed"));

        // Each block reads the input again and compares it to every allowed word in turn; the
        // throw is reached only when all comparisons fail, so "tunnel" passes while "SSL" throws.
        if (!PlatformUtils.isNullOrEmpty(req.getInput("proxy_ssltype")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_ssltype"), "AUTO"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_ssltype"), "ALWAYS"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_ssltype"), "NEVER"))
                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_ssltype"), "TUNNEL"))
                            throw (new InvalidRequestException("ProxySSLType should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL"));

        if (!PlatformUtils.isNullOrEmpty(req.getInput("proxy_authscheme")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "BASIC"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "DIGEST"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "PROPRIETARY"))
                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "NONE"))
                            if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "NTLM"))
                                if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_authscheme"), "NEGOTIATE"))
                                    throw (new InvalidRequestException("ProxAuthScheme should be set to one of these values: BASIC, DIGEST, PROPRIETARY, NONE, NTLM, NEGOTIATE"));


        // proxy_auto accepts only TRUE or FALSE; values such as "yes" or "1" are rejected rather
        // than converted.
        if (!PlatformUtils.isNullOrEmpty(req.getInput("proxy_auto")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_auto"), "TRUE"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("proxy_auto"), "FALSE"))
                    throw (new InvalidRequestException("ProxyAuto should be set to one of these values: TRUE,FALSE"));

        if (!PlatformUtils.isNullOrEmpty(req.getInput("firewall_type")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("firewall_type"), "NONE"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("firewall_type"), "TUNNEL"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("firewall_type"), "SOCKS4"))
                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("firewall_type"), "SOCKS5"))
                            throw (new InvalidRequestException("FirewallType should be set to one of these values: NONE, TUNNEL, SOCKS4, SOCKS5"));


        if (!PlatformUtils.isNullOrEmpty(req.getInput("httpversion")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("httpversion"), "1.0"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("httpversion"), "1.1"))
                    throw (new InvalidRequestException("HttpVersion should be set to one of these values: 1.0, 1.1"));


        // NOTHROW is accepted here besides TRUE and FALSE; handleNothrowRedirect later turns it
        // into false on the request settings.
        if (!PlatformUtils.isNullOrEmpty(req.getInput("followredirects")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("followredirects"), "TRUE"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("followredirects"), "FALSE"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("followredirects"), "NOTHROW"))
                        throw (new InvalidRequestException("FollowRedirects should be set to one of these values: TRUE,FALSE,NOTHROW"));


        if (!PlatformUtils.isNullOrEmpty(req.getInput("sslclientcerttype")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "USER"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "MACHINE"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PFXFILE"))
                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PFXBLOB"))
                            if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "JKSFILE"))
                                if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "JKSBLOB"))
                                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PEMKEY_FILE"))
                                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PEMKEY_BLOB"))
                                            if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PUBLIC_KEY_FILE"))
                                                if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PUBLIC_KEY_BLOB"))
                                                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "SSHPUBLIC_KEY_BLOB"))
                                                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "P7BFILE"))
                                                            if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "P7BBLOB"))
                                                                if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "SSHPUBLIC_KEY_FILE"))
                                                                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PPKFILE"))
                                                                        if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "PPKBLOB"))
                                                                            if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "XMLFILE"))
                                                                                if (!PlatformUtils.equalsIgnoreCase(req.getInput("sslclientcerttype"), "XMLBLOB"))
                                                                                    throw (new InvalidRequestException("SSLClientCertType should be set to one of these values: USER, MACHINE, PFXFILE, PFXBLOB, JKSFILE, JKSBLOB, PEMKEY_FILE, PEMKEY_BLOB, PUBLIC_KEY_FILE, PUBLIC_KEY_BLOB, SSHPUBLIC_KEY_BLOB, P7BFILE, P7BBLOB, SSHPUBLIC_KEY_FILE, PPKFILE, PPKBLOB, XMLFILE, XMLBLOB"));




        // Checks the OAuth version input from oauthInputs; "disabled" matches Disabled because the
        // comparison ignores case.
        if (!PlatformUtils.isNullOrEmpty(req.getInput("version")))
            if (!PlatformUtils.equalsIgnoreCase(req.getInput("version"), "Disabled"))
                if (!PlatformUtils.equalsIgnoreCase(req.getInput("version"), "1.0"))
                    if (!PlatformUtils.equalsIgnoreCase(req.getInput("version"), "2.0"))
                        throw (new InvalidRequestException("Version should be set to one of these values: Disabled,1.0, 2.0"));

    }


    /**
     * Covers the whole 3xx range: 300 and 304 return true, 299 and 400 return false.
     */
    public static boolean isRedirect(HttpResponse resp) {
        return (resp.getStatusCode() >= 300 && resp.getStatusCode() < 400);
    }

    /**
     * Returns true only when followredirects is NOTHROW in any case; it then also rewrites the
     * setting to "false" before returning. For TRUE, FALSE or an absent value the setting is left
     * as is and false is returned. Call it before the settings are used to send, or the rewrite
     * has no effect on that request.
     */
    public static boolean handleNothrowRedirect(AuthSettings reqProps) throws ConnectorException {
        boolean followRedirect = false;
        if (PlatformUtils.equalsIgnoreCase(reqProps.getValue("followredirects"), "nothrow")) {
            reqProps.setValue("followredirects", "false");
            followRedirect = true;
        }
        return followRedirect;
    }

    // keeps only '@', digits and ASCII letters
    private static String stripNonAlphanumeric(String name) throws ConnectorException {
        // Builds the result by string concatenation; an empty name gives an empty string, and a
        // name such as "session-id" becomes "sessionid".
        String ret = "";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '@' || ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
                ret += c;
        }
        return ret;
    }

    /**
     * Values in the table are either a single String or a Vector of Strings for a name that came
     * back several times. Order follows the Hashtable enumeration, which is not insertion order,
     * so the order of outputs and of the allcookies text is not fixed. An empty table still sets
     * allcookies to an empty string.
     */
    public static void setCookies(Context req, Hashtable cookies) throws ConnectorException {
        String allCookies = "";
        Enumeration e = cookies.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (cookies.get(key) instanceof Vector) {
                Vector v = (Vector) cookies.get(key);
                for (int i = 0; i < v.size(); i++) {
                    String value = (String) v.get(i);
                    // Repeated values use the "#" form of the output name, while a single value
                    // uses the bare name.
                    req.setOutput("cookie:" + stripNonAlphanumeric(key) + "#", value);
                    // The combined string uses the original key, not the stripped one: a cookie
                    // "a-b" with value "1" becomes output cookie:ab but appears as "a-b=1;" in
                    // allcookies.
                    allCookies += key + "=" + value + ";";
                }
            } else {
                String value = (String) cookies.get(key);
                // Two different keys that strip to the same name, such as "a-b" and "ab", write to
                // the same output name.
                req.setOutput("cookie:" + stripNonAlphanumeric(key), value);
                allCookies += key + "=" + value + ";";
            }
        }

        req.setOutput("allcookies", allCookies);
    }

    /**
     * Same walk as setCookies, with the header: prefix and no combined output; a Vector value
     * gives one "header:name#" output per element.
     */
    public static void setHeaders(Context req, Hashtable headers) throws ConnectorException {
        Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (headers.get(key) instanceof Vector) {
                Vector v = (Vector) headers.get(key);
                for (int i = 0; i < v.size(); i++) {
                    String value = (String) v.get(i);
                    req.setOutput("header:" + stripNonAlphanumeric(key) + "#", value);
                }
            } else {
                String value = (String) headers.get(key);
                req.setOutput("header:" + stripNonAlphanumeric(key), value);
            }
        }
    }

    public static String encodeBase64(String cred) throws ConnectorException {
        // getBytes() with no argument uses the platform default charset, so non-ASCII characters
        // in the credential may encode differently on different machines.
        String b64 = PlatformUtils.bytesToString(Base64Coder.encode(cred.getBytes()));
        return b64;
    }


    /**
     * The settings come from the Context itself and are filled with a copy of all its inputs, so
     * later changes to the settings do not go back into the Context's inputs through this call.
     */
    public static AuthSettings createRequest(Context req) throws ConnectorException {
        AuthSettings reqProps = req.createSettings();
        PlatformUtils.copyInputs(req.getInputs(), reqProps, false);
        return reqProps;
    }

    public static HttpRequest createConnection(AuthSettings reqProps) throws ConnectorException {
        // A missing or empty connectionpoolkey is replaced by "HttpOps", so every connection
        // created without its own key carries that same key; an explicit key is left unchanged.
        if (reqProps.getLength("connectionpoolkey") <= 0)
            reqProps.setValue("connectionpoolkey", "HttpOps");
        return new HttpRequest(reqProps);
    }

}

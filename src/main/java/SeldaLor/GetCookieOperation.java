/*
 * Signs in through Authentication.Login with the required user and the password (empty when
 * absent), and fails on any ErrorCode other than NoError. It then joins the name=value part of
 * each response cookie with "; " and emits one row holding CookieName and Cookie.
 */
package SeldaLor;

import java.util.List;

import org.w3c.dom.Element;

/**
 * spsGetCookie: signs in with the connection's user and password through
 * Authentication.Login (forms sign-in) and returns the session cookie the site set.
 */
public class GetCookieOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        Element result = call("Authentication", "Login", "username", required("user"), "password", PlatformUtil.orDefault(input("password"), ""));
        String code = SoapClient.text(result, "ErrorCode");
        // When ErrorCode is absent the sign-in counts as successful.
        if (code != null && !code.trim().equals("NoError")) {
            throw new InfoException("SharePointException", "The sign-in failed: " + code.trim() + ".");
        }
        String name = SoapClient.text(result, "CookieName");
        StringBuilder cookie = new StringBuilder();
        List<String> set = client.getResponseCookies();
        if (set != null) {
            for (String c : set) {
                // split(";")[0] drops cookie attributes: "a=1; path=/" becomes "a=1".
                cookie.append(cookie.length() > 0 ? "; " : "").append(c.split(";")[0].trim());
            }
        }
        context.setValue("CookieName", name == null ? null : name.trim());
        context.setValue("Cookie", cookie.toString());
        context.addRow();
    }
}

package SeldaLor;

/** Gives the Authorization header value of a request from its sign-in settings. */
public class TokenProvider {
    /** Puts a token given under OAuthAccessToken where the authenticator reads it ("token"). */
    public static void configure(RequestParams params) {
        if (PlatformUtil.isEmpty(params.get("token")) && !PlatformUtil.isEmpty(params.get("oauthaccesstoken"))) {
            params.set("token", params.get("oauthaccesstoken"));
        }
    }

    /**
     * The Authorization value for a request with the verb to the URL: the token as it is when it
     * already names its scheme, else "{type} {token}".
     */
    public static String getToken(Authenticator authenticator, String verb, String url) throws InfoException {
        String token = authenticator.getAccessToken().trim();
        if (token.indexOf(' ') > 0) {
            return token;
        }
        return authenticator.getTokenType() + " " + token;
    }
}

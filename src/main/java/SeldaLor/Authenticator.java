package SeldaLor;

/**
 * The sign-in settings of a request (the OAuth settings and tokens of its params or context) and
 * the access token they give. A token given as "token" or OAuthAccessToken is used as it is.
 */
public class Authenticator {
    private final RequestParams params;
    private Context context;

    protected Authenticator(RequestParams params) {
        this.params = params;
    }

    public static Authenticator create(RequestParams params) {
        return new Authenticator(params);
    }

    public static Authenticator create(Context context) {
        Authenticator a = new Authenticator(context.getRequestParams());
        a.setContext(context);
        return a;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getSetting(String name) {
        String v = params == null ? null : params.get(name);
        return v == null && context != null ? context.getValue(name) : v;
    }

    /** The access token of the settings; an error when none is given. */
    public String getAccessToken() throws InfoException {
        String token = PlatformUtil.coalesce(getSetting("token"), getSetting("oauthaccesstoken"));
        if (PlatformUtil.isEmpty(token)) {
            throw new UnauthorizedException("401", "No OAuth access token is set (OAuthAccessToken).");
        }
        return token;
    }

    /** The token type the service gave with the token ("Bearer" when none). */
    public String getTokenType() {
        return PlatformUtil.orDefault(getSetting("token_type"), "Bearer");
    }
}

/*
 * Builds OAuth settings for SharePoint connections. buildSettings adds to the base settings: flags
 * that mark which URL parameters and response attributes are sensitive, the endpoint version, and
 * a scope that addScopes builds from the connection's URL. The static configure checks that a URL
 * is present, records the SharePoint edition, and hands on-premise editions to SharePointAuth.
 * Online editions go through configureOnline, which either attaches a single sign-on cookie or
 * checks the auth scheme and then fills in scope, the connection property and version.
 */
package SeldaLor;

public class OAuthAuthenticator extends BaseAuthenticator
{
	public static final String primarySecret = "WPI9aIFouWsXIw3RUvJV1/IURAIIJU7CQzFxjfPSeTD7lv04Za+qoIe5igM/RDVa";
	public static final String secondarySecret = "RLJkAr4b8fjFx2WZqkbuGimvfpfQxAF9TbtOEhQ9bBZrLNiFdV4D5ehrz6kIqedS";
	public static final String ISLIST_PROPERTY = "other:islist";
	public static final String ENTITY_TYPE_PROPERTY = "other:entitytypename";

	/**
	 * Chooses the scope suffix in addScopes: "AuthURL" (the default) and "AccessToken" add
	 * offline_access, "AdminAuthURL" leaves it off, and any other value leaves the scope setting
	 * as it was.
	 */
	protected String authUrl = "AuthURL";

	public OAuthAuthenticator() {}

	public OAuthAuthenticator(String authUrl) {
		this.authUrl = authUrl;
	}

	@Override
	public AuthSettings buildSettings(Context ctx) throws InfoException {
		AuthSettings settings = super.buildSettings(ctx);
		settings.set("useCDataCallback", "true");
		addSensitiveUrlParams(settings, "client_secret,code,refresh_token");
		addSensitiveAttributes(settings, "access_token,refresh_token");
		settings.set("oauthendpointversion", "2.0");
		// Scope is handled last and reads the site URL from the context's "connection" object,
		// which must be a SharePointService.
		addScopes(settings, ctx);
		return settings;
	}

	/**
	 * Prefixes each space-separated entry of the existing scope with the normalized site URL: with
	 * site URL U, scope "A B" becomes "U/A U/B". With no scope set, "U/AllSites.Manage" is used.
	 */
	public void addScopes(AuthSettings settings, Context ctx) throws InfoException {
		String uri = PlatformUtil.normalizeUrl(((SharePointService)ctx.getObject("connection")).getProperty("URL"), true);
		StringBuilder scope = new StringBuilder();
		if (!PlatformUtil.isNullOrEmpty(settings.get("scope"))) {
			String[] sso = PlatformUtil.split(settings.get("scope"), true, ' ');
			for (int i = 0; i < sso.length; i++) {
				scope.append(uri).append("/").append(sso[i]);
				if (i != sso.length - 1) {
					scope.append(" ");
				}
			}
		} else {
			scope.append(uri).append("/AllSites.Manage");
		}

		if ((PlatformUtil.equalsIgnoreCase(authUrl, "AuthURL")) || (PlatformUtil.equalsIgnoreCase(authUrl, "AccessToken" ))) {
			settings.set("scope", scope + " offline_access");
		}
		else if (PlatformUtil.equalsIgnoreCase(authUrl, "AdminAuthURL")) {
			settings.set("scope", scope.toString());
		}
	}

	public void addSensitiveAttributes(AuthSettings settings, String attributes) throws InfoException {
		settings.set("encodingsensitiveattributes", "true");
		settings.set("sensitiveresponseattributes", attributes);
	}

	/**
	 * Appends to any list already present: the existing value "x" plus "client_secret,code" gives
	 * "x,client_secret,code", and a missing or empty list gives just the new names.
	 */
	public void addSensitiveUrlParams(AuthSettings settings, String parameters) throws InfoException {
		String sso = PlatformUtil.orDefault(settings.get("sensitiveurlparams"), "");
		settings.set("encodingsensitivepostdata", "true");
		// The names are appended to the list, after a comma when it already has some.
		settings.set("sensitiveurlparams", sso + (sso.length() == 0 ? "" : ",") + parameters);
	}

	@Override
	public String getSecondarySecret() {
		return "RLJkAr4b8fjFx2WZqkbuGimvfpfQxAF9TbtOEhQ9bBZrLNiFdV4D5ehrz6kIqedS";
	}

	@Override
	public String getPrimarySecret() {
		return "WPI9aIFouWsXIw3RUvJV1/IURAIIJU7CQzFxjfPSeTD7lv04Za+qoIe5igM/RDVa";
	}

	private String appendClientSecret(String sensitiveUrlParameters) {
		StringBuilder appendedParameters = new StringBuilder(sensitiveUrlParameters); if (sensitiveUrlParameters.length() > 0) {
			appendedParameters.append(","); }
		appendedParameters.append("client_secret");
		return appendedParameters.toString();
	}

	/**
	 * A non-empty url setting is required. Spaces are removed from the edition before the
	 * comparison, so a value written with spaces still matches SharepointOnPremise.
	 */
	public static void configure(SharePointService service, Context ctx, AuthSettings settings) throws InfoException {
		if (PlatformUtil.isNullOrEmpty(settings.get("url"))) {
			throw ErrorBuilder.build("500", "The URL is required", new Object[0]);
		}
		String sharePointEdition = service.getProperty("sharepointedition").replace(" ", "");
		settings.set("edition", sharePointEdition);
		if (PlatformUtil.equalsIgnoreCase(sharePointEdition, "SharepointOnPremise")) {
			SharePointAuth.configureOnPremise(ctx, settings, (BaseConnection) service);
		} else {
			configureOnline(service, ctx, settings);
		}
	}

	/**
	 * With SSO on, a cookie is fetched only while the _ssoCookie property is empty. The fetched
	 * cookie is stored back on the service, so later calls send it as the Cookie header without
	 * authenticating again.
	 */
	private static void configureOnline(SharePointService service, Context ctx, AuthSettings settings) throws InfoException {
		if (SharePointAuth.isSsoEnabled(service)) {
			settings.set("UseSSO", "true");
			if (PlatformUtil.isNullOrEmpty(service.getProperty("_ssoCookie"))) {
				if (!PlatformUtil.isNullOrEmpty(service.getProperty("SSODomain"))) {
					settings.set("SSODomain", service.getProperty("SSODomain"));
				}
				settings.set("siteurl", settings.get("url"));
				settings.set("SSOLoginUrl", service.getProperty("SSOLoginUrl"));
				settings.set("SSOProperties", service.getProperty("SSOProperties"));
				SsoCookieProvider ssoCookieProvider = new SsoCookieProvider();
				ssoCookieProvider.authenticate(ctx, settings);

				settings.set("header:name", "Cookie");
				settings.set("header:value", ssoCookieProvider.cookie);
				try {
					service.setProperty("_ssoCookie", ssoCookieProvider.cookie);
				}
				catch (Exception e) {
					throw new InfoException("500", PlatformUtil.getMessage(e));
				}
			} else {
				settings.set("header:name", "Cookie");
				settings.set("header:value", service.getProperty("_ssoCookie"));
			}
		}
		else {
			String authScheme = settings.get("authscheme");
			boolean isOAuth = PlatformUtil.contains(new String[] { "OAUTH", "AzureAD" }, authScheme);
			boolean isOAuthJWT = PlatformUtil.equalsIgnoreCase(authScheme, "OAUTHJWT");
			boolean isAzureServicePrincipal = PlatformUtil.equalsIgnoreCase(authScheme, "AzureServicePrincipal");
			String grantType = service.getProperty("oauthgranttype");
			String scopes = service.getProperty("scope");

			if ((isOAuth) || (isOAuthJWT) || (isAzureServicePrincipal) || (PlatformUtil.equalsIgnoreCase(authScheme, "SharepointOauth"))) {
				// AzureServicePrincipal with grant type CLIENT needs a certificate, so a missing
				// oauthjwtcert fails with error 300.
				if ((isAzureServicePrincipal) && (PlatformUtil.isNullOrEmpty(service.getProperty("oauthjwtcert"))) && (PlatformUtil.equalsIgnoreCase(grantType, "CLIENT")))
				{
					throw new InfoException("300", "Please provide OAuthJWTCert and OAuthJWTCertType connection properties while using AzureAD App for Client Credentials");
				}

				// Scope is filled only when none is set. A connection scope other than NONE comes
				// first, then client-style flows (OAUTHJWT, AzureServicePrincipal or grant type
				// CLIENT) get .default, and all others get AllSites.Manage.
				if (PlatformUtil.isNullOrEmpty(settings.get("scope"))) {
					if (!PlatformUtil.isNullOrEmpty(scopes) && (!PlatformUtil.equalsIgnoreCase(scopes, "NONE")) && (PlatformUtil.isNullOrEmpty(settings.get("scope")))) {
						settings.set("scope", service.getProperty("scope"));
					}
					else if ((isOAuthJWT) || (isAzureServicePrincipal) || (PlatformUtil.equalsIgnoreCase(grantType, "CLIENT"))) {
						settings.set("scope", ".default");
					} else {
						settings.set("scope", "AllSites.Manage");
					}
				}

				// The connection property is taken from its primary name or, failing that, its
				// alternate; then authscheme is reset to NONE and version set to 2.0.
				settings.set(ConnectionProperty.PROPERTY_NAME, PlatformUtil.coalesce(service.getProperty(ConnectionProperty.PROPERTY_NAME), service.getProperty(ConnectionProperty.ALTERNATE_PROPERTY_NAME)));
				settings.set("authscheme", "NONE");
				settings.set("version", "2.0");
			} else {
				throw new InfoException("300", "To connect to Sharepoint Online using the REST schema AuthScheme should be set to OAuth, SharePointOAuth, AzureServicePrincipal or OAuthJWT.");
			}
		}
	}
}

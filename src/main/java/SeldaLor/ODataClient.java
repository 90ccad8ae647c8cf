/*
 * Talks to an OData service on behalf of a shared Context. The Context supplies every setting and
 * receives every result as pushed rows. Each public operation builds a service URL through
 * buildUrl or validateUrl and fills an HttpRequest with accept, version, digest or If-Match
 * headers as needed. It then hands the request to send, which attaches authorization, performs the
 * call and turns HTTP failures into typed exceptions. Responses are either streamed into a
 * ResponseListener (RequestOptions, FeedReader, FileCheckUtil, ServiceDocumentReader) or read as
 * text or bytes and parsed here. The fields baseUrl, format, odataVersion, charset and the
 * properties table carry state between calls, so setFormat and setODataVersion change the headers,
 * URL shapes and payloads of every later operation.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class ODataClient
{
  /**
   * Marks the automatic version setting; because odataVersion starts at NONE, every comparison
   * against 2.0, 3.0 or 4.0 fails until setODataVersion stores a number, so no version headers are
   * sent and the pre-4.0 URL and payload shapes are used.
   */
  public static final int NONE = -1;
  /**
   * The UTF-8 byte order mark; query strips it from the front of a raw $count response before
   * turning the bytes into text.
   */
  private static final byte [] UTF8_BOM = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };

  /**
   * Source of every setting read through getValue and sink of result rows through pushRow; only
   * the one-argument constructor assigns it, so the no-argument constructor leaves it null.
   */
  protected Context context;
  /**
   * Property table rebuilt by applyProperties from the propertyname, propertyvalue and
   * propertytype lists, keyed by top-level name; dotted names become nested children, and insert
   * and update pass the table to ODataFormatter.
   */
  protected Hashtable<String, ODataProperty> properties = new Hashtable<String, ODataProperty>();
  /**
   * Overwritten by each operation through setCharset only when the context charset is non-empty,
   * and handed to ErrorHolder in send.
   */
  protected String charset = "utf-8";
  /**
   * When non-empty this takes precedence over the url argument or the context url in query,
   * readFeed, fetchServiceDocument, insert and executeBatch; query and fetchServiceDocument may
   * fill it themselves.
   */
  protected String baseUrl = "";
  /**
   * Empty until setFormat runs; readFeed forces "XML", and insert and update turn an empty value
   * into "XML", which then stays for later calls. Comparisons elsewhere expect "JSON" or "XML".
   */
  protected String format = "";
  /**
   * Default date patterns, each replaced by the constructor when the matching context value is
   * non-empty, and passed to ODataFormatter when entries are built.
   */
  protected String dateFormat = "yyyy-MM-dd";
  protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
  protected String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
  /**
   * Null means no time-zone conversion is requested; otherwise the ConvertToTimezone value is
   * passed to ODataFormatter.
   */
  protected String timeZone = null;
  /**
   * Numeric OData version used for every header, URL and payload branch; NONE (-1) means automatic
   * detection.
   */
  protected double odataVersion = NONE;
  protected Calendar clock = new Calendar();
  /**
   * When true, the JSON accept header asks for full metadata (4.0) or verbose output (earlier
   * versions).
   */
  protected boolean useIdUrl = false;
  /**
   * Feed or metadata result kept by readFeed until clearFeed or the next readFeed.
   */
  private Row feed = null;

  /**
   * Initializes the OData Client object.
   * @throws InfoException the info exception
   */
  public ODataClient() throws InfoException
  {

  }

  /**
   * Initializes the OData Client object.
   * @param context the context
   * @throws InfoException the info exception
   */
  public ODataClient(Context context) throws InfoException
  {
    // Each optional setting replaces its default only when the context value is non-empty;
    // useidurl falls back to the current value when toBoolean cannot read it.
    this.context = context;

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("DateTimeFormat")))
      dateTimeFormat = this.context.getValue("DateTimeFormat");

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("DateFormat")))
      dateFormat = this.context.getValue("DateFormat");

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("DateTimeOffsetFormat")))
      dateTimeOffsetFormat = this.context.getValue("DateTimeOffsetFormat");

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("ConvertToTimezone")))
      timeZone = this.context.getValue("ConvertToTimezone");

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("useidurl")))
      useIdUrl = PlatformUtil.toBoolean(this.context.getValue("useidurl"), useIdUrl);
  }

  /**
   * Sends the specified query and updates the context.
   * @param url the url
   * @param urlType the url type
   * @param httpMethod the http method
   * @throws InfoException the info exception
   */
  public void query(String url, String urlType, String httpMethod) throws InfoException
  {
    // Runs a read-style request: build the URL, send it through a RequestOptions listener, and in
    // countonly mode store the raw count as a row.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(this.context.getSettings());

    // An empty verb means GET; other verbs are upper-cased so that "post" matches the POST branch
    // below.
    String httpmethod = httpMethod;

    if (PlatformUtil.isNullOrEmpty(httpmethod))
      httpmethod = "GET";
    else
      httpmethod = httpmethod.toUpperCase();

    String count = context.getValue("count");

    String serviceUrl;

    // Only search, id and entityhref get query options appended by buildUrl, and baseUrl wins over
    // the url argument there; any other type uses the url as given after the scheme check.
    if (urlType.equals("search") || urlType.equals("id") || urlType.equals("entityhref"))
    {
      if (!PlatformUtil.isNullOrEmpty(baseUrl))
        serviceUrl = buildUrl(baseUrl, urlType);
      else
        serviceUrl = buildUrl(url, urlType);
    }
    else
      serviceUrl = validateUrl(url);

    RequestOptions options = new RequestOptions(context);

    // baseurl from the context is read only after this call's URL has been built, so it shapes
    // later calls, not this one; the first query with an empty baseUrl still uses the url
    // argument.
    if (PlatformUtil.isNullOrEmpty(baseUrl) && !PlatformUtil.isNullOrEmpty(context.getValue("baseurl")))
      baseUrl = context.getValue("baseurl");

    // A trailing slash is enforced so that later concatenations such as buildUrl's entity set or
    // "$batch" join cleanly.
    if (!PlatformUtil.isNullOrEmpty(baseUrl) && !baseUrl.endsWith("/"))
      baseUrl += "/";

    // An id lookup returns a single entry rather than a feed, so the listener is told to read one
    // entry.
    if (urlType.equals("id"))
      options.singleEntry = true;

    // A context kind of exactly "Singleton" flags the target as a singleton for the listener.
    if ("Singleton".equals(context.getValue("kind")))
      options.singleton = true;

    // The collection format is lower-cased before it is handed to the listener.
    if (!PlatformUtil.isNullOrEmpty(context.getValue("collectionformat")))
      options.collectionFormat = context.getValue("collectionformat").toLowerCase();

    if (!PlatformUtil.isNullOrEmpty(context.getValue("pushOnNavigation")))
     options.pushOnNavigation = context.getValue("pushOnNavigation");

    // Add accept headers.
    if (PlatformUtil.isNullOrEmpty(count) || !count.toLowerCase().equals("countonly"))
      addAcceptHeader(request);

    // Add the version headers
    addVersionHeader(request);

    // Convert the URL.
    serviceUrl = PlatformUtil.replace(serviceUrl, "&apos;", "'");

    // Post data is only sent for POST and PUT; GET and tunnelled verbs go out with an empty body.
    String postdata = context.getValue("postdata");

    if (PlatformUtil.isNullOrEmpty(postdata))
      postdata = "";

    byte[] responseData = null;
    ServiceResponse response;

    // POST, GET and PUT are sent with their own verb, and anything else is sent as POST with the
    // real verb in a header.
    if (httpmethod.equals("POST"))
      response = send(serviceUrl, postdata, request, options, httpmethod, false, urlType);
    else
    if (httpmethod.equals("GET"))
      response = send(serviceUrl, "", request, options, "GET", false, urlType);
    else
    if (httpmethod.equals("PUT"))
      response = send(serviceUrl, postdata, request, options, "PUT", false, urlType);
    else
    {
      // Any verb other than POST, GET or PUT is tunnelled as a POST with an x-http-method header.
      request.addHeader("x-http-method", httpmethod);
      response = send(serviceUrl, "", request, options, "POST", false, urlType);
    }

    // send fills data only in countonly mode, where it reads the raw bytes instead of feeding the
    // listener.
    responseData = response.data;

    // Add the $count operation.
    if (!PlatformUtil.isNullOrEmpty(count) && count.toLowerCase().equals("countonly"))
    {
      // Skip the byte order mark.
      int startPos = 0;

      // Bytes EF BB BF 34 32 give startPos 3, and the stored count is the two-character string
      // "42".
      if (response.data.length >= 3 && responseData[0] == UTF8_BOM[0] && responseData[1] == UTF8_BOM[1] && responseData[2] == UTF8_BOM[2])
        startPos = 3;

      // The row is marked modified before the count is written, and pushRow emits it as the single
      // result of a count query.
      context.getCurrentRow().setModified(true);
      context.getCurrentRow().put("count", PlatformUtil.bytesToString(responseData, startPos, responseData.length - startPos));
      context.pushRow();
    }
  }

  /**
   * Returns the feed after readFeed() has been called.
   * @return Returns the feed.
   */
  public Row getFeed()
  {
    // Null until readFeed has stored a result, and again after clearFeed.
    return feed;
  }

  /**
   * Clears the feed.
   */
  public void clearFeed()
  {
    feed = null;
  }

  /**
   * Reads and updates the context with the data returned from the service.
   * @param useCachedMetadata the use cached metadata
   * @throws InfoException the info exception
   */
  public void readFeed(boolean useCachedMetadata) throws InfoException
  {
    // Two paths: with FeedURL set the feed at that URL is read, otherwise the service metadata is
    // loaded from a local file or fetched over HTTP.
    setCharset(context.getValue("charset"));

    if (!PlatformUtil.isNullOrEmpty(context.getValue("FeedURL")))
    {
      // The FeedReader is the response listener, so send streams the body into it; finish must run
      // before getFeed returns the complete feed.
      FeedReader reader = new FeedReader(context);
      reader.setUrl(context.getValue("FeedURL"));
      HttpRequest request = new HttpRequest(this.context.getSettings());

      addVersionHeader(request);

      // Open the response stream to the FeedURL.
      send(context.getValue("FeedURL"), "", request, reader, "GET", false, "");

      reader.finish();
      this.feed = reader.getFeed();
    }
    else
    {
      // The metadata path forces XML, and this persists for every later operation on this client.
      this.format = "XML";

      FileCheckUtil fileCheck = new FileCheckUtil(context);
      // The version is passed as text; with the automatic setting the string is "-1.0", because ""
      // + -1.0 keeps the decimal part.
      fileCheck.setODataVersion("" + odataVersion);
      fileCheck.setFormat(format);
      fileCheck.setUseCachedMetadata(useCachedMetadata);

      // A local metadata file skips the HTTP request entirely.
      if (!PlatformUtil.isNullOrEmpty(context.getValue("_metadatafile")))
        fileCheck.loadMetadataFile(context.getValue("_metadatafile"));
      else
      {
        // Process the OData service file.
        String serviceUrl = "";

        // URL precedence is _odataserviceurl, then baseUrl, then url; buildUrl adds "$metadata"
        // and any customurlparams.
        if (!PlatformUtil.isNullOrEmpty(context.getValue("_odataserviceurl")))
          serviceUrl = buildUrl(context.getValue("_odataserviceurl"), "metadata");
        else
          if (!PlatformUtil.isNullOrEmpty(baseUrl))
            serviceUrl = buildUrl(baseUrl, "metadata");
          else
            serviceUrl = buildUrl(context.getValue("url"), "metadata");

        HttpRequest request = new HttpRequest(this.context.getSettings());

        // Only version headers are sent, and any accept header is removed so the service returns
        // its default metadata format.
        addVersionHeader(request);

        // Remove the Accept header.
        if (request.getHeaders().containsKey("accept"))
          request.getHeaders().remove("accept");

        // If the metadata request fails with "404" in the message, the @odata.context value from
        // the parsed entity is used as a second URL; any other failure, or a missing context URL,
        // is rethrown as an InfoException with code "404".
        try
        {
          send(serviceUrl, "", request, fileCheck, "GET", false, "");
        }
        catch (Exception ex)
        {
          if (PlatformUtil.contains(PlatformUtil.getMessage(ex), "404", false))
          {
            // Get the metadata url.
            String metadataUri =  (String)EntityParser.getProperty(EntityParser.parse(context), "@odata.context");

            if (PlatformUtil.isNullOrEmpty(metadataUri))
              throw new InfoException("404", PlatformUtil.getMessage(ex), ex);
            else
            {
              // Try again.
              fileCheck.reset();
              // reset runs first so the retry starts from an empty listener state instead of
              // adding to data from the failed attempt.
              send(metadataUri, "", request, fileCheck, "GET", false, "");
            }
          }
          else
            throw new InfoException("404", PlatformUtil.getMessage(ex), ex);
        }

        // Set the feed.
        this.feed = fileCheck.getFeed();
        // The client keeps its reference to the feed while FileCheckUtil drops its own.
        fileCheck.clearFeed();
      }

      // finish runs on both the file path and the HTTP path, after the feed has been taken.
      fileCheck.finish();
    }
  }

  /**
   * Fetches the ATOM Service document which can be used to get the feedurl to fetch the metadata.
   * @throws InfoException the info exception
   */
  public void fetchServiceDocument() throws InfoException
  {
    // URL precedence: _odataserviceurl as given, then baseUrl, then FeedURL, then url, where the
    // last three must carry an http or https scheme.
    setCharset(context.getValue("charset"));
    HttpRequest request = new HttpRequest(this.context.getSettings());
    String servicedocumentUrl = "";

    if (!PlatformUtil.isNullOrEmpty(context.getValue("_odataserviceurl")))
      servicedocumentUrl = context.getValue("_odataserviceurl");
    else
      if (!PlatformUtil.isNullOrEmpty(baseUrl))
        servicedocumentUrl = validateUrl(baseUrl);
      else
        if (!PlatformUtil.isNullOrEmpty(context.getValue("FeedURL")))
          servicedocumentUrl = validateUrl(context.getValue("FeedURL"));
        else
         servicedocumentUrl = validateUrl(context.getValue("url"));

    // The service document URL becomes the base URL when none was set, so later queries build on
    // it.
    if (PlatformUtil.isNullOrEmpty(baseUrl))
      baseUrl = servicedocumentUrl;

    // The accept header follows the format; with an empty format no accept header is added.
    if (this.format.equals("ATOM") || this.format.equals("XML"))
      request.addHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
    else
      if (this.format.equals("JSON"))
        request.getHeaders().put("accept", "application/json");

    // Add the version headers
    addVersionHeader(request);

    ServiceDocumentReader docReader = new ServiceDocumentReader(context);
    docReader.setReadServiceDocument(true);
    // The reader receives the document URL with a trailing slash enforced.
    docReader.baseUrl = servicedocumentUrl;

  if (!docReader.baseUrl.endsWith("/"))
      docReader.baseUrl += "/";

    // In FeedURL mode the reader is switched to feed-URL handling and customurlparams are not
    // appended; otherwise they are added after "?".
    if (!PlatformUtil.isNullOrEmpty(context.getValue("FeedURL")))
      docReader.setFeedUrlMode(true);
    else
      if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
        servicedocumentUrl += "?" + context.getValue("customurlparams");

    // Send the request.
    send(servicedocumentUrl, "", request, docReader, "GET", false, "");
    // finish completes the reader after the body has been streamed into it by send.
    docReader.finish();
  }

  /**
   * Inserts an entry into a feed.
   * @param httpMethod the http method
   * @throws InfoException the info exception
   */
  public void insert(String httpMethod) throws InfoException
  {
    // Creates an entry by sending either the caller's postdata or an entry serialised from the
    // property lists.
    setCharset(this.context.getValue("charset"));
    HttpRequest request = new HttpRequest(this.context.getSettings());

    // An unset format becomes XML and stays XML for later calls.
    if (format.equals(""))
      format = "XML";

    String httpmethod = httpMethod;

    // An empty verb means POST.
    if (PlatformUtil.isNullOrEmpty(httpmethod))
      httpmethod = "POST";
    else
      httpmethod = httpmethod.toUpperCase();

    // Read the entry and build the headers.
    String serviceUrl = "";

    // buildUrl in insert mode uses customUrl or baseUrl plus the URL-encoded entityset, then
    // appends customurlparams.
    if (!PlatformUtil.isNullOrEmpty(baseUrl))
      serviceUrl = buildUrl(baseUrl, "insert");
    else
      serviceUrl = buildUrl(this.context.getValue("url"), "insert");

    // The digest header is added before the remaining headers; it is only fetched for the
    // configured online-auth case with /_api/ in the URL.
    addDigestHeader(request, serviceUrl);
    // The property table is rebuilt even when postdata is supplied, so mismatched name, value and
    // type counts still throw here.
    applyProperties();
    String postdata = this.context.getValue("postdata");

    // A null postdata becomes empty, and the formatter is then used to build the body below.
    if (postdata == null)
      postdata = "";

    addAcceptHeader(request);

    // Add the version headers
    addVersionHeader(request);

    String link = "";

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("link")))
      link = this.context.getValue("link");

    // Set the content type.
    if (this.format.equals("ATOM") || this.format.equals("XML"))
      request.setContentType("application/atom+xml");
    else
      request.setContentType("application/json");

    // Build the postdata.
    if (PlatformUtil.isNullOrEmpty(postdata))
    {
      // Both formatters get an empty id and the "insert" mode; the JSON formatter also honours
      // excludeType, which defaults to false.
      if (this.format.equals("ATOM") || this.format.equals("XML"))
        postdata = ODataFormatter.formatAtomEntry("", link, "", this.context.getValue("schemanamespace"), this.context.getValue("entityname"), properties, odataVersion, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, "insert");
      else
        postdata = ODataFormatter.formatJsonEntry("", link, "", this.context.getValue("schemanamespace"), this.context.getValue("entityname"), properties, odataVersion, dateFormat, dateTimeFormat, dateTimeOffsetFormat, PlatformUtil.toBoolean(this.context.getValue("excludeType"), false), timeZone, "insert");
    }

    // Send the request.
    ServiceResponse response;

    RequestOptions options = new RequestOptions(this.context);
    // The response is read as one entry, not a feed.
    options.singleEntry = true;

    if (!PlatformUtil.isNullOrEmpty(this.context.getValue("collectionformat")))
      options.collectionFormat = this.context.getValue("collectionformat").toLowerCase();

    // Unlike query, tunnelled verbs here still carry the post data in the POST body.
    if (httpmethod.equals("POST"))
      response = send(serviceUrl, postdata, request, options, "POST", false, "");
    else
      if (httpmethod.equals("PUT"))
        response = send(serviceUrl, postdata, request, options, "PUT", false, "");
      else
      {
        request.addHeader("x-http-method", httpmethod);
        response = send(serviceUrl, postdata, request, options, "POST", false, "");
      }

    // After a successful send the response stays available for header and status checks.
    HttpResponse httpResponse = response.httpResponse;

    // Store the etag.
    if (httpResponse.getHeaders().containsKey("etag"))
      this.context.setValue("entry:entry_etag", httpResponse.getHeaders().get("etag"));

    // A 204 reply has no body for the listener to read, so a row is pushed here, carrying the new
    // entity id from the odata-entityid header when present; other statuses push no row here.
    if (httpResponse.getStatusCode() == 204)
    {
      if (httpResponse.getHeaders().containsKey("odata-entityid"))
        this.context.setValue("id", httpResponse.getHeaders().get("odata-entityid"));

      this.context.pushRow();
    }
  }

  /**
   * Updates an entry in a feed.
   * @param httpMethod the http method
   * @throws InfoException the info exception
   */
  public void update(String httpMethod) throws InfoException
  {
    // Modifies the entity whose URL is the context id, with optional If-Match concurrency and a
    // configurable set of accepted status codes.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(context.getSettings());

    if (format.equals(""))
      format = "XML";

    String httpmethod = httpMethod;

    if (PlatformUtil.isNullOrEmpty(httpmethod))
    {
      // With no verb given, version 3.0 and above use PATCH and lower versions use MERGE; under
      // the automatic setting (-1) the verb is MERGE.
      if (odataVersion >= 3.0)
        httpmethod = "PATCH";
      else
        httpmethod = "MERGE";
    }
    else
      httpmethod = httpmethod.toUpperCase();

    // Check the validity of the url.
    String link = "";

    // The id is the entity's full URL and must carry an http or https scheme.
    if (PlatformUtil.isNullOrEmpty(context.getValue("id")))
      throw new InvalidRequestException("You must specify the id in order to perform an update operation.");

    String serviceUrl = validateUrl(context.getValue("id"));

  if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
      serviceUrl += "?" + context.getValue("customurlparams");

  addDigestHeader(request, serviceUrl);

    // Read the entry and build the headers.
    addAcceptHeader(request);

    // Add the version headers
    addVersionHeader(request);

    if (format.equals("JSON"))
      request.setContentType("application/json");
    else
      request.setContentType("application/xml");

    // Etags are used unless useetags parses as false; without a stored etag the wildcard "*"
    // matches any current version.
    boolean UseEtags = true;

    if (!PlatformUtil.isNullOrEmpty(context.getValue("useetags")))
      UseEtags = BooleanParser.parse(context.getValue("useetags"));

    if (UseEtags)
    {
      if (!PlatformUtil.isNullOrEmpty(context.getValue("etag")))
        request.addHeader("If-Match", context.getValue("etag"));
      else
        request.addHeader("If-Match", "*");
    }

    // Apply the properties to the entry.
    applyProperties();
    String postdata = context.getValue("postdata");

    if (postdata == null)
      postdata = "";

    // The link is empty unless the context gives one.
    link = getLink(context);

    if (format.equals("ATOM") || format.equals("XML"))
      request.setContentType("application/atom+xml");
    else
      request.setContentType("application/json");

    // Build the postdata.
    if (PlatformUtil.isNullOrEmpty(postdata))
    {
      // Only the ATOM entry receives the entity URL as its id; the JSON entry gets an empty id.
      if (format.equals("ATOM") || format.equals("XML"))
        postdata = ODataFormatter.formatAtomEntry(serviceUrl, link, "", context.getValue("schemanamespace"), context.getValue("entityname"), properties, odataVersion, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timeZone, "update");
      else
        postdata = ODataFormatter.formatJsonEntry("", link, "", context.getValue("schemanamespace"), context.getValue("entityname"), properties, odataVersion, dateFormat, dateTimeFormat, dateTimeOffsetFormat, PlatformUtil.toBoolean(context.getValue("excludeType"), false), timeZone, "update");
    }

    // Send the request.
    ServiceResponse response;

    // POST, PATCH and PUT go out directly, and MERGE or any other verb is tunnelled as POST. With
    // no listener no ErrorHolder is made, and the "id" operation makes a 404 surface as
    // EntityNotFoundException.
    if (httpmethod.equals("POST") || httpmethod.equals("PATCH") || httpmethod.equals("PUT"))
      response = send(serviceUrl, postdata, request, null, httpmethod, false, "id");
    else
    {
      request.addHeader("x-http-method", httpmethod);
      response = send(serviceUrl, postdata, request, null, "POST", false, "id");
    }

    // The response carries the status code checked below.
    HttpResponse httpResponse = response.httpResponse;

    // Check the status code.
    if (!isValidWriteStatus(httpResponse))
    {
      // Statuses outside validwritestatuscodes are reported as a missing entity.
      EntityNotFoundException ex = new EntityNotFoundException("The specified entity does not exist.");
      throw ex;
    }

    // A success row is pushed carrying the same id that was updated.
    context.setValue("success", "true");
    context.setValue("id", context.getValue("id"));
    context.pushRow();
  }

  /**
   * Deletes an entry.
   * @param httpMethod the http method
   * @throws InfoException the info exception
   */
  public void delete(String httpMethod) throws InfoException
  {
    // Removes the entity at the context id URL, with the same etag and status-code rules as
    // update.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(context.getSettings());

    String httpmethod;

    // An empty verb means DELETE.
    if (PlatformUtil.isNullOrEmpty(httpMethod))
      httpmethod = "DELETE";
    else
      httpmethod = httpMethod.toUpperCase();

    if (PlatformUtil.isNullOrEmpty(context.getValue("id")))
      throw new InvalidRequestException("You must specify the id in order to perform a delete operation.");

    // The id is the entity's full URL and must carry an http or https scheme.
    String serviceUrl = validateUrl(context.getValue("id"));

    if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
      serviceUrl += "?" + context.getValue("customurlparams");

    addDigestHeader(request, serviceUrl);

    // Add the version headers
    addVersionHeader(request);

    boolean UseEtags = true;

    if (!PlatformUtil.isNullOrEmpty(context.getValue("useetags")))
      UseEtags = BooleanParser.parse(context.getValue("useetags"));

    // Without a stored etag, If-Match "*" lets the delete apply to any current version.
    if (UseEtags)
    {
      if (!PlatformUtil.isNullOrEmpty(context.getValue("etag")))
        request.addHeader("If-Match", context.getValue("etag"));
      else
        request.addHeader("If-Match", "*");
    }

    // Send the request.
    ServiceResponse response;

    // POST and DELETE go out directly; other verbs are tunnelled as POST with an x-http-method
    // header.
    if (httpmethod.equals("POST"))
      response = send(serviceUrl, "", request, null, "POST", false, "id");
    else
      if (httpmethod.equals("DELETE"))
        response = send(serviceUrl, "", request, null, "DELETE", false, "id");
      else
      {
        request.addHeader("x-http-method", httpmethod);
        response = send(serviceUrl, "", request, null, "POST", false, "id");
      }

    HttpResponse httpResponse = response.httpResponse;

    // Check the status code.
    if (!isValidWriteStatus(httpResponse))
    {
      // A status outside validwritestatuscodes is reported as a missing entity even though the
      // request itself succeeded.
      EntityNotFoundException ex = new EntityNotFoundException("The specified entity does not exist.");
      throw ex;
    }
  }

  /**
   * Execute the batch of OData items.
   * @throws InfoException the info exception
   */
  public void executeBatch() throws InfoException
  {
    // Sends a prebuilt multipart batch body and replays each part of the reply into the context.
    HttpRequest request = new HttpRequest(context.getSettings());
    String serviceUrl = "";

    // "$batch" is joined with exactly one slash, so a base ending in "svc" or in "svc/" both give
    // "svc/$batch".
    if (!PlatformUtil.isNullOrEmpty(baseUrl))
      serviceUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "$batch";
    else
      serviceUrl = context.getValue("url") + (context.getValue("url").endsWith("/") ? "" : "/") + "$batch";

    if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
      serviceUrl += "?" + context.getValue("customurlparams");

    // Continue-on-error is off unless the context says otherwise; it affects both the request
    // header and how part errors are handled.
    boolean continueOnError = false;

    if (!PlatformUtil.isNullOrEmpty(context.getValue("continueonerror")))
      continueOnError = PlatformUtil.toBoolean(context.getValue("continueonerror"), false);

    // Add the version headers
    addVersionHeader(request);

    // The Prefer header is only sent for version 4.0 and above.
    if (odataVersion >= 4.0)
    {
      if (continueOnError)
        request.addHeader("Prefer", "odata.continue-on-error=\"true\"");
    }

    // postdata must already be the multipart body, and its boundary has to be "batch_" followed by
    // batchid for the service to split it.
    String content = context.getValue("postdata");
    String batchid = context.getValue("batchid");
    request.setContentType("multipart/mixed; boundary=batch_" + batchid);

    // Send the request.
    ServiceResponse response = send(serviceUrl, content, request, null, "POST", true, "");

    // Read the batch response.
    String headers = "Content-Type: " + response.httpResponse.getContentType();
    // The reply is read as text, and a synthetic Content-Type header line is built so
    // MultipartReader can find the response boundary.
    String body = response.body;

    // Process the batch response.
    processBatchResponse(headers, body, continueOnError);
  }

  /**
   * Walks the parts of a multipart reply, recursing into nested multipart/mixed parts such as
   * changesets, and turns each remaining part into an error row, an error, parsed rows or a
   * success row.
   */
  private void processBatchResponse(String headers, String content, boolean continueOnError) throws InfoException
  {
    // Read the batch response.
    MultipartReader batchReader = new MultipartReader();
    batchReader.setHeaders(headers);
    batchReader.setBody(content);
    batchReader.parse();

    // Process the data.
    for (int i = 0; i < batchReader.getPartCount(); i++)
    {
      // The part body still starts with the embedded HTTP status line and headers, which are read
      // below.
      String contentType = batchReader.getPartContentType(i);
      content = batchReader.getPartBody(i);

      if (!PlatformUtil.isNullOrEmpty(contentType) && contentType.toLowerCase().contains("multipart/mixed"))
        processBatchResponse(batchReader.getPartHeaders(i), content, continueOnError);
      else
      {
        // Read the content type header.
        String[] headerValues = PlatformUtil.split(content, "\r\n");
        // The first content-type line decides the row format: "atom" or "xml" gives XML, and
        // "json" on that same line takes precedence; indexOf > 0 works because the line starts
        // with "content-type:".
        String rowType = "";

        for (String nextValue : headerValues)
        {
          if (rowType.equals("") && nextValue.toLowerCase().startsWith("content-type:"))
          {
            if (nextValue.indexOf("atom") > 0 || nextValue.indexOf("xml") > 0)
              rowType = "XML";

            if (nextValue.indexOf("json") > 0)
              rowType = "JSON";
          }
        }

        // Parts with no blank line are skipped; otherwise everything up to the first blank line is
        // dropped, and the +2 leaves one leading "\r\n", so "HTTP/1.1 204\r\n\r\n" becomes "\r\n".
        if (content.contains("\r\n\r\n"))
        {
          content = content.substring(content.indexOf("\r\n\r\n") + 2);

          // Process the data.
          RequestOptions requestOptions = new RequestOptions(context);
          requestOptions.setFormat(rowType);

          // The error text is looked up in the part body in its detected format; an empty result
          // means the part succeeded.
          String errorText = ResponseParser.getErrorMessage(content, rowType, "", "", PlatformUtil.resolveKey(Key.ERRORMESSAGE), PlatformUtil.resolveKey(Key.ERRORCODE), null);

          // With continueonerror, a failed part becomes a row with error_message and the status
          // code taken from the part's HTTP line; without it, the first failed part aborts the
          // batch.
          if (!PlatformUtil.isNullOrEmpty(errorText) && continueOnError)
          {
            // Update the context and move on to the next entry.
            context.setValue("error_message", errorText);
            // the part's status code, from its "HTTP/1.1 400 Bad Request" line
            for (String line : headerValues)
              if (line.startsWith("HTTP/") && line.split(" ").length > 1)
                context.setValue("error_code", line.split(" ")[1]);
            context.pushRow();
          }
          else
            if (!PlatformUtil.isNullOrEmpty(errorText))
              throw new InvalidRequestException(errorText);
            else
              if (!PlatformUtil.isNullOrEmpty(content) && !content.equals("\r\n"))
              {
                // Update the context and return the results.
                requestOptions.singleton = true;
                // A part with content is parsed by RequestOptions as a single result and written
                // to the context.
                requestOptions.setContent(content);
                requestOptions.process();
              }
              else
              {
                // Empty operation.
                context.setValue("success", "true");
                // A part whose body is only the leftover "\r\n", as after a 204 reply, is recorded
                // as a success row.
                context.pushRow();
              }
        }
      }
    }
  }

  /**
   * Calls an OData operation.
   * @param url the url
   * @throws InfoException the info exception
   */
  public void callOperation(String url) throws InfoException
  {
    // Sends the context postdata to an operation URL through a RequestOptions listener, using the
    // verb in the context httpmethod as given.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(this.context.getSettings());
    String httpmethod = context.getValue("httpmethod");
    RequestOptions options = new RequestOptions(this.context);

    // Add the version headers
    addVersionHeader(request);

    // Convert the URL.
    String serviceUrl = PlatformUtil.replace(url, "&apos;", "'");

    String postdata = context.getValue("postdata");

    if (PlatformUtil.isNullOrEmpty(postdata))
      postdata = "";

    // Only the content type follows the format; no accept header is added for operations.
    if (this.format.equals("ATOM") || this.format.equals("XML"))
      request.setContentType("application/atom+xml");
    else
      request.setContentType("application/json");

    // Send the request.
    send(serviceUrl, postdata, request, options, httpmethod, false, "");
  }

  /**
   * Reads the links for an entry and updates the context.
   * @param url the url
   * @param entityType the entity type
   * @throws InfoException the info exception
   */
  public void readLinks(String url, String entityType) throws InfoException
  {
    // Reads an entity's links into the context, choosing the parser by the reply's content type.
    HttpRequest request = new HttpRequest(this.context.getSettings());

    if (!url.endsWith("/"))
      url += "/";

    // Before 4.0 the URL is "url/$links/Type"; from 4.0 it is "url/Type/$ref/". Under the
    // automatic setting (-1) the $links form is used.
    String serviceUrl = url + "$links/" + entityType;

    if (odataVersion >= 4.0)
      serviceUrl = url + entityType + "/$ref/";

    // Send the request.
    ServiceResponse response;
    // The body is read as text because it is parsed here rather than by a listener.
    response = send(serviceUrl, "", request, null, "GET", true, "");

    // Check the content type to select the correct reader.
    String contentType = response.httpResponse.getContentType();
    ArrayList<String> arrays = new ArrayList<String>();
    Hashtable<String, String> destinations = new Hashtable<String, String>();

    // Both the pre-4.0 "url" member and the 4.0 "@odata.id" member, at top level or inside
    // "value", map to the uri column; a reply that is neither JSON nor XML is not parsed.
    if (contentType.contains("json"))
    {
      JsonLinksReader jsonLinksParser = new JsonLinksReader(context);
      arrays.add("/json");
      arrays.add("/json/value");
      destinations.put("/json/url", "uri");
      destinations.put("/json/value/url", "uri");
      destinations.put("/json/[@odata.id]", "uri");
      destinations.put("/json/value/[@odata.id]", "uri");
      jsonLinksParser.setValidate(false);
      jsonLinksParser.setDestinations(destinations);
      jsonLinksParser.setContentType(contentType);
      jsonLinksParser.setArrays(arrays);
      jsonLinksParser.setInput(response.body);
      jsonLinksParser.parse();
    }
    else
      if (contentType.contains("xml"))
      {
        // The pre-4.0 uri elements and the 4.0 ref id attributes, bare or inside links or a feed,
        // all map to the uri column.
        XmlLinksReader xmlLinksParser = new XmlLinksReader(context);
        arrays.add("/uri");
        arrays.add("/links/uri");
        arrays.add("/feed/ref");
        arrays.add("/ref");
        destinations.put("/links/uri", "uri");
        destinations.put("/uri", "uri");
        destinations.put("/ref@id", "uri");
        destinations.put("/feed/ref@id", "uri");
        xmlLinksParser.setValidate(false);
        xmlLinksParser.setDestinations(destinations);
        xmlLinksParser.setContentType(contentType);
        xmlLinksParser.setArrays(arrays);
        xmlLinksParser.setInput(response.body);
        xmlLinksParser.parse();
      }
  }

  /**
   * Adds a link.
   * @param urlString the url string
   * @param entityId the entity id
   * @param entityType the entity type
   * @throws InfoException the info exception
   */
  public void addLink(String urlString, String entityId, String entityType) throws InfoException
  {
    // Links one entity to another; urlString is joined without adding a slash, so it must already
    // end with one.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(this.context.getSettings());
    request.setContentType("application/xml");

    // Build the url.
    String serviceUrl = urlString + "$links/" + entityType;

    if (odataVersion >= 4.0)
      serviceUrl = urlString + entityType + "/$ref/";

    String httpMethod = "POST";

    // The context method overrides POST, for example when a PUT is needed to set a single-valued
    // link.
    if (!PlatformUtil.isNullOrEmpty(context.getValue("method")))
      httpMethod = context.getValue("method");

    // The link body's format; the client's own format is left as it is.
    String format = PlatformUtil.orDefault(context.getValue("format"), this.format).toLowerCase();

    // Build the postdata.
    String postdata = "";

    // The body shape follows format and version: JSON uses "url" before 4.0 and "@odata.id" from
    // 4.0, and XML uses a uri element or a ref element; any other format sends an empty body with
    // application/xml.
    if (format.contains("json"))
    {
      request.setContentType("application/json");

      if (odataVersion < 4.0)
        postdata =  "{ \"url\": \"" + entityId + "\" }";
      else
        postdata = "{ \"@odata.id\": \"" + entityId + "\" }";
    }
    else
      if (format.contains("xml"))
      {
        request.setContentType("application/xml");

        if (odataVersion < 4.0)
          postdata = "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" + entityId + "</uri>";
        else
          postdata = "<ref xmlns=\"http://docs.oasis-open.org/odata/ns/metadata\" id=\"" + entityId + "\"/>";
      }

    // Send the request.
    send(serviceUrl, postdata, request, null, httpMethod, false, "");
  }

  /**
   * Removes a link.
   * @param urlString the url string
   * @param linkId the link id
   * @throws InfoException the info exception
   */
  public void removeLink(String urlString, String linkId) throws InfoException
  {
    // Removes a link; before 4.0 the link id is a path segment after $links, and from 4.0 the
    // destinationentityset $ref URL gets an $id query only when linkId is non-empty.
    setCharset(context.getValue("charset"));

    HttpRequest request = new HttpRequest(this.context.getSettings());

    if (!urlString.endsWith("/"))
      urlString += "/";

    // Build the url.
    String serviceUrl = urlString + "$links/" + linkId;

    if (odataVersion >= 4.0)
      serviceUrl = urlString + context.getValue("destinationentityset") + "/$ref" + (PlatformUtil.isNullOrEmpty(linkId) ? "" : "?$id=" + linkId);

    // The URL is also set on the request here, though send sets it again before sending.
    request.setUrl(serviceUrl);

    // Send the request.
    send(serviceUrl, "", request, null, "DELETE", false, "");
  }

  private String validateUrl(String url) throws InfoException
  {
    // Check the url.
    if (PlatformUtil.isNullOrEmpty(url) || url.toLowerCase().indexOf("https://") == -1 && url.toLowerCase().indexOf("http://") == -1)
      throw new InvalidRequestException("The url must be a valid http or https url.");

    return url;
  }

  /**
   * Builds a query using the query parameters.
   * @param url the url
   * @param urlType the url type
   * @return String
   * @throws InfoException the info exception
   */
  public String buildUrl(String url, String urlType) throws InfoException
  {
    // Check the url.
    String baseUrl = validateUrl(url);

    // Check for the trailing slash.
    String serviceUrl = "";

    // A slash is added for every type except id and entityhref, whose URLs point at one resource
    // and are used as given.
    if (!baseUrl.endsWith("/") && !urlType.equals("id") && !urlType.equals("entityhref"))
      baseUrl += "/";

    // Check the type.
    if (urlType.equals("metadata"))
    {
      // Metadata requests append "$metadata" and any customurlparams after "?".
      serviceUrl = baseUrl + "$metadata";

      if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
        serviceUrl += "?" + context.getValue("customurlparams");
    }
    else
      if (urlType.equals("insert"))
      {
        // Build the url.
        if (!PlatformUtil.isNullOrEmpty(context.getValue("customUrl")))
          serviceUrl = context.getValue("customUrl");
        else
          serviceUrl = baseUrl + PlatformUtil.urlEncode(context.getValue("entityset"));

        // Any other urlType falls through every branch and returns an empty string.
        if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
          serviceUrl += "?" + context.getValue("customurlparams");
      }
      else
        if (urlType.equals("search") || urlType.equals("id") || urlType.equals("entityhref"))
        {
          // A directurl replaces the whole query, so no options, custom parameters or skiptoken
          // are added to it.
          if (!PlatformUtil.isNullOrEmpty(context.getValue("directurl")))
            serviceUrl = validateUrl(context.getValue("directurl"));
          else
          {
            // Build a query.
            String subUrl = "";
            String expandValue = "";

            if (!PlatformUtil.isNullOrEmpty(context.getValue("expand")))
            {
              expandValue = context.getValue("expand");

              // A value starting with "Inline" has its first six characters dropped and every
              // ",Inline" removed.
              if (expandValue.startsWith("Inline"))
                expandValue = PlatformUtil.replace(expandValue.substring(6, expandValue.length()), ",Inline", "");
            }

            // count defaults to empty so the countonly comparisons below never see null.
            String count = PlatformUtil.orDefault(context.getValue("count"), "");

            // An id URL gets only "?" plus expand and custom options; search and entityhref also
            // get count, filter and paging options.
            if (urlType.equals("id"))
              serviceUrl = baseUrl + "?";
            else
              {
                if (urlType.equals("entityhref"))
                  serviceUrl = baseUrl;
                else
                  if (!PlatformUtil.isNullOrEmpty(context.getValue("entityset")))
                    serviceUrl = baseUrl + PlatformUtil.urlEncode(context.getValue("entityset"));
                  else
                    throw new InvalidRequestException("Either specify a directurl, or enter the entityset and url to the Odata services file.");

                // countonly targets the "/$count" segment, and orderby, skip, top and expand are
                // left out because a count has no rows to shape.
                if (!PlatformUtil.isNullOrEmpty(count) && count.toLowerCase().equals("countonly"))
                  serviceUrl += "/$count?";
                else
                  serviceUrl += "?";

                // Inline counts are "$count=true" from 4.0 and "$inlinecount=allpages" before.
                if (!PlatformUtil.isNullOrEmpty(count) && count.toLowerCase().equals("inlinecount"))
                {
                  if (odataVersion >= 4.0)
                    serviceUrl += "$count=true&";
                  else
                    serviceUrl += "$inlinecount=allpages&";
                }

                if (!PlatformUtil.isNullOrEmpty(context.getValue("apply")))
                  serviceUrl += "$apply=" + context.getValue("apply") + "&";

                // $select is sent only when shorter than maxselectlength (default 1000), with
                // spaces removed before encoding.
                if (!PlatformUtil.isNullOrEmpty(context.getValue("select")) && context.getValue("select").length() < PlatformUtil.toInt(context.getValue("maxselectlength"), 1000))
                  serviceUrl += "$select=" + PlatformUtil.urlEncode(PlatformUtil.replace(context.getValue("select"), " ", "")) + "&";

                if (!PlatformUtil.isNullOrEmpty(context.getValue("filter")))
                  serviceUrl += "$filter=" + PlatformUtil.urlEncode(context.getValue("filter")) + "&";

                if (!PlatformUtil.isNullOrEmpty(context.getValue("orderby")) && !count.toLowerCase().equals("countonly"))
                  serviceUrl += "$orderby=" + PlatformUtil.urlEncode(context.getValue("orderby")) + "&";

                if (!PlatformUtil.isNullOrEmpty(context.getValue("skip")) && !count.toLowerCase().equals("countonly"))
                  serviceUrl += "$skip=" + PlatformUtil.urlEncode(PlatformUtil.replace(context.getValue("skip"), " ", "")) + "&";

                if (!PlatformUtil.isNullOrEmpty(context.getValue("top")) && !count.toLowerCase().equals("countonly"))
                  serviceUrl += "$top=" + PlatformUtil.urlEncode(PlatformUtil.replace(context.getValue("top"), " ", "")) + "&";
              }

            if (!PlatformUtil.isNullOrEmpty(expandValue) && !count.toLowerCase().equals("countonly"))
              serviceUrl += "$expand=" + PlatformUtil.urlEncode(expandValue) + "&";

            // Each option above ends with "&", so custom query options can be appended directly
            // once a leading "&" is dropped.
            if (!PlatformUtil.isNullOrEmpty(context.getValue("customqueryoptions")))
            {
              subUrl = context.getValue("customqueryoptions");

              // Drop the leading '&'.
              if (subUrl.startsWith("&"))
                subUrl = subUrl.substring(1);

              serviceUrl += subUrl;
            }

            // customurlparams are appended raw, without a separator.
            if (!PlatformUtil.isNullOrEmpty(context.getValue("customurlparams")))
              serviceUrl += context.getValue("customurlparams");


      // Add skiptoken
      if (!PlatformUtil.isNullOrEmpty(context.getValue("skiptoken")))
        serviceUrl += context.getValue("skiptoken");

            // Remove the '&'
            if (serviceUrl.endsWith("&"))
              serviceUrl = serviceUrl.substring(0, serviceUrl.length() - 1);
          }
     }

    // With base ".../svc/", entityset "Orders" and top "5", the URL becomes
    // ".../svc/Orders?$top=5&", and the trailing "&" is removed to give ".../svc/Orders?$top=5".
    return serviceUrl;
  }

  /**
   * Only when usesponlineauth is on and the url contains /_api/. It posts to
   * <site>/_api/contextinfo and copies FormDigestValue into the header. The request url is put
   * back after the digest has been read, so the caller's endpoint is kept.
   */
  private void addDigestHeader(HttpRequest request, String url) throws InfoException
  {
    // Add the x-RequestDigest header if this is a SharePoint Online service doc.
    if (PlatformUtil.toBoolean(context.getValue("usesponlineauth"), false) && url.indexOf("/_api/") > -1)
    {
      // Strip out the endpart of the url with "contextinfo"
      String siteUrl = url.substring(0, url.indexOf("/_api/") + 6);
      // The request's own URL is saved and put back after the digest call;
      // ".../site/_api/web/lists" gives the site URL ".../site/_api/", so the digest is read from
      // ".../site/_api/contextinfo".
      String endpoint = request.getUrl();

      // Send the request to contextinfo
      request.setUrl(siteUrl + "contextinfo");
      HttpResponse httpResponse = new HttpResponse(request);
      String data = new HttpClient().getString(httpResponse);
      request.setUrl(endpoint);
      XmlDocument xmlDoc1 = new XmlDocument();
      // The contextinfo reply is parsed as XML, and the header is only added when FormDigestValue
      // exists.
      xmlDoc1.load(data);

      // Get FormDigestValue
      if (xmlDoc1.exists("/GetContextWebInformation/FormDigestValue"))
      {
        xmlDoc1.select("/GetContextWebInformation/FormDigestValue");
        request.addHeader("X-RequestDigest", xmlDoc1.getText());
      }
    }
  }

  /**
   * Performs one HTTP call: apply URL escaping and authorization, attach the listener through an
   * ErrorHolder, then read bytes, text or nothing. InfoExceptions are mapped to typed exceptions
   * by status and context rules, and any error the ErrorHolder collected is thrown after the
   * response is closed.
   */
  private ServiceResponse send(String url, String content, HttpRequest request, ResponseListener responseListener, String httpMethod, boolean readBody, String operation) throws InfoException
  {
    ServiceResponse response = null;
    response = new ServiceResponse();

    String serviceUrl = url;

    HttpResponse httpResponse = null;

    // With usedotnetspaceescape, "a+b" becomes "a%20b"; a '+' is only replaced when the first '+'
    // is not at position 0.
    if (PlatformUtil.toBoolean(context.getValue("usedotnetspaceescape"), false))
      if (serviceUrl.indexOf('+') > 0)
      {
        // Replace the plus sign in the url with a %20.
        serviceUrl = serviceUrl.replace("+", "%20");
      }

    ErrorHolder errorHolder = null;

    try
    {
      // Add the authorization header when a token is configured, or InitiateOAuth may get one.
      if (!PlatformUtil.isNullOrEmpty(context.getValue("token")) ||
          !PlatformUtil.isNullOrEmpty(context.getValue("oauthaccesstoken")) ||
          !PlatformUtil.equalsIgnoreCase(PlatformUtil.orDefault(context.getValue("initiateoauth"), "OFF"), "OFF"))
      {
        // Authorization is set up when a token, an OAuth access token or an InitiateOAuth value
        // other than OFF is present; settings are copied into the parameters before the
        // authenticator is made.
        RequestParams authenticationParams = context.getRequestParams();
        PlatformUtil.applySettings(context.getSettings(), authenticationParams, false);
        TokenProvider.configure(authenticationParams);
        Authenticator authentication = Authenticator.create(authenticationParams);
        authentication.setContext(this.context);

        //get the api token
        String apiToken = TokenProvider.getToken(authentication, "POST", serviceUrl);
        // A POST token is set first, and GET requests replace it with a token fetched for GET.
        request.setAuthorization(apiToken);
        if (httpMethod.equals("GET"))
        {
          boolean LowerCaseForBearerToken = PlatformUtil.toBoolean(context.getValue("UseLowerCaseForBearerToken"), false);
          apiToken = TokenProvider.getToken(authentication, "GET", serviceUrl);

          // With UseLowerCaseForBearerToken, "Bearer xyz" becomes "bearer xyz".
          if (LowerCaseForBearerToken && apiToken.startsWith("Bearer"))
                          //converting to lower case all tokens starting with string "Bearer "
                          apiToken = "b"+ apiToken.substring(1);

          request.setAuthorization(apiToken);
        }
      }

      //set the request url
      request.setUrl(serviceUrl);

      // The response object wraps the request and receives the body to send, so the finally block
      // can close it.
      response.httpResponse = new HttpResponse(request);
      httpResponse = response.httpResponse;
      httpResponse.setBody(content);

      if (responseListener != null)
      {
        // With addHeadersToOutput, the listener also receives the response object and URL so it
        // can output headers.
        if (PlatformUtil.toBoolean(context.getValue("addHeadersToOutput"), false))
        {
          responseListener.setAddHeaders(true);
          responseListener.setResponse(httpResponse);
          responseListener.setUrl(serviceUrl);
        }

        // ErrorHolder wraps the listener and keeps any error it meets, thrown below once the
        // response is closed.
        errorHolder = new ErrorHolder(responseListener, httpResponse, context.getValue("requireheader"));
        errorHolder.setCharset(this.charset);
      }

      String count = context.getValue("count");

      // countonly reads raw bytes for query; otherwise readBody chooses between reading text into
      // body and a plain send.
      if (!PlatformUtil.isNullOrEmpty(count) && count.toLowerCase().equals("countonly"))
        response.data = new HttpClient().getBytes(httpResponse, httpMethod);
      else
      {
        if (readBody)
          response.body = new HttpClient().getText(httpResponse, httpMethod, context.getValue("charset"));
        else
          httpResponse.send(httpMethod);
      }
    }
    catch (InfoException ex)
    {
      // A failure before the response object existed has no status to inspect and is rethrown as
      // is.
      if (httpResponse == null)
        throw ex;

      // A 404 is only turned into EntityNotFoundException for operations on a single entity
      // ("id").
      if (httpResponse.getStatusCode() == 404 && "id".equals(operation))
      {
        EntityNotFoundException ex1 = new EntityNotFoundException(PlatformUtil.getMessage(ex));
        throw ex1;
      }
      else
        if (!PlatformUtil.isNullOrEmpty(context.getValue("refreshTokenHeaderName")) &&
            !PlatformUtil.isNullOrEmpty(context.getValue("refreshTokenHeaderValue")) &&
            httpResponse.getStatusCode() == 401 &&
            PlatformUtil.contains(PlatformUtil.asString(httpResponse.getHeaders().get(context.getValue("refreshTokenHeaderName").toLowerCase())), context.getValue("refreshTokenHeaderValue"), true))
          throw new UnauthorizedException("401", PlatformUtil.getMessage(ex));
        else
          if (!PlatformUtil.isNullOrEmpty(context.getValue("retryHeaderTimeToWaitName")) &&
              httpResponse.getStatusCode() == 429)
          {
              Hashtable<String, String> headers = httpResponse.getHeaders();
              // A 429 with a configured wait header becomes ThrottledException, with the wait in
              // milliseconds when it is positive.
              ThrottledException ex1 = new ThrottledException("429", PlatformUtil.getMessage(ex));

              // Timestamp units give the wait as header value minus now: with UnixTimeStamp, a
              // header of 1010 and a current time of 1000 give 10 s, stored as 10000 ms.
              if (PlatformUtil.equalsIgnoreCase(context.getValue("retryHeaderTimeUnit"), "UnixMilliTimeStamp"))
              {
                // Get the sleep time in millieseconds.
                int sleepTime = (int)(PlatformUtil.toLong(PlatformUtil.asString(headers.get(context.getValue("retryHeaderTimeToWaitName").toLowerCase())), 0L) - Calendar.now().getUnixTimeMillis());

                if (sleepTime > 0)
                  ex1.setRetryAfter(sleepTime);
              }
              else
                if (PlatformUtil.equalsIgnoreCase(context.getValue("retryHeaderTimeUnit"), "UnixTimeStamp"))
                {
                  // Get the sleep time in seconds.
                  int sleepTime = (int)(PlatformUtil.toLong(PlatformUtil.asString(headers.get(context.getValue("retryHeaderTimeToWaitName").toLowerCase())), 0L) - Calendar.now().getUnixTime());

                  if (sleepTime > 0)
                    ex1.setRetryAfter(sleepTime * 1000);
                }
                 else
                 {
                   // A plain number is taken as milliseconds when the unit is empty or
                   // MilliSecond, multiplied by 1000 for Second, and ignored for any other unit.
                   int sleepTime = PlatformUtil.toInt(PlatformUtil.asString(headers.get(context.getValue("retryHeaderTimeToWaitName").toLowerCase())), 0);

                   if (sleepTime > 0)
                   {
                      if (PlatformUtil.isNullOrEmpty(context.getValue("retryHeaderTimeUnit")) || PlatformUtil.equalsIgnoreCase(context.getValue("retryHeaderTimeUnit"), "MilliSecond"))
                        ex1.setRetryAfter(sleepTime);
                     else
                        if (PlatformUtil.equalsIgnoreCase(context.getValue("retryHeaderTimeUnit"), "Second"))
                          ex1.setRetryAfter(sleepTime * 1000);
                  }
               }

              throw ex1;
            }
            else
              for (int i = 0; i < context.getCount("keynotfoundmessage"); i++)
              {
                String message = context.getValueAt("keynotfoundmessage", i);

                if (!PlatformUtil.isNullOrEmpty(message) && PlatformUtil.contains(PlatformUtil.getMessage(ex), message, true))
                {
                   EntityNotFoundException ex1 = new EntityNotFoundException(PlatformUtil.getMessage(ex));
                    throw ex1;
                }
              }

        // An InfoException that matches none of the rules above is rethrown unchanged.
        throw ex;
    }
    catch (Exception ex)
    {
      // Other exceptions become InvalidRequestException, except the exact message "Interrupted.",
      // which is swallowed so the partial response is returned.
      String errorText = PlatformUtil.getMessage(ex);

      if (!errorText.equals("Interrupted."))
        throw new InvalidRequestException(errorText);
    }
    finally
    {
      // httpResponse is still null here when token setup throws before it is created.
      if (httpResponse != null)
        httpResponse.close();
    }

    // An error collected by the listener is thrown only after the response has been closed.
    if (errorHolder != null && errorHolder.error != null)
      throw errorHolder.error;

    return response;
  }

  /**
   * An empty charset leaves the previous one in place.
   */
  private void setCharset(String charset)
  {
    // Set the charset.
    if (!PlatformUtil.isNullOrEmpty(charset))
      this.charset = charset;
  }

  /**
   * Checks the "null" entries of the document.
   * @param response the response
   * @return Returns true if "null" entries exist and all of them are "true".
   */
  protected boolean hasNullProperty(XmlDocument response)
  {
    // A document with entries named "null" valued "true", "false" returns false at the first
    // non-"true" one; one with no such entries also returns false.
    boolean returnValue = false;

    for (int i = 0; i < response.getCount(); i++)
    {
      String tempValue = response.getName(i);

      if (tempValue.equals("null"))
      {
        tempValue = response.getValue(i);

        if (!tempValue.equals("true"))
          return returnValue;

        returnValue = true;
      }
    }

    return returnValue;
  }

  private String getLink(Context context) throws InfoException
  {
    // Returns the context link or an empty string, never null.
    String link = "";

    if (!PlatformUtil.isNullOrEmpty(context.getValue("link")))
      link = context.getValue("link");

    return link;
  }


  /**
   * Applies properties (propertyname, propertyvalue, propertytype) to the property table.
   * @throws InfoException the info exception
   */
  protected void applyProperties() throws InfoException
  {
    // Every property needs a name, value and type at the same index, so the three list counts must
    // be equal before anything is built.
    int properties_names = context.getCount("propertyname");
    int properties_values = context.getCount("propertyvalue");
    int properties_types = context.getCount("propertytype");

    // Check that the number of propertynames, propertytypes, and property values match up.
    if (properties_names != properties_values || properties_values != properties_types)
      throw new InvalidRequestException("The number of property names, values, and types are not equal. " + properties_names + "" + properties_values + "" + properties_types);

    // The table is cleared so entries from an earlier insert or update never reach this entry.
    properties.clear();

    for (int j = 0; j < properties_names; j++)
    {
      ODataProperty nextProperty = new ODataProperty();
      String property_name = context.getValueAt("propertyname", j);
      String property_type = context.getValueAt("propertytype", j);

      // Build the property.
      nextProperty.value = context.getValueAt("propertyvalue", j);

      // Check for null value.
      if (PlatformUtil.equalsIgnoreCase(nextProperty.value, "null"))
      {
        // Check if the value should actually be null.
        if (PlatformUtil.toBoolean(context.getValueAt("propertyisnull", j), false))
          nextProperty.value = null;
      }

      // Collection types are stored whole under the plain name.
      if (property_type.indexOf("#Collection(") == 0)
      {
        nextProperty.name = property_name;
        nextProperty.type = property_type;
        properties.put(nextProperty.name, nextProperty);
      }
      else
        if (property_type.indexOf("Edm.") != 0 && property_name.indexOf('.') > 0)
        {
          // Complex type.
          String[] typeArray = PlatformUtil.tokenize(property_type, true, '|');
          // Names not typed as Edm with a dot after the first character are nested paths: name
          // "Address.City" with type "NS.Address|Edm.String" stores top-level Address of type
          // NS.Address with child City of type Edm.String.
          String[] pathArray = PlatformUtil.tokenize(property_name, true, '.');
          int typeCount = (typeArray.length < pathArray.length) ? typeArray.length : pathArray.length;
          ODataProperty currentComplexValue = null;

          // Check to see if the property and the required property types exist.
          int k;


          for (k = 0; k < typeCount - 1; k++)
          {
            String nextNode = pathArray[k];

            // Only the first segment is looked up among top-level properties; deeper segments are
            // found or created in the parent's children, so several dotted properties share one
            // parent.
            if (currentComplexValue == null && properties.containsKey(nextNode))
              currentComplexValue = properties.get(nextNode);
            else
              if (currentComplexValue == null)
              {
                // Add the ODataProperty.
                currentComplexValue = new ODataProperty();
                currentComplexValue.name = nextNode;
                currentComplexValue.type = typeArray[k];
                currentComplexValue.children = new Hashtable<String, ODataProperty>();
                properties.put(currentComplexValue.name, currentComplexValue);
              }
              else
                if (currentComplexValue.children.containsKey(nextNode))
                  currentComplexValue = currentComplexValue.children.get(nextNode);
                else
                {
                  // Add the next ODataProperty.
                  ODataProperty nextValue = new ODataProperty();
                  nextValue.name = nextNode;
                  nextValue.type = typeArray[k];
                  nextValue.children = new Hashtable<String, ODataProperty>();
                  currentComplexValue.children.put(nextValue.name, nextValue);
                  currentComplexValue = nextValue;
                }
          }

          if (currentComplexValue != null)
          {
            // The leaf type is cut from its first "Edm.", so "NS.Edm.Int32" becomes "Edm.Int32"; a
            // type without "Edm." is kept whole.
            String property_row = typeArray[k];
            nextProperty.name = pathArray[k];

            // Build the property type.
            if (property_row.indexOf("Edm.") > -1)
              nextProperty.type = property_row.substring(property_row.indexOf("Edm."));
            else
              nextProperty.type = property_row;

            currentComplexValue.children.put(nextProperty.name, nextProperty);
          }
        }
        else
          if (property_type.indexOf("Edm.") != 0 && property_type.indexOf("Edm.") > -1)
          {
            // This is an enumeration or a nullable property.
            if (this.format.equals("JSON"))
              nextProperty.value = context.getValueAt("propertyvalue", j);

            nextProperty.name = property_name;
            nextProperty.type = property_type.substring(0, property_type.indexOf(".Edm."));
            nextProperty.isEnum = true;
            properties.put(nextProperty.name, nextProperty);
          }
          else
          {
            //Normal types
            nextProperty.name = context.getValueAt("propertyname", j);
            nextProperty.type = context.getValueAt("propertytype", j);
            properties.put(nextProperty.name, nextProperty);
          }
      }
  }

  private void addAcceptHeader(HttpRequest request) throws InfoException
  {
    // appendAcceptHeader defaults to true; an empty format adds no accept header.
    if (PlatformUtil.toBoolean(context.getValue("appendAcceptHeader"), true))
    {
      // Choose the accept type by format.
      if (format.equals("ATOM") || format.equals("XML"))
        request.addHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
      else
        if (format.equals("JSON") && odataVersion >= 4.0)
          request.addHeader("accept", "application/json" + (useIdUrl ? ";odata.metadata=full" : ""));
        else
          if (format.equals("JSON"))
            request.addHeader("accept", "application/json" + (useIdUrl ? ";odata=verbose" : ""));
    }
  }

  // Determines the version headers.
  private void addVersionHeader(HttpRequest request) throws InfoException
  {
    // Add the version headers
    if (odataVersion >= 4.0)
      request.addHeader("OData-MaxVersion", "4.0");
    else
      if (odataVersion >= 2.0 && odataVersion < 4.0)
      {
        // From 2.0 up to 4.0 the same version is sent as both maximum and minimum, so 3.0 sends
        // "3.0" twice; below 2.0, including the automatic setting, no version header is sent.
        request.addHeader("MaxDataServiceVersion", versionString(odataVersion));
        request.addHeader("MinDataServiceVersion", versionString(odataVersion));
      }
  }

  /**
   * Determines the best string for the OData version header.
   * @param version the version
   * @return String the version string
   */
  public String versionString(double version)
  {
    // As called from addVersionHeader with the odataVersion field, 2.5 gives "2.0" and 3.7 gives
    // "3.0".
    String result = "4.0";

    if (version >= 4.0)
      result = "4.0";
    else
      if (odataVersion >= 3.0 && odataVersion < 4.0)
        result = "3.0";
      else
        if (odataVersion >= 2.0 && odataVersion < 3.0)
          result = "2.0";
        else
          if (odataVersion >= 1.0)
            result = "1.0";
          else
            result = "auto";

    return result;
  }

  /**
   * Returns the base url.
   * @return Returns the base url.
   */
  public String getBaseUrl()
  {
    // May hold a value filled in by query or fetchServiceDocument rather than by setBaseUrl.
    return baseUrl;
  }

  /**
   * Sets the base url.
   * @param baseUrl The base url.
   */
  public void setBaseUrl(String baseUrl)
  {
    // Stored as given; query adds a trailing slash on its next call.
    this.baseUrl = baseUrl;
  }

  /**
   * Sets the odata version.
   * @param version the version
   * @throws InfoException the info exception
   */
  public void setODataVersion(String version) throws InfoException
  {
    // An empty version leaves the current setting unchanged.
    String testVersion = version;

    if (!PlatformUtil.isNullOrEmpty(testVersion))
    {
      // Parameters after ';' are dropped, so "4.0; odata=minimalversion" parses as 4.0; a ';' at
      // index 0 is not stripped.
      if (testVersion.indexOf(';') > 0)
      {
        //Version could be 4.0; odata=minimalversion
        testVersion = testVersion.substring(0, testVersion.indexOf(';'));
      }

      // "auto" in any case restores NONE, and text that cannot be parsed with US number rules
      // becomes 3.0.
      if (testVersion.equalsIgnoreCase("auto"))
        odataVersion = NONE; // Automatic detection turned on.
      else
        odataVersion = PlatformUtil.toDouble(testVersion, 3.0, Locale.US);

      // The chosen version is logged at verbosity 8.
      this.log(8, "Detected ODataVersion set to: " + (odataVersion == -1 ? "Auto" : "" + odataVersion));
    }
  }

  /**
   * Sets the format of the response message.
   * @param format the format
   * @throws InfoException the info exception
   */
  public void setFormat(String format) throws InfoException
  {
    // JSON and XML are kept in upper case, as the equals("JSON") checks elsewhere expect, and
    // "ATOM" is mapped to XML.
    if (format.toUpperCase().equals("JSON") || format.toUpperCase().equals("XML"))
      this.format = format.toUpperCase();
    else
      if (format.equalsIgnoreCase("ATOM"))
        this.format = "XML";
  }

  /**
   * Gets the connection id.
   * @param context the context
   * @return String
   * @throws InfoException the info exception
   */
  protected static String getConnectionId(Context context) throws InfoException
  {
    // Returns connectionid only when usehttpkeepalive is true; otherwise the result is null.
    String connectionId = null;

    if (PlatformUtil.toBoolean(context.getValue("usehttpkeepalive"), false))
      connectionId = context.getValue("connectionid");

    return connectionId;
  }

  /**
   * Logs the data at the specified verbosity.
   * @param level the level
   * @param data the data
   * @throws InfoException the info exception
   */
  protected void log(int level, String data) throws InfoException
  {
    // Skip when logging is off or the verbosity is below the level.
    if (PlatformUtil.isNullOrEmpty(context.getValue("logfile")) || PlatformUtil.isNullOrEmpty(context.getValue("verbosity")) || PlatformUtil.toInt(context.getValue("verbosity"), 1) < level)
      return;

    // Verbosity falls back to 1 when it cannot be read, and write failures surface as
    // InfoException with code "Log".
    try {
      LogManager.getLog(context.getValue("logfile")).write(PlatformUtil.toInt(context.getValue("verbosity"), 1), data);
    } catch (java.io.IOException e) {
      throw new InfoException("Log", PlatformUtil.getMessage(e), e);
    }
  }

  private boolean isValidWriteStatus(HttpResponse webRespObject) throws InfoException
  {
    // With no validwritestatuscodes configured, every status that reaches this check counts as
    // success.
    String validwritestatuscodes = context.getValue("validwritestatuscodes");

    if (PlatformUtil.isNullOrEmpty(validwritestatuscodes))
      return true;
    else
    {
      String responseCode = "" + webRespObject.getStatusCode();
      boolean isValidWriteStatus = false;
      // With "200,204" and a 204 reply, the second code matches and the loop stops at the first
      // match.
      String[] statusCodes = PlatformUtil.splitString(validwritestatuscodes, true, ",", true);

      for (String code : statusCodes)
      {
        if (responseCode.equals(code))
        {
          isValidWriteStatus = true;
          break;
        }
      }

      return isValidWriteStatus;
    }
  }
}

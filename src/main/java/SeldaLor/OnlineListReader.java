/*
 * Reads the versions of one list item with a single REST call and adds one row for each version.
 * Required inputs build the URL, credentials are chosen before sending, and the JSON answer is
 * read in either of two shapes.
 */
package SeldaLor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The version reader of SharePoint Online: the versions of one item through the site's REST
 * service (GET {siteurl}/_api/web/lists(guid'{listid}')/items({itemid})/versions). Inputs:
 * listid, itemid and the fields (fieldName, several values). Each version is one row with
 * "Version" (its label) and each field asked for (lower-case name); a lookup's value is its
 * LookupValue. Authentication: a bearer AccessToken, or Basic with User and Password.
 */
public class OnlineListReader implements Cursor {
    @Override
    public void execute(Context context) throws ConnectorException {
        SharePointSettings.requireInput("siteurl", context);
        SharePointSettings.requireInput("listid", context);
        SharePointSettings.requireInput("itemid", context);
        String site = context.getInput("siteurl").replaceAll("/+$", "");
        // Braces are stripped, so "{abc}" and "abc" both give guid'abc'.
        String listId = context.getInput("listid").replace("{", "").replace("}", "");
        String url = site + "/_api/web/lists(guid'" + listId + "')/items(" + context.getInput("itemid").trim() + ")/versions";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(PlatformUtil.toInt(context.getInput("timeout"), 60)))
            .header("Accept", "application/json;odata=nometadata");
        // A non-empty access token wins over user and password; with neither, no Authorization
        // header is sent at all.
        String token = context.getInput("accesstoken");
        if (!PlatformUtil.isEmpty(token)) {
            request.header("Authorization", "Bearer " + token);
        } else if (!PlatformUtil.isEmpty(context.getInput("user"))) {
            // A missing password becomes empty, so user "u" alone encodes "u:".
            String pair = context.getInput("user") + ":" + PlatformUtil.orDefault(context.getInput("password"), "");
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        JsonNode versions;
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any status of 400 or more fails with the response body in the message; lower
            // statuses go on to parsing.
            if (response.statusCode() >= 400) {
                throw new InvalidRequestException("GET " + url + ": " + response.statusCode() + " " + response.body());
            }
            JsonNode body = new ObjectMapper().readTree(response.body());
            // A nometadata answer keeps the versions under "value", a verbose one under d.results;
            // with neither, path yields a missing node that iterates as empty, so no rows are
            // added.
            versions = body.has("value") ? body.get("value") : body.path("d").path("results");
        } catch (java.io.IOException e) {
            throw new InvalidRequestException("GET " + url + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new InvalidRequestException("GET " + url + " was interrupted.");
        }
        int fields = context.getInputCount("fieldName");
        for (JsonNode v : versions) {
            // A version without VersionLabel sets Version to null.
            context.setValue("Version", v.path("VersionLabel").asText(null));
            for (int i = 0; i < fields; i++) {
                String name = context.getInputAt("fieldName", i);
                // The JSON property is looked up by the field name exactly as given, while the
                // column set is its lower-case form.
                JsonNode value = v.get(name);
                // An object value is a lookup and is replaced by its LookupValue; if that is
                // absent the field is skipped.
                if (value != null && value.isObject()) {
                    value = value.get("LookupValue");
                }
                if (value != null && !value.isNull()) {
                    context.setValue(name.toLowerCase(), value.asText());
                }
            }
            context.addRow();
        }
    }

    @Override
    public String getDescription() {
        return "GetVersions (REST)";
    }
}

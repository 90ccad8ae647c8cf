/*
 * Declares the operations a list service offers: site and user identity, named string properties,
 * listing of lists and folders, and fetching items, attachments, role data and subsites scoped by
 * site URL, list name and filter. It also exposes raw request execution with added headers and a
 * shared service context.
 */
package SeldaLor;

import java.util.List;

public interface SharePointService {
    String getSiteUrl();

    String getUserName();

    List<String> getListNames();

    String getProperty(String name);

    void setProperty(String name, String value) throws Exception;

    StringListValue[] getLists() throws Exception;

    Folder[] getFolders(String listName) throws Exception;

    DataRecord[] getItems(String siteUrl, String listName, String filter) throws Exception;

    DataRecord[] getItemAttachments(String siteUrl, String listName, String filter) throws Exception;

    Column[] getRoleAssignments(String siteUrl, String listName, String filter) throws Exception;

    RoleDefinition[] getRoleDefinitions(String siteUrl, String listName, String filter) throws Exception;

    Subsite[] getSubsites(String siteUrl, String listName, String filter) throws Exception;

    Object queryItems(QueryRequest request);

    void addHeader(RequestHeader header);

    ServiceResponse execute(BaseElement element);

    ServiceContext getContext();
}

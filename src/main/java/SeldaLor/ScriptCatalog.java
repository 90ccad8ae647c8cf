/*
 * Builds fixed tables of script texts for three providers and answers name lookups against one of
 * them. A static initializer fills one Hashtable per provider, keyed by upper-case script names
 * ending in .RSD or .RSB, and files each table in the static providers map under SHAREPOINT, REST
 * or SOAP. forProvider and getDefault create an instance whose scripts field points at one of
 * those shared tables. After that, getScript, hasScript and getScriptNames read only that table.
 * Lookups upper-case the requested name, so callers may use any letter case but must include the
 * suffix, as in "sys_data.rsd".
 */
package SeldaLor;

/** 
 * The default script catalog for a provider. 
 */
public class ScriptCatalog {
	/**
	 * Maps an upper-case provider key to that provider's script table. Only the static block below
	 * writes to it, and no method of this class changes it later, so SHAREPOINT, REST and SOAP are
	 * the only keys forProvider can ever match. forProvider hands out the stored table by
	 * reference, not as a copy, so every catalog made for the same provider reads the same
	 * Hashtable instance.
	 */
	private static java.util.Hashtable<String, java.util.Hashtable<String, String>> providers = new java.util.Hashtable<String, java.util.Hashtable<String, String>>();
	/**
	 * The table this instance answers from. The initializer gives each new instance its own empty
	 * table, and forProvider replaces it with the shared provider table when the provider name
	 * matches. For an unknown provider the empty table stays in place, so that catalog returns
	 * null from getScript, false from hasScript and a zero-length array from getScriptNames.
	 */
	private java.util.Hashtable<String, String> scripts = new java.util.Hashtable<String, String>();


	static {
// A local variable, not the instance field of the same name, which a static block cannot reach.
// Every put below goes to whichever table the local holds at that moment. The local is pointed at
// a fresh table before each provider's entries, so after a table has been filed in providers,
// later puts cannot touch it.
java.util.Hashtable<String, String> scripts;
// First table, later filed under SHAREPOINT. It receives exactly the four puts that follow, so the
// catalog returned by getDefault lists four names: SYS_ACTIVATELICENSE.RSB,
// SYS_CLEARMETADATACACHE.RSB, SYS_INSTALLTRIALLICENSE.RSB and SYS_EXTENSIONCOLUMNS.RSD.
scripts = new java.util.Hashtable<String, String>();
// Each value is the full text of one rsb:script element, built by joining literal fragments with
// no line breaks between them, so every stored text is one long line. This entry marks itself
// other:ishidden, declares ProductKey and FileLocation as required inputs, and ends in a single
// rsb:push naming the coreInstallLicense op, with no rsb:call.
scripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
// The CacheType input lists its allowed choices in a values attribute: All, Tables, Views,
// TableColumns, Procedures and ProcedureParameters. Name is optional text. As with its neighbours,
// the body is one rsb:push with an op, here coreClearMetadataCache.
scripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
"    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreClearMetadataCache\"/>" +
"</rsb:script>");
// Pushes the same coreInstallLicense op as SYS_ACTIVATELICENSE.RSB above. The two entries differ
// only in their title and their required inputs: Name, Email and FileLocation here, against
// ProductKey and FileLocation there.
scripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
// Holds an rsb:info block and nothing else, with no rsb:call or rsb:push. Its one attr,
// NextPageToken, is a string with columnsize 255 tagged other:extension="api_call", and the info
// is marked other:isinternal.
scripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
"    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
"  </rsb:info>" +
"</rsb:script>");
// Registers the first table. "SharePoint".toUpperCase() yields SHAREPOINT, the same key that
// forProvider builds from getDefault's argument, so getDefault resolves to exactly these four
// entries.
providers.put("SharePoint".toUpperCase(), scripts);
// Points the local at a new, empty table for the REST provider. The SHAREPOINT table keeps its
// reference in providers and is not affected by anything put from here on.
scripts = new java.util.Hashtable<String, String>();
StringBuilder sb;
// One builder is reused for the longer REST entries. Each entry is appended line by line, stored
// with toString(), then cleared with setLength(0) before the next entry starts.
sb = new StringBuilder();
// Every entry in all three tables opens with this same rsb:script root element and namespace
// declaration. The closing tag is appended last, just before the text is stored.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// First of five REST entries whose rsb:info carries other:isinternal="true": the Attachments,
// RoleAssignmentMember, RoleAssignments, RoleDefinitionBindings and Subsites variants. None of
// these five has an rsb:call or rsb:push body. They consist only of attr declarations.
sb.append("  <rsb:info title=\"AttachmentsInternal\" description=\"Read Attachments for the specified item on the specified list.\" other:isinternal=\"true\">");
// Id is the only attribute in this entry with key="true". The other attributes here are readonly,
// and every one except List and ItemID is marked required="false".
sb.append("    <attr name=\"Id\"                                    xs:type=\"string\"       readonly=\"true\"     required=\"false\"     key=\"true\"                       desc=\"The Id of the attachment on the item.\"/>");
sb.append("    <attr name=\"Updated\"                               xs:type=\"datetime\"     readonly=\"true\"     required=\"false\"                                      desc=\"The updated date of the attachment on the item.\"/>");
sb.append("    <attr name=\"FileName\"                              xs:type=\"string\"       readonly=\"true\"     required=\"false\"                                      desc=\"The FileName of the attachment on the item.\"/>");
sb.append("    <attr name=\"ServerRelativePath_DecodedUrl\"         xs:type=\"string\"       readonly=\"true\"     required=\"false\"                                      desc=\"The ServerRelativePath DecodedUrl of the attachment on the item.\"/>");
sb.append("    <attr name=\"FileNameAsPath_DecodedUrl\"             xs:type=\"string\"       readonly=\"true\"     required=\"false\"                                      desc=\"The FileNameAsPath DecodedUrl of the attachment on the item.\"/>");
sb.append("    <attr name=\"ServerRelativeUrl\"                     xs:type=\"string\"       readonly=\"true\"     required=\"false\"                                      desc=\"The ServerRelativeUrl of the attachment on the item.\"/>");
// List and ItemID are the only attributes in this entry marked required="true", and both carry
// other:reflectvalue. The three role entries that follow also tag their List, ItemId and
// PrincipalId attributes with other:reflectvalue.
sb.append("    <attr name=\"List\"                                  xs:type=\"string\"       readonly=\"true\"     required=\"true\"      other:reflectvalue=\"true\"        desc=\"The internal name of the list to retrieve attachments from.\"  />");
sb.append("    <attr name=\"ItemID\"                                xs:type=\"string\"       readonly=\"true\"     required=\"true\"      other:reflectvalue=\"true\"        desc=\"The ID of the item on the list to retrieve attachments from.\" />");
sb.append("  </rsb:info>");
sb.append("</rsb:script>");
// toString() takes a separate String from the builder before the setLength(0) on the next line
// clears it. That order matters: putting the builder's text after clearing would store an empty
// string.
scripts.put("ATTACHMENTSINTERNAL.RSD", sb.toString());
// Clearing keeps the builder's capacity but empties its contents. Without this call, the next
// entry's lines would be appended after the closing tag of the one just stored, and both texts
// would end up in one value.
sb.setLength(0);
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// Declares the member view of a role assignment. ID is the only key, and every attribute is
// readonly. Most of the attributes are plain descriptive strings and booleans.
sb.append("  <rsb:info title=\"RoleAssignmentMemberInternal\" description=\"Get Web RoleAssignments member.\" other:isinternal=\"true\">");
sb.append("    <attr name=\"ID\"                                   xs:type=\"string\"    readonly=\"true\"     key=\"true\"                                                                                desc=\"The ID of the role assigned member.\"/>");
sb.append("    <attr name=\"Updated\"                              xs:type=\"datetime\"  readonly=\"true\"                                                                                               desc=\"The updated date for role assigned member.\"/>");
sb.append("    <attr name=\"IsHiddenInUI\"                         xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating if the assigned role member is hidden in UI.\"/>");
sb.append("    <attr name=\"LoginName\"                            xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The login name of the role assigned member.\"/>");
sb.append("    <attr name=\"Title\"                                xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The title of the role assigned member.\"/>");
sb.append("    <attr name=\"AllowMembersEditMembership\"           xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating whether to allow members edit membership.\"/>");
sb.append("    <attr name=\"AllowRequestToJoinLeave\"              xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating whether to allow request to join leave.\"/>");
sb.append("    <attr name=\"AutoAcceptRequestToJoinLeave\"         xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating whether to auto accept request to join leave.\"/>");
sb.append("    <attr name=\"Description\"                          xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The description of the role assigned member.\"/>");
sb.append("    <attr name=\"OnlyAllowMembersViewMembership\"       xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating whether to only allow members view membership.\"/>");
sb.append("    <attr name=\"OwnerTitle\"                           xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The owner title of the role assigned member.\"/>");
sb.append("    <attr name=\"RequestToJoinLeaveEmailSetting\"       xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The request to join leave email setting of the role assigned member.\"/>");
// A references value names another table and column in Table.Column form, here
// RoleAssignments.PrincipalId and, on the next line, Lists.Title. Renaming either target means
// these strings must change too, since nothing else ties them together.
sb.append("    <attr name=\"PrincipalId\"                          xs:type=\"string\"    readonly=\"true\"    references=\"RoleAssignments.PrincipalId\"       other:reflectvalue=\"true\"                   desc=\"The Principal Id.\"/>");
sb.append("    <attr name=\"List\"                                 xs:type=\"string\"    readonly=\"true\"    references=\"Lists.Title\"                       other:reflectvalue=\"true\"                   desc=\"The internal name of the list to retrieve role assigned member from.\"/>");
sb.append("    <attr name=\"ItemId\"                               xs:type=\"string\"    readonly=\"true\"                                                   other:reflectvalue=\"true\"                   desc=\"List item id for role assignment.\"/>");
sb.append("    </rsb:info>");
sb.append("</rsb:script>");
// Stored under ROLEASSIGNMENTMEMBERINTERNAL.RSD. getScript finds it for any letter case of that
// name, for example "RoleAssignmentMemberInternal.rsd".
scripts.put("ROLEASSIGNMENTMEMBERINTERNAL.RSD", sb.toString());
sb.setLength(0);
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// The smallest of the role entries. It declares ID as key, PrincipalId, Updated, and the same List
// and ItemId pair with other:reflectvalue that the member and binding entries use.
sb.append("  <rsb:info title=\"RoleAssignmentsInternal\" description=\"Get Web RoleAssignments.\" other:isinternal=\"true\">");
sb.append("    <attr name=\"ID\"              xs:type=\"string\"    readonly=\"true\"     key=\"true\"                                                       desc=\"The ID of the role assigned.\"/>");
sb.append("    <attr name=\"PrincipalId\"     xs:type=\"long\"      readonly=\"true\"                                                                      desc=\"The Principal ID for role assigned.\"/>");
sb.append("    <attr name=\"Updated\"         xs:type=\"datetime\"  readonly=\"true\"                                                                      desc=\"The updated date for role assigned.\"/>");
sb.append("    <attr name=\"List\"            xs:type=\"string\"    readonly=\"true\"    references=\"Lists.Title\"     other:reflectvalue=\"true\"            desc=\"The internal name of the list to retrieve role assigned from.\"/>");
sb.append("    <attr name=\"ItemId\"          xs:type=\"string\"    readonly=\"true\"                                 other:reflectvalue=\"true\"            desc=\"List item id for role assignments.\"/>");
sb.append("  </rsb:info>");
sb.append("</rsb:script>");
scripts.put("ROLEASSIGNMENTSINTERNAL.RSD", sb.toString());
sb.setLength(0);
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// Declares role definitions bound to an assignment. Its PrincipalId, List and ItemId lines carry
// the same references and reflectvalue markers as the member entry above.
sb.append("  <rsb:info title=\"RoleDefinitionBindingsInternal\"    description=\"Get Web Role definition binding.\"    other:isinternal=\"true\">");
sb.append("    <attr name=\"ID\"                                   xs:type=\"string\"    readonly=\"true\"     key=\"true\"                                                                                desc=\"The ID of the role assigned member.\"/>");
// The permission set is carried as two separate Int64 columns, BasePermissions_High and
// BasePermissions_Low, rather than as one value. Both are readonly.
sb.append("    <attr name=\"BasePermissions_High\"                 xs:type=\"Int64\"     readonly=\"true\"                                                                                               desc=\"The base permissions high.\"/>");
sb.append("    <attr name=\"BasePermissions_Low\"                  xs:type=\"Int64\"     readonly=\"true\"                                                                                               desc=\"The base permissions low.\"/>");
sb.append("    <attr name=\"Description\"                          xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The description.\"/>");
sb.append("    <attr name=\"Hidden\"                               xs:type=\"boolean\"   readonly=\"true\"                                                                                               desc=\"A boolean indicating if it is hidden.\"/>");
sb.append("    <attr name=\"Name\"                                 xs:type=\"string\"    readonly=\"true\"                                                                                               desc=\"The name.\"/>");
sb.append("    <attr name=\"Order\"                                xs:type=\"int\"       readonly=\"true\"                                                                                               desc=\"The order.\"/>");
sb.append("    <attr name=\"RoleTypeKind\"                         xs:type=\"int\"       readonly=\"true\"                                                                                               desc=\"The role type kind.\"/>");
sb.append("    <attr name=\"PrincipalId\"                          xs:type=\"string\"    readonly=\"true\"    references=\"RoleAssignments.PrincipalId\"       other:reflectvalue=\"true\"                   desc=\"The Principal Id.\"/>");
sb.append("    <attr name=\"List\"                                 xs:type=\"string\"    readonly=\"true\"    references=\"Lists.Title\"                       other:reflectvalue=\"true\"                   desc=\"The internal name of the list to retrieve role assigned member from.\"/>");
sb.append("    <attr name=\"ItemId\"                               xs:type=\"string\"    readonly=\"true\"                                                   other:reflectvalue=\"true\"                   desc=\"List item id for role defintion.\"/>");
sb.append("   </rsb:info>");
sb.append("</rsb:script>");
scripts.put("ROLEDEFINITIONBINDINGSINTERNAL.RSD", sb.toString());
sb.setLength(0);
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// Lists subsite properties. Id is the key, and every attribute in this entry is readonly and
// required="false". Its types are limited to string, boolean, int and Datetime.
sb.append("  <rsb:info title=\"SubsitesInternal\" description=\"This lists the available subsites.\" other:isinternal=\"true\">");
sb.append("    <attr name=\"Id\"                                                          xs:type=\"string\"      key=\"true\"        readonly=\"true\"     required=\"false\"      desc=\"The Id of the subsite.\"/>");
sb.append("    <attr name=\"AllowRssFeeds\"                                               xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The AllowRssFeeds of the subsite.\"/>");
sb.append("    <attr name=\"AlternateCssUrl\"                                             xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The AlternateCssUrl of the subsite.\"/>");
sb.append("    <attr name=\"AppInstanceId\"                                               xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The AppInstanceId of the subsite.\"/>");
sb.append("    <attr name=\"ClassicWelcomePage\"                                          xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The ClassicWelcomePage of the subsite.\"/>");
sb.append("    <attr name=\"Configuration\"                                               xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The Configuration of the subsite.\"/>");
sb.append("    <attr name=\"Created\"                                                     xs:type=\"Datetime\"                      readonly=\"true\"     required=\"false\"      desc=\"The Created of the subsite.\"/>");
sb.append("    <attr name=\"CurrentChangeToken_StringValue\"                              xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The CurrentChangeToken_StringValue of the subsite.\"/>");
sb.append("    <attr name=\"CustomMasterUrl\"                                             xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The CustomMasterUrl of the subsite.\"/>");
sb.append("    <attr name=\"Description\"                                                 xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The Description of the subsite.\"/>");
sb.append("    <attr name=\"DesignPackageId\"                                             xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The DesignPackageId of the subsite.\"/>");
sb.append("    <attr name=\"DocumentLibraryCalloutOfficeWebAppPreviewersDisabled\"        xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The DocumentLibraryCalloutOfficeWebAppPreviewersDisabled of the subsite.\"/>");
sb.append("    <attr name=\"EnableMinimalDownload\"                                       xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The EnableMinimalDownload of the subsite.\"/>");
sb.append("    <attr name=\"FooterEmphasis\"                                              xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The FooterEmphasis of the subsite.\"/>");
sb.append("    <attr name=\"FooterEnabled\"                                               xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The FooterEnabled of the subsite.\"/>");
sb.append("    <attr name=\"FooterLayout\"                                                xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The FooterLayout of the subsite.\"/>");
sb.append("    <attr name=\"HeaderEmphasis\"                                              xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The HeaderEmphasis of the subsite.\"/>");
sb.append("    <attr name=\"HeaderLayout\"                                                xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The HeaderLayout of the subsite.\"/>");
sb.append("    <attr name=\"HideTitleInHeader\"                                           xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The HideTitleInHeader of the subsite.\"/>");
sb.append("    <attr name=\"HorizontalQuickLaunch\"                                       xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The HorizontalQuickLaunch of the subsite.\"/>");
sb.append("    <attr name=\"IsHomepageModernized\"                                        xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The IsHomepageModernized of the subsite.\"/>");
sb.append("    <attr name=\"IsMultilingual\"                                              xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The IsMultilingual of the subsite.\"/>");
sb.append("    <attr name=\"IsRevertHomepageLinkHidden\"                                  xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The IsRevertHomepageLinkHidden of the subsite.\"/>");
sb.append("    <attr name=\"KeepFieldUserResources\"                                      xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The KeepFieldUserResources of the subsite.\"/>");
sb.append("    <attr name=\"Language\"                                                    xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The Language of the subsite.\"/>");
sb.append("    <attr name=\"LastItemModifiedDate\"                                        xs:type=\"Datetime\"                      readonly=\"true\"     required=\"false\"      desc=\"The LastItemModifiedDate of the subsite.\"/>");
sb.append("    <attr name=\"LastItemUserModifiedDate\"                                    xs:type=\"Datetime\"                      readonly=\"true\"     required=\"false\"      desc=\"The LastItemUserModifiedDate of the subsite.\"/>");
sb.append("    <attr name=\"LogoAlignment\"                                               xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The LogoAlignment of the subsite.\"/>");
sb.append("    <attr name=\"MasterUrl\"                                                   xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The MasterUrl of the subsite.\"/>");
sb.append("    <attr name=\"MegaMenuEnabled\"                                             xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The MegaMenuEnabled of the subsite.\"/>");
sb.append("    <attr name=\"NavAudienceTargetingEnabled\"                                 xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The NavAudienceTargetingEnabled of the subsite.\"/>");
sb.append("    <attr name=\"NoCrawl\"                                                     xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The NoCrawl of the subsite.\"/>");
sb.append("    <attr name=\"ObjectCacheEnabled\"                                          xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The ObjectCacheEnabled of the subsite.\"/>");
sb.append("    <attr name=\"OverwriteTranslationsOnChange\"                               xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The OverwriteTranslationsOnChange of the subsite.\"/>");
sb.append("    <attr name=\"ResourcePath_DecodedUrl\"                                     xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The ResourcePath_DecodedUrl of the subsite.\"/>");
sb.append("    <attr name=\"QuickLaunchEnabled\"                                          xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The QuickLaunchEnabled of the subsite.\"/>");
sb.append("    <attr name=\"RecycleBinEnabled\"                                           xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The RecycleBinEnabled of the subsite.\"/>");
sb.append("    <attr name=\"SearchScope\"                                                 xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The SearchScope of the subsite.\"/>");
sb.append("    <attr name=\"ServerRelativeUrl\"                                           xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The ServerRelativeUrl of the subsite.\"/>");
sb.append("    <attr name=\"SiteLogoUrl\"                                                 xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The SiteLogoUrl of the subsite.\"/>");
sb.append("    <attr name=\"SyndicationEnabled\"                                          xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The SyndicationEnabled of the subsite.\"/>");
sb.append("    <attr name=\"TenantAdminMembersCanShare\"                                  xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The TenantAdminMembersCanShare of the subsite.\"/>");
sb.append("    <attr name=\"Title\"                                                       xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The Title of the subsite.\"/>");
sb.append("    <attr name=\"TreeViewEnabled\"                                             xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The TreeViewEnabled of the subsite.\"/>");
sb.append("    <attr name=\"UIVersion\"                                                   xs:type=\"int\"                           readonly=\"true\"     required=\"false\"      desc=\"The UIVersion of the subsite.\"/>");
sb.append("    <attr name=\"UIVersionConfigurationEnabled\"                               xs:type=\"boolean\"                       readonly=\"true\"     required=\"false\"      desc=\"The UIVersionConfigurationEnabled of the subsite.\"/>");
sb.append("    <attr name=\"Url\"                                                         xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The Url of the subsite.\"/>");
sb.append("    <attr name=\"WebTemplate\"                                                 xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The WebTemplate of the subsite.\"/>");
sb.append("    <attr name=\"WelcomePage\"                                                 xs:type=\"string\"                        readonly=\"true\"     required=\"false\"      desc=\"The WelcomePage of the subsite.\"/>");
sb.append("  </rsb:info>");
sb.append("</rsb:script>");
// Last entry built with this builder for REST. The plain concatenated literals that follow do not
// use it.
scripts.put("SUBSITESINTERNAL.RSD", sb.toString());
// Leaves the builder empty. It is next reassigned to a brand-new StringBuilder before the SOAP
// entries use a builder again, so this clear has no effect on the REST entries that follow.
sb.setLength(0);
// The REST connection test declares no attributes or inputs. Its rsb:call has no rsb:push inside.
// Every other rsb:call entry in this table nests a push.
scripts.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">" +
"  </rsb:info>" +
"  <rsb:call op=\"sharepointrestadoTestConnection\"/>" +
"</rsb:script>");
// Four rsb:script sections keyed by method (GET, MERGE, POST, DELETE), each naming its own op and
// nesting a push. Table is the only required input. Input "*" accepts any other name. The
// DirectUrl description states that it overrides every other input except InlineData.
scripts.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data.\">" +
"    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />" +
"    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" +
"    <input name=\"Filter\" desc=\"An optional custom filter that can be used instead of the one generated from the query.\"/>" +
"    <input name=\"QueryOptions\" desc=\"\"/>" +
"    <input name=\"InlineColumns\" desc=\"In-line columns to return. In-line columns are entities associated with the row.\"/>" +
"    <input name=\"InlineData\" desc=\"The content of the in-line data. If this parameter is set, the product will parse this data instead of getting data from the source.\"/>" +
"    <input name=\"DirectUrl\" desc=\"A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL.\"/>" +
"  </rsb:info>" +
"  <rsb:script method=\"GET\">" +
"    <rsb:call op=\"sharepointrestadoExecuteSearch\" in=\"_input\">" +
"      <rsb:push/>" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"MERGE\">" +
"    <rsb:call op=\"sharepointrestadoExecuteUpdate\" input=\"_input\">" +
"      <rsb:push />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"POST\">" +
"    <rsb:call op=\"sharepointrestadoExecuteInsert\" input=\"_input\">" +
"     <rsb:push />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"DELETE\">" +
"    <rsb:call op=\"sharepointrestadoExecuteDelete\" input=\"_input\">" +
"      <rsb:push />" +
"    </rsb:call>" +
"  </rsb:script>" +
"</rsb:script>");
// Same text as the SOAP SYS_INDEXES.RSD entry further down. They are separate literals, so editing
// one leaves the other unchanged. The body is a single rsb:push naming the coreListIndexes op,
// with TableName as the only input.
scripts.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">" +
"    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
"    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
"    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />" +
"    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />" +
"    <attr name=\"TableName\"                    desc=\"The name of the table.\" />" +
"    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
"    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
"    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
"    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
"    " +
"    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
"  </rsb:info>" +
"  <rsb:push op=\"coreListIndexes\" />" +
"</rsb:script>");
// Lists column metadata through one rsb:call with a nested push. TableName is the only input, and
// the five attr elements describe the shape of each returned column row.
scripts.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\">" +
"    <attr name=\"ColumnName\" desc=\"The name of the column.\" />" +
"    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" +
"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />" +
"    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" +
"    <attr name=\"Description\" desc=\"The description of the column.\" />" +
"    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" +
"  </rsb:info>" +
"  <rsb:call op=\"sharepointrestadoListColumns\" >" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// TableType# carries a trailing # like several other names in these scripts. Only TableName has a
// desc. The call nests a bare push.
scripts.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">" +
"  <attr name=\"Id\" />" +
"  <attr name=\"SchemaName\"/>" +
"  <attr name=\"CatalogName\"/>" +
"  <attr name=\"TableType#\"/>" +
"  <attr name=\"TableName\" desc=\"The name of the table.\"/>" +
"  </rsb:info>" +
"  <rsb:call op=\"sharepointrestadoListTables\">" +
"  <rsb:push/>" +
"  </rsb:call>" +
"</rsb:script>");
// First of the REST procedure entries that set an operationname attribute and then call the shared
// sharepointrestadoExecuteOperation op with out="out", pushing item "out". Because the op is
// shared, the operationname value is what tells these entries apart. In each of them that value
// equals the rsb:info title, for example AddAttachment here.
scripts.put("ADDATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"AddAttachment\" description=\"Add an attachment into a sharepoint list.\">" +
"    <input name=\"ListTitle\"                   description=\"Title of the list item.\" />" +
"    <input name=\"ItemId\"                      description=\"Id of the list item.\" />" +
"    <input name=\"FileName\"                    description=\"Name of the File to be added in document library\" />" +
"    <input name=\"InputFilePath\"               description=\"Location of the file to be attached.\" />" +
"\t    <output name=\"RelativeUrl\"                description=\"Relative URL of the attachment that has been added.\"/>" +
"    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"AddAttachment\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Follows the operationname pattern with the value CheckInDocument. The tab characters inside the
// output fragment are only whitespace between elements. Comment is the one optional input beyond
// the folder URL and document name.
scripts.put("CHECKINDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CheckInDocument\" description=\"Check in specific document inside document library.\">" +
"    <input name=\"RelativeURL\"                 description=\"Relative URL of the folder.\" />" +
"    <input name=\"DocumentName\"                description=\"Name of the File to be Checked in.\" />" +
"    <input name=\"Comment\"                     description=\"Optional message while Checking in Document.\" />" +
"   \t    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"CheckInDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Same shape as CHECKINDOCUMENT.RSB without the Comment input. Its operationname value is
// CheckOutDocument.
scripts.put("CHECKOUTDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CheckOutDocument\" description=\"Check out specific document inside document library.\">" +
"    <input name=\"RelativeURL\"                 description=\"Relative URL of the folder.\" />" +
"    <input name=\"DocumentName\"                description=\"Name of the File to be Checked in.\" />" +
"   \t    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"CheckOutDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Copies by relative URL. It takes the source and destination file paths as its only inputs and
// reports a Status output.
scripts.put("COPYDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CopyDocument\" description=\"Copies the file to the destination URL..\">" +
"    <input name=\"SourceFileRelativeUrl\"             description=\"Relative URL of the source file.\" />" +
"    <input name=\"DestFileRelativeUrl\"               description=\"Relative URL of the destination file.\" />" +
"  \t<output name=\"Status\"                           description=\"Message indicating whether the operation was successful or not.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"CopyDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Returns both an Id and a Status output. The operationname value CreateFolder matches the title,
// like every entry in this group.
scripts.put("CREATEFOLDER.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateFolder\" description=\"Adds a folder to a document library on a SharePoint site.\">" +
"    <input name=\"RelativeURL\"           description=\"Relative URL of the folder.\" />" +
"    <input name=\"FolderName\"            description=\"Name of the folder to be created.\" />" +
"\t    <output name=\"Id\"                   description=\"Unique identifier Value Returned after completing the operation.\"/>" +
"    <output name=\"Status\"               description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"CreateFolder\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
scripts.put("DELETEATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteAttachment\" description=\"Deletes an attachment from Sharepoint list.\">" +
"    <input name=\"ListTitle\"                   description=\"Title of the list item.\" />" +
"    <input name=\"ItemId\"                      description=\"Id of the list item.\" />" +
"    <input name=\"FileName\"                    description=\"Name of the File to be added in document library\" />" +
"\t    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"DeleteAttachment\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Deletes by folder-relative URL plus document name. Its operationname value is DeleteDocument.
scripts.put("DELETEDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteDocument\" description=\"Delete a Document from the sharepoint document library.\">" +
"    <input name=\"RelativeURL\"                description=\"Relative URL of the Folder.\" />" +
"    <input name=\"DocumentName\"               description=\"Name of the File to be Deleted.\" />" +
"\t    <output name=\"Status\"                    description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"DeleteDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Takes the same two inputs as CHECKOUTDOCUMENT.RSB. Only the title, description and operationname
// value DiscardCheckOutDocument differ.
scripts.put("DISCARDCHECKOUTDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DiscardCheckOutDocument\"   description=\"Reverts an existing checkout for the file.\">" +
"    <input name=\"RelativeURL\"                 description=\"Relative URL of the folder.\" />" +
"    <input name=\"DocumentName\"                description=\"Name of the File to be Checked in.\" />" +
"   \t    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"DiscardCheckOutDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Encoding is declared with values NONE and BASE64 and a default of BASE64. This is the only
// default among this entry's inputs.
scripts.put("DOWNLOADATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DownloadAttachment\" description=\"Download a document from the SharePoint list.\">" +
"    <input name=\"File\"          description=\"The path of the file to be saved.\" />" +
"    <input name=\"RemoteFile\"    description=\"The path of the file on the server. This can be the full URL or simply the file name. If you use the name of the file, the latest version will be downloaded.\" />" +
"    <input name=\"Encoding\"      description=\"The data will be output to FileData in the specified encoding.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
"    <output name=\"Result\"       description=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"DownloadAttachment\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Adds a Library input to the attachment download's inputs. It keeps the same Encoding choices
// with the BASE64 default.
scripts.put("DOWNLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DownloadDocument\" description=\"Download a document from the SharePoint library.\">" +
"    <input name=\"File\"          description=\"The path of the file to be saved. You should include the new filename. For example, 'C:/Users/User/Desktop/DownloadedFile.txt'.\" />" +
"    <input name=\"Library\"       description=\"The name of the library on the SharePoint server. For example, 'Shared Documents'.\" />" +
"    <input name=\"RemoteFile\"    description=\"This can be either the relative path to the library or the full URL of the file.\" />" +
"    <input name=\"Encoding\"      description=\"The data will be output to FileData in the specified encoding.\" values=\"NONE, BASE64\" default=\"BASE64\" />" +
"    <output name=\"Result\"       description=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"DownloadDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// The one REST procedure that calls a dedicated op,
// sharepointrestadoGetAdminOAuthAuthorizationURL, instead of the shared one, and it sets no
// operationname. Scope defaults to AllSites.Manage, the same default as
// GETOAUTHAUTHORIZATIONURL.RSB. Its fragments carry extra leading spaces, which stay inside the
// stored text.
scripts.put("GETADMINCONSENTURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"     <rsb:info title=\"GetAdminConsentURL\" description=\"Gets the admin consent URL that must be opened separately by an admin of a given domain to grant access to your application. Only needed when using custom OAuth credentials.\">" +
"         <input  name=\"CallbackUrl\"   description=\"The URL the user will be redirected to after authorizing your application. This value must match the Reply URL in the Azure AD app settings.\"   />" +
"         <input  name=\"State\"         desc=\"The same value for state that you sent when you requested the authorization code.\"                    />" +
"         <input  name=\"Scope\"         desc=\"The scope or permissions you are requesting from the Admin\"   default=\"AllSites.Manage\" />" +
"        <output name=\"URL\"           desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"   />" +
"    </rsb:info>" +
"     <rsb:call op=\"sharepointrestadoGetAdminOAuthAuthorizationURL\">" +
"         <rsb:push />" +
"     </rsb:call>" +
" </rsb:script>");
// Declares only outputs (Id as int, Title, Email, IsSiteAdmin as boolean) and no inputs. Only the
// operationname value drives the call.
scripts.put("GETCURRENTUSER.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetCurrentUser\" description=\"Retrieves information about the current logged in user.\">" +
"    <output name=\"Id\"           xs:type=\"int\"         desc=\"The id of the user.\" />" +
"    <output name=\"Title\"        xs:type=\"string\"      desc=\"The title of the user.\" />" +
"    <output name=\"Email\"        xs:type=\"string\"      desc=\"The email of the user.\" />" +
"    <output name=\"IsSiteAdmin\"  xs:type=\"boolean\"     desc=\"Whether the user is a site admin or not.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"GetCurrentUser\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Sets the attribute as operationName in camel case, as do the next two entries. The earlier
// procedures write it in lower case. The AuthMode description lists APP and WEB, and says Verifier
// is needed only for WEB.
scripts.put("GETOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetOAuthAccessToken\" description=\"Gets the OAuth access token from SharePoint. \">" +
"    <input name=\"AuthMode\"            desc=\"The type of authentication mode to use. The allowed values are APP, WEB. \"/>" +
"    <input name=\"Verifier\"            desc=\"The verifier token returned by SharePoint after using the URL obtained with GetOAuthAuthorizationURL. Required for only the Web AuthMode.\" />" +
"    <input name=\"CallbackUrl\"         desc=\"The URL the user will be redirected to after authorizing your application.\" />" +
"    <input name=\"Scope\"               desc=\"The scope or permissions you are requesting from the user.\"/>" +
"    <input name=\"State\"               desc=\"Any value that you wish to be sent with the callback.\"/>" +
"    <input name=\"Prompt\"             description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />" +
"    <output name=\"OAuthAccessToken\"   desc=\"The authentication token returned from SharePoint.\"/>" +
"    <output name=\"OAuthRefreshToken\"  desc=\"A token that may be used to obtain a new access token.\"/>" +
"    <output name=\"ExpiresIn\"          desc=\"The remaining lifetime for the access token in seconds.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationName\"           value=\"GetOAuthAccessToken\" />" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// CallbackUrl is this entry's only required input, and Scope defaults to AllSites.Manage. The URL
// output is what the other OAuth entries expect a user to open in a browser.
scripts.put("GETOAUTHAUTHORIZATIONURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Gets the SharePoint authorization URL. Access the URL returned in the output in a Web browser. This requests the access token that can be used as part of the connection string to SharePoint.\">" +
"    <input name=\"CallbackUrl\"        desc=\"The URL that Sharepoint will return to after the user has authorized your app.\" required=\"true\"/>" +
"    <input name=\"Scope\"              desc=\"The scope or permissions you are requesting from the user.\"   default=\"AllSites.Manage\" />" +
"    <input name=\"State\"              desc=\"Any value that you wish to be sent with the callback.\"/>" +
"    <input name=\"Prompt\"             description=\"Defaults to 'select_account' which prompts the user to select account while authenticating. Set to 'None', for no prompt, 'login' to force user to enter their credentials or 'consent' to trigger the OAuth consent dialog after the user signs in, asking the user to grant permissions to the app.\" />" +
"    <output name=\"URL\"               desc=\"The URL to be entered into a Web browser to obtain the verifier token and authorize the data provider with.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationName\"           value=\"GetOAuthAuthorizationURL\" />" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// Before the call it sets _input.GrantType to REFRESH and authMode to WEB, so the refresh always
// runs under the WEB mode listed in GETOAUTHACCESSTOKEN.RSB. Unlike its neighbours, the call has
// no out attribute and the push names no item.
scripts.put("REFRESHOAUTHACCESSTOKEN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with SharePoint.\">" +
"    <input name=\"OAuthRefreshToken\"          desc='The old token to be refreshed.' />" +
"    <output name=\"OAuthAccessToken\"         desc='The authentication token returned from SharePoint.'/>" +
"    <output name=\"ExpiresIn\"                desc='The remaining lifetime on the access token.'/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationName\"           value=\"RefreshOAuthAccessToken\" />" +
"  <rsb:set attr=\"_input.GrantType\" value=\"REFRESH\" />" +
"  <rsb:set attr=\"authMode\" value=\"WEB\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\">" +
"    <rsb:push/>" +
"  </rsb:call>" +
"</rsb:script>");
// Takes the target folder URL, the local file path, a file name and an Overwrite flag. It returns
// Id and Status outputs, like CREATEFOLDER.RSB.
scripts.put("UPLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"UploadDocument\" description=\"Uploads a document into sharepoint library.\">" +
"    <input name=\"RelativeUrl\"                 description=\"Relative URL of the folder.\" />" +
"    <input name=\"InputFilePath\"               description=\"The location of the file to be uploaded.\" />" +
"    <input name=\"FileName\"                    description=\"Name of the File to be created.\" />" +
"    <input name=\"Overwrite\"                   description=\"Boolean value to overwrite the existing file data.\" />" +
"\t    <output name=\"Id\"                         description=\"Unique identifier Value Returned after completing the operation.\"/>" +
"    <output name=\"Status\"                     description=\"Message indicating whether the operation was successful or not.\"/>" +
"    </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"UploadDocument\"/>" +
"  <rsb:call op=\"sharepointrestadoExecuteOperation\" out=\"out\">" +
"    <rsb:push item=\"out\"/>" +
"  </rsb:call>" +
"</rsb:script>");
// The four SYS_ entries from here to the end of the REST table are the same text as those in the
// SHAREPOINT table above. Each table needs its own entry because a catalog reads only the table of
// its own provider.
scripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
scripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
"    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreClearMetadataCache\"/>" +
"</rsb:script>");
scripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
scripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
"    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
"  </rsb:info>" +
"</rsb:script>");
// Files the REST table. "REST" is already upper case, so forProvider("rest") and
// forProvider("Rest") both find it.
providers.put("REST".toUpperCase(), scripts);
// Fresh table for the SOAP provider. This is the last table the static block builds.
scripts = new java.util.Hashtable<String, String>();
// GET and DELETE each set _input.operationname (spsListAttachments, spsDeleteAttachment) and call
// sharepointadoExecuteOperation. POST and MERGE contain only an rsb:throw with code 500, whose
// message names the AddAttachments procedure as the way to add attachments. In this table, the
// SOAP op names start with sharepointado, while the REST ones start with sharepointrestado.
scripts.put("ATTACHMENTS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Attachments\" description=\"Read or delete Attachments for the specified item on the specified list.\">" +
"    <attr name=\"Url\"             xs:type=\"string\"       readonly=\"true\"     key=\"true\"           desc=\"Description of the term set.\"/>" +
"    <attr name=\"List\"            xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The internal name of the list to retrieve attachments from.\"/>" +
"    <attr name=\"ListDisplayName\" xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The display name of the list to retrieve attachments from.\"/>" +
"    <attr name=\"ItemID\"          xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The ID of the item on the list to retrieve attachments from.\"/>" +
"    <attr name=\"Name\"            xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The name of the attachment on the item.\"/>" +
"  </rsb:info>" +
"  <rsb:script method=\"GET\">" +
"    <rsb:set attr=\"_input.operationname\" value=\"spsListAttachments\"/>" +
"    <rsb:call op=\"sharepointadoExecuteOperation\" output=out>" +
"      <rsb:push item=out />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"POST\">" +
"    <rsb:throw code=500 desc=\"Call the AddAttachments stored procedure to add new attachments to a list item.\" />" +
"  </rsb:script>" +
"  <rsb:script method=\"MERGE\">" +
"    <rsb:throw code=500 desc=\"Updates to attachments are not supported.\" />" +
"  </rsb:script>" +
"  <rsb:script method=\"DELETE\">" +
"    <rsb:set attr=\"_input.operationname\" value=\"spsDeleteAttachment\"/>" +
"    <rsb:call op=\"sharepointadoExecuteOperation\" output=out>" +
"      <rsb:push />" +
"    </rsb:call>" +
"  </rsb:script>" +
"</rsb:script>");
// The GET section copies operationname, Library and File into the global item and calls with
// input="global", not _input. Library and File are both required, Library defaults to Shared
// Documents, and both are flagged other:appwizard.
scripts.put("FILEVERSIONS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"FileVersions\" description=\"Lists the versions of files available on SharePoint.\">" +
"    <attr name=\"ID\"                    xs:type=\"string\"       readonly=\"true\"      key=\"true\"          desc=\"The ID of the version.\" />" +
"    <attr name=\"Comments\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"Comments about the particular version.\"/>" +
"    <attr name=\"CreateBy\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"The username of the SharePoint user who modified this version of the file.\"/>" +
"    <attr name=\"Date\"                  xs:type=\"datetime\"     readonly=\"true\"      required=\"false\"    desc=\"When the file was modified.\"/>" +
"    <attr name=\"Size\"                  xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"The size of this version of the file.\"/>" +
"    <attr name=\"Url\"                   xs:type=\"string\"       readonly=\"true\"      required=\"false\"    desc=\"The URL to this version of the file.\"/>" +
"    <attr name=\"Library\"               xs:type=\"string\"       readonly=\"true\"      required=\"true\"     desc=\"The library name on SharePoint you are listing versions from. A library must be specified to retrieve the versions for a file.\" default=\"Shared Documents\" other:appwizard=\"true\"/>" +
"    <attr name=\"File\"                  xs:type=\"string\"       readonly=\"true\"      required=\"true\"     desc=\"The name of the file on SharePoint to list versions for. A file must be specified to retrieve the versions for a file.\" other:appwizard=\"true\"/>" +
"  </rsb:info>" +
"  <rsb:script method=\"GET\">" +
"    <rsb:set attr=\"global.operationname\" value=\"spsListVersions\"/>" +
"    <rsb:set attr=\"global.library\" value=\"[_input.Library]\"/>" +
"    <rsb:set attr=\"global.file\" value=\"[_input.File]\"/>" +
"    <rsb:call op=\"sharepointadoExecuteOperation\" input=\"global\">" +
"      <rsb:push/>" +
"    </rsb:call>" +
"  </rsb:script>" +
"</rsb:script>");
// A new builder for the SOAP entries. The earlier REST builder is no longer referenced after this
// point.
sb = new StringBuilder();
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
// Only a GET section, which calls the dedicated sharepointadoGetValidTerms op with no
// operationname. List and ColumnName are marked other:appwizard. The 1033 for LocaleId appears
// only in desc text: no default attribute is declared.
sb.append("  <rsb:info title=\"GetValidTerms\" description=\"Gets a list of valid terms for the specified column on the specified table.\">");
sb.append("    <attr name=\"ID\"                      xs:type=\"string\"       readonly=\"true\"     key=\"true\"           desc=\"The identifier of the term.\"/>");
sb.append("    <attr name=\"TermLabelValue\"          xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The label of the term.\"/>");
sb.append("    <attr name=\"Description\"             xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Description of the term set.\"/>");
sb.append("    <attr name=\"NameInRequestedLang\"     xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The name of the term set in the language requested by the client.\"/>");
sb.append("    <attr name=\"IsOpen\"                  xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if the term set is open.\"/>");
sb.append("    <attr name=\"Deprecated\"              xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if the term is deprecated.\"/>");
sb.append("    <attr name=\"InternalId\"              xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Internal identifier for the term.\"/>");
sb.append("    <attr name=\"TermSetContact\"          xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Term set contact.\"/>");
sb.append("    <attr name=\"ContainerDesc\"           xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Container node for the description.\"/>");
sb.append("    <attr name=\"SingleTermLabelDesc\"     xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"This fully describes a single term label.\"/>");
sb.append("    <attr name=\"IsDefaultLabel\"          xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"True if the term label is the default term label.\"/>");
sb.append("    <attr name=\"BelongsTo\"               xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"This item describes a term set to which a term belongs.\"/>");
sb.append("    <attr name=\"IsTaggingAvailable\"      xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"If the term set is available for tagging, this value is true.\"/>");
sb.append("    <attr name=\"TermPath\"                xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Term path of the term with term labels.\"/>");
sb.append("    <attr name=\"TermpathoftermwithIds\"   xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Term path of term with identifiers.\"/>");
sb.append("    <attr name=\"ChildTerms\"              xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"A string value that indicates a custom sort order for the child terms of the term identified by PertainingToTerm.\"/>");
sb.append("    <attr name=\"HasChildTerms\"           xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"True if the term has child terms.\"/>");
sb.append("    <attr name=\"PertainingToTerm\"        xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Identifier of the term that this term set information is pertaining to.\"/>");
sb.append("    <input name=\"List\" desc=\"The name of the list to get valid terms for.\" other:appwizard=\"true\"/>");
sb.append("    <input name=\"ColumnName\" desc=\"The name of the column to get valid terms for.\" other:appwizard=\"true\"/>");
sb.append("    <input name=\"LocaleId\" desc=\"The locale Id for the term. Defaults to 1033.\" />");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:call op=\"sharepointadoGetValidTerms\" output=out>");
sb.append("          <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("GETVALIDTERMS.RSD", sb.toString());
sb.setLength(0);
// Each of the four method sections sets operationname (spsListGroups, spsAddGroups,
// spsUpdateGroup, spsDeleteGroup) and calls with ignoreprefix="sps". Each writable column name
// ends in #. UserName is an input only, used to narrow a SELECT.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Groups\" description=\"Create, update, delete, and query Groups from SharePoint.\">");
sb.append("    <attr name=\"Name#\"                    xs:type=\"string\"       readonly=\"false\"    key=\"true\"           desc=\"The name of the group.\"/>");
sb.append("    <attr name=\"Description#\"             xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"A description of the group.\"/>");
sb.append("    <attr name=\"OwnerLogin#\"              xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"The user name of the owner of the group. This value should be in the format DOMAIN\\\\username.\"/>");
sb.append("    <attr name=\"OwnerType#\"               xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"The type of owner. User or group.\" />");
sb.append("    <attr name=\"DefaultLogin#\"            xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"The user name of the default user for the group. This value should be in the format DOMAIN\\\\username.\"/>");
sb.append("    <input name=\"UserName\"                desc=\"The logical name of the user to return groups for. Specify this value on the SELECT statement to return only groups the specified User is in.\" other:appwizard=\"true\"/>");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsListGroups\"/>");
sb.append("      <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("        <rsb:push item=out />");
sb.append("      </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"POST\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsAddGroups\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"MERGE\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsUpdateGroup\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"DELETE\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsDeleteGroup\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("GROUPS.RSD", sb.toString());
sb.setLength(0);
// Unlike most entries here, the rsb:set and both rsb:check blocks sit at the top level before the
// GET section, not inside it. They therefore come ahead of the method-specific code in the text.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Lists\" description=\"Lists the available lists in SharePoint.\">");
sb.append("    <attr name=\"ID\"                      xs:type=\"string\"       readonly=\"true\"     key=\"true\"           desc=\"The Id of the list.\"/>");
sb.append("    <attr name=\"Title\"                   xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The title of the list. This column may be used in the WHERE clause and may be used with a wild card (*) character.\"/>");
sb.append("    <attr name=\"Description\"             xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"A description for the list.\"/>");
sb.append("    <attr name=\"BaseTemplate\"            xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Indicates the type of template used to create the list. This column may be used in the WHERE clause.\"/>");
sb.append("    <attr name=\"Version\"                 xs:type=\"double\"       readonly=\"true\"     required=\"false\"     desc=\"The version of the list.\"/>");
sb.append("    <attr name=\"Url\"                     xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The default URL of the list.\" />");
sb.append("    <attr name=\"EmailAlias\"              xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The email alias of the list.\" />");
sb.append("    <attr name=\"ImageUrl\"                xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The image URL of the list.\" />");
sb.append("    <attr name=\"ItemCount\"               xs:type=\"integer\"      readonly=\"true\"     required=\"false\"     desc=\"The number of items in the list.\" />");
sb.append("    <attr name=\"Item_Deleted\"            xs:type=\"datetime\"     readonly=\"true\"     required=\"false\"     desc=\"The last time an item was deleted from this list.\" />");
sb.append("    <attr name=\"Item_Modified\"           xs:type=\"datetime\"     readonly=\"true\"     required=\"false\"     desc=\"The last time an item was modified from this list.\" />");
sb.append("    <attr name=\"SendToUrl\"               xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The send-to URL of the list.\" />");
sb.append("    <attr name=\"Created\"                 xs:type=\"datetime\"     readonly=\"true\"     required=\"false\"     desc=\"The time when the list was created.\" />");
sb.append("    <attr name=\"AllowDeletion\"           xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"Whether items can be deleted.\" />");
sb.append("    <attr name=\"AllowMultiResponses\"     xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if multiple responses are enabled for the survey.\" />");
sb.append("    <attr name=\"Direction\"               xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"A string that contains LTR if the reading order is left-to-right, RTL if it is right-to-left, or None.\" />");
sb.append("    <attr name=\"EnableAssignedToEmail\"   xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if assigned-to emails are enabled. Only applies to issues lists.\" />");
sb.append("    <attr name=\"EnableAttachments\"       xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if attachments may be added to items in the list. Does not apply to document libraries.\" />");
sb.append("    <attr name=\"EnableModeration\"        xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if content approval is enabled for the list.\" />");
sb.append("    <attr name=\"EnableVersioning\"        xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if versioning is enabled for the list.\" />");
sb.append("    <attr name=\"Hidden\"                  xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if the list is hidden so that it does not appear on the Documents and Lists page, Quick Launch bar, Modify Site Content page, or Add Column page as an option for lookup fields.\" />");
sb.append("    <attr name=\"MultipleDataList\"        xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if a meeting-workspace site contains data for multiple meeting instances within the site.\" />");
sb.append("    <attr name=\"Ordered\"                 xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if items in the list can be sorted on the Edit View page.\" />");
sb.append("    <attr name=\"Showuser\"                xs:type=\"boolean\"      readonly=\"true\"     required=\"false\"     desc=\"Boolean indicating if the names of users are shown in the results of the survey.\" />");
sb.append("  </rsb:info>");
// Title, when present, is copied into globalin.mask, and BaseTemplate into globalin.listtype. The
// GET call then passes globalin as its input. The Title description allows a * wild card.
sb.append("  <rsb:set attr=\"globalin.operationname\" value=\"spsListLists\"/>");
sb.append("  <rsb:check attr=\"_input.Title\">");
sb.append("    <rsb:set attr=\"globalin.mask\" value=\"[_input.Title]\"/>");
sb.append("  </rsb:check>");
sb.append("  <rsb:check attr=\"_input.BaseTemplate\">");
sb.append("    <rsb:set attr=\"globalin.listtype\" value=\"[_input.BaseTemplate]\"/>");
sb.append("  </rsb:check>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("LISTS.RSD", sb.toString());
sb.setLength(0);
// GET only. It writes spsListPermissions into _input.operationname and calls the shared op with
// the caller's own _input. The description sets the input rule: with ItemID empty, ObjectType must
// be List or Web, and a List needs ObjectName. With ItemID set, ObjectName is required.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Permissions\" description=\"The permissions for a site or list.   Note: If ItemID is empty, the ObjectType should be set to List or web (an ObjectName must be specified when the ObjectType is list). If not, the ObjectName must be specified along with the ItemID.\">");
sb.append("    <attr name=\"MemberID\"      xs:type=\"string\"    readonly=\"true\"     key=\"true\"          desc=\"The ID of the permission.\"/>");
sb.append("    <attr name=\"Mask\"          xs:type=\"long\"      readonly=\"true\"     required=\"true\"     desc=\"A 32-bit integer in 0x00000000 format that represents a Microsoft.SharePoint.SPRights value and defines the permission. Use the pipe symbol ('|') in C# or Or in Microsoft Visual Basic to delimit values when creating a custom permission mask that combines permissions.\"/>");
sb.append("    <attr name=\"MemberIsUser\"  xs:type=\"bool\"      readonly=\"true\"     required=\"true\"     desc=\"Indicate whether it is the permission for user.\"/>");
sb.append("    <attr name=\"MemberGlobal\"  xs:type=\"bool\"      readonly=\"true\"     required=\"true\"     desc=\"Indicate whether it is the permission for group.\"/>");
sb.append("    <attr name=\"RoleName\"      xs:type=\"string\"    readonly=\"true\"     required=\"true\"     desc=\"A string that contains the name of the site group, the name of the cross-site group, or the user name (DOMAIN\\User_Alias) of the user to whom the permission applies.\"/>");
sb.append("    <input name=\"ObjectName\"    xs:type=\"string\"   readonly=\"true\"     desc=\"A string that contains the name of the list or site.\"/>");
sb.append("    <input name=\"ObjectType\"    xs:type=\"string\"   readonly=\"true\"     desc=\"A string that specifies either List or Web.\"/>");
sb.append("    <input name=\"ItemID\"        xs:type=\"string\"   readonly=\"true\"     desc=\"ID of the item.\"/>");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:set attr=\"_input.operationname\" value=\"spsListPermissions\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("PERMISSIONS.RSD", sb.toString());
sb.setLength(0);
// Same four-method layout and ignoreprefix="sps" as GROUPS.RSD, with the operation values
// spsListRoles, spsAddRoles, spsUpdateRole and spsDeleteRole. RoleType and IsHidden are readonly.
// Name#, Description# and Permissions# are writable.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Roles\" description=\"Create, update, delete, and query Roles from SharePoint.\">");
sb.append("    <attr name=\"Name#\"                   xs:type=\"string\"       readonly=\"false\"     key=\"true\"           desc=\"The name of the role.\"/>");
sb.append("    <attr name=\"Description#\"            xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"A description of the role.\"/>");
sb.append("    <attr name=\"Permissions#\"            xs:type=\"long\"         readonly=\"false\"     required=\"false\"     desc=\"A long representing the permissions for the role.\" />");
sb.append("    <attr name=\"RoleType\"                xs:type=\"string\"       readonly=\"true\"      required=\"false\"     desc=\"The type of role.\"/>");
sb.append("    <attr name=\"IsHidden\"                xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"     desc=\"A boolean indicating if the role is hidden.\"/>");
sb.append("    <input name=\"UserName\"               desc=\"The login name of the user to return roles for. Specify this value on a SELECT statement to return only roles assigned to the specified user.\"/>");
sb.append("    <input name=\"GroupName\"              desc=\"The name of the group to return roles for. Specify this value on a SELECT statement to return only roles assigned to the specified group.\"/>");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsListRoles\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"POST\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsAddRoles\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"MERGE\">");
// In MERGE, a new value for the first Name column (_update.name#1), when present, is copied into
// _input.newname before the call. This lets the update carry a rename alongside the key used to
// find the role.
sb.append("    <rsb:check attr=\"_update.name#1\">");
sb.append("      <rsb:set attr=\"_input.newname\" value=\"[_update.name#1]\"/>");
sb.append("    </rsb:check>");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsUpdateRole\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"DELETE\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsDeleteRole\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("ROLES.RSD", sb.toString());
sb.setLength(0);
// Declares Title and Url as required readonly attributes. GET sets globalin.operationname to
// spsListSubSites and calls with input=globalin.
scripts.put("SUBSITES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Subsites\" description=\"This lists the available subsites.\">" +
"    <attr name=\"Title\"           xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The name of the subsite.\"/>" +
"    <attr name=\"Url\"             xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The url of the subsite.\"/>" +
"  </rsb:info>" +
"  <rsb:script method=\"GET\">" +
"    <rsb:set attr=\"globalin.operationname\" value=\"spsListSubSites\"/>" +
"    <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"      <rsb:push item=out />" +
"    </rsb:call>" +
"  </rsb:script>" +
"</rsb:script>");
// The SOAP connection test calls the shared op with global.operationname set to spsListLists, the
// same operation LISTS.RSD uses. It writes to output outlist and has no push inside the call.
scripts.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" +
"  </rsb:info>" +
"  <rsb:set attr=\"global.operationname\" value=\"spsListLists\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"outlist\" in=\"global\">" +
"  </rsb:call>" +
"</rsb:script>");
// Routes each method to its own op (ExecuteSelect, ExecuteInsert, ExecuteUpdate, ExecuteDelete),
// always with input _input, ignoreprefix sps and a toout item that is pushed. Table is the only
// required input. Subfolder, CAMLQuery, QueryOptions and ViewId are optional extras.
scripts.put("SYS_DATA.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_data\" description=\"This is a system table which provides data from the specified SharePoint List. Normally you do not use this table directly. It is used when you access data from custom lists.\">" +
"    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" +
"    <input name=\"Subfolder\" desc=\"A subfolder to specify if you would like to list documents in subfolders as well. Use * to denote all subfolders. This can also be specified to a subfolder name in an Insert statement to insert the item to the subfolder.\"/>" +
"    <input name=\"CAMLQuery\" desc=\"The CAML query to be used while listing the list items.\" />" +
"    <input name=\"QueryOptions\" desc=\"The full QueryOptions element to submit in the SOAP request to SharePoint.\" />" +
"    <input name=\"ViewId\" desc=\"A ViewId which may be used to specify a specific view to use for a list when retrieving data from SharePoint.\" />" +
"  </rsb:info>" +
"  <rsb:script method=\"GET\">" +
"    <rsb:call op=\"sharepointadoExecuteSelect\" input=\"_input\" ignoreprefix=\"sps\" output=\"toout\">" +
"      <rsb:push item=toout />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"POST\">" +
"    <rsb:call op=\"sharepointadoExecuteInsert\" input=\"_input\" ignoreprefix=\"sps\" output=\"toout\">" +
"      <rsb:push item=toout />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"MERGE\">" +
"    <rsb:call op=\"sharepointadoExecuteUpdate\" input=\"_input\" ignoreprefix=\"sps\" output=\"toout\">" +
"      <rsb:push item=toout />" +
"    </rsb:call>" +
"  </rsb:script>" +
"  <rsb:script method=\"DELETE\">" +
"    <rsb:call op=\"sharepointadoExecuteDelete\" input=\"_input\" ignoreprefix=\"sps\" output=\"toout\">" +
"      <rsb:push item=toout />" +
"    </rsb:call>" +
"  </rsb:script>" +
"</rsb:script>");
// Same text as the REST SYS_INDEXES.RSD entry, kept as a separate literal in this table.
scripts.put("SYS_INDEXES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Indexes\" description=\"This is a system table that lists the indexes of the table.\">" +
"    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
"    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
"    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />" +
"    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />" +
"    <attr name=\"TableName\"                    desc=\"The name of the table.\" />" +
"    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
"    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
"    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
"    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
"    " +
"    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
"  </rsb:info>" +
"  <rsb:push op=\"coreListIndexes\" />" +
"</rsb:script>");
// A fresh builder for the column-metadata entry. It is cleared after storing and replaced again
// before USERS.RSD.
sb = new StringBuilder();
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table which lists the metadata of the table columns.\">");
sb.append("    <attr name=\"ColumnName\" desc=\"The name of the column.\" key=\"true\" />");
sb.append("    <attr name=\"IsKey\" desc=\"A flag indicating whether or not the column is the key constraint of the table.\" xs:type=\"boolean\" />");
sb.append("    <attr name=\"SystemDataType\" desc=\"The data type associated with the value of the column.\" />");
sb.append("    <attr name=\"Description\" desc=\"The description of the field.\" />");
sb.append("    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />");
sb.append("    <attr name=\"IsNullable\" desc=\"Whether or not the column is nullable.\" xs:type=\"boolean\" />");
sb.append("    <attr name=\"DataSourceDataType\" desc=\"The data source type of the data column. Used for nonstandard types.\" />");
sb.append("    <input name=\"TableName\" desc=\"A table name for which to provide column metadata.\" />");
sb.append("  </rsb:info>");
// Copies the requested TableName into global.list before the call, because the call passes global
// rather than _input as its input.
sb.append("  <rsb:set attr=global.list value=\"[_input.TableName]\" />");
// Each row returned through the column item is pushed as it arrives, before the pseudo-column
// block below runs.
sb.append("  <rsb:call op=\"sharepointadoSysColumns\" in=\"global\" output=\"column\">");
sb.append("    <rsb:push item=column />");
sb.append("  </rsb:call>");
// The extra rows are added only when _connection.PseudoColumns is present and its value equals
// "*=*". Any other value, or no value, leaves the output with just the table's own columns.
sb.append("  <rsb:check attr=\"_connection.PseudoColumns\">");
sb.append("    <rsb:equals attr=\"_connection.pseudocolumns\" value=\"*=*\">");
// Three blocks each set the same six column fields and then push. They differ only in ColumnName,
// InternalColumnName and Description: CAMLQuery, then QueryOptions, then ViewId, each typed
// string, not a key and not readonly.
sb.append("      <rsb:set attr=\"column.ColumnName\" value=\"CAMLQuery\" />");
sb.append("      <rsb:set attr=\"column.InternalColumnName\" value=\"CAMLQuery\" />");
sb.append("      <rsb:set attr=\"column.IsKey\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.SystemDataType\" value=\"string\" />");
sb.append("      <rsb:set attr=\"column.IsReadOnly\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.Description\" value=\"This is the Query pseudo column. Specify it to override the query submitted to SharePoint.\" />");
sb.append("      <rsb:push item=column />");
// Second pseudo-column block. It reuses the column item and overwrites all six fields set for
// CAMLQuery.
sb.append("      <rsb:set attr=\"column.ColumnName\" value=\"QueryOptions\" />");
sb.append("      <rsb:set attr=\"column.InternalColumnName\" value=\"QueryOptions\" />");
sb.append("      <rsb:set attr=\"column.IsKey\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.SystemDataType\" value=\"string\" />");
sb.append("      <rsb:set attr=\"column.IsReadOnly\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.Description\" value=\"This is the QueryOptions pseudo column. Specify it to override the QueryOptions submitted to SharePoint.\" />");
sb.append("      <rsb:push item=column />");
// Third and last block. The ViewId row matches the ViewId input that SYS_DATA.RSD accepts in this
// same table.
sb.append("      <rsb:set attr=\"column.ColumnName\" value=\"ViewId\" />");
sb.append("      <rsb:set attr=\"column.InternalColumnName\" value=\"ViewId\" />");
sb.append("      <rsb:set attr=\"column.IsKey\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.SystemDataType\" value=\"string\" />");
sb.append("      <rsb:set attr=\"column.IsReadOnly\" value=\"false\" />");
sb.append("      <rsb:set attr=\"column.Description\" value=\"This is the ViewId pseudo column. Specify it to use a specific View when retrieving data from a specified SharePoint List.\" />");
sb.append("      <rsb:push item=column />");
sb.append("    </rsb:equals>");
sb.append("  </rsb:check>");
sb.append("</rsb:script>");
// Stored under SYS_TABLECOLUMNS.RSD. The REST table has its own, different entry under the same
// key, and each catalog sees only its own.
scripts.put("SYS_TABLECOLUMNS.RSD", sb.toString());
sb.setLength(0);
// For each row written to outlist by sharepointadoSysTables, copies nine fields into the table
// item and pushes it. BaseTemplate, DefaultViewUrl and ItemCount go through def(''), so a missing
// value becomes an empty string. TableName defaults to an empty string.
scripts.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"Sys_Tables\" description=\"This is a system table which provides a list of tables.\">" +
"  <attr name=\"Id\" />" +
"  <attr name=\"SchemaName\" />" +
"  <attr name=\"CatalogName\" />" +
"  <attr name=\"TableType#\" />" +
"  <input name=\"TableName\" desc=\"The name of the table for which to provide metadata.\" default=\"\" />" +
"  </rsb:info>" +
"      <rsb:call op=\"sharepointadoSysTables\" output=\"outlist\" in=\"_input\">" +
"        <rsb:set attr=\"table.TableName\" value=\"[outlist.tablename]\" />" +
"        <rsb:set attr=\"table.InternalTableName\" value=\"[outlist.internaltablename]\" />" +
"        <rsb:set attr=\"table.OriginalTableId\" value=\"[outlist.originaltableid]\" />" +
"        <rsb:set attr=\"table.OriginalTableName\" value=\"[outlist.originaltablename]\" />" +
"        <rsb:set attr=\"table.IsVersionView\" value=\"[outlist.isversionview]\" />" +
"        <rsb:set attr=\"table.TableType\" value=\"[outlist.tabletype]\" />" +
"        <rsb:set attr=\"table.BaseTemplate\" value=\"[outlist.basetemplate | def('')]\" />" +
"        <rsb:set attr=\"table.DefaultViewUrl\" value=\"[outlist.defaultviewurl | def('')]\" />" +
"        <rsb:set attr=\"table.ItemCount\" value=\"[outlist.ItemCount | def('')]\" />" +
"        <rsb:push item=\"table\" />" +
"      </rsb:call>" +
"</rsb:script>");
// GET, MERGE and DELETE set operationname to spsListUsers, spsUpdateUser and spsDeleteUser. POST
// only throws code 500. Group and Role are inputs, and their descriptions require one of them for
// inserts and selects.
sb = new StringBuilder();
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Users\" description=\"Create, update, delete, and query Users from SharePoint.\">");
sb.append("    <attr name=\"ID\"                      xs:type=\"string\"       readonly=\"true\"      required=\"false\"     desc=\"The ID of the user.\"/>");
sb.append("    <attr name=\"LoginName#\"              xs:type=\"string\"       readonly=\"false\"     key=\"true\"           desc=\"The login name of the user.\"/>");
sb.append("    <attr name=\"Name#\"                   xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"The name of the user.\"/>");
sb.append("    <attr name=\"Email#\"                  xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"The email address of the user.\"/>");
sb.append("    <attr name=\"IsInDomainGroup\"         xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"     desc=\"A boolean indicating if the user is in the domain group.\"/>");
sb.append("    <attr name=\"IsSiteAdmin\"             xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"     desc=\"A boolean indicating if the user is a site admin.\"/>");
sb.append("    <attr name=\"Notes#\"                  xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"Optional notes concerning the user.\"/>");
sb.append("    <attr name=\"SecurityId\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"     desc=\"The security Id (SID) for the user.\"/>");
sb.append("    <input name=\"Group\"                   xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"The group you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>");
sb.append("    <input name=\"Role\"                    xs:type=\"string\"       readonly=\"false\"     required=\"false\"     desc=\"The role you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsListUsers\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"POST\">");
sb.append("    <rsb:throw code=500 desc=\"The insert user operation does not support.\"/>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"MERGE\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsUpdateUser\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"DELETE\">");
sb.append("    <rsb:set attr=\"operationname\" value=\"spsDeleteUser\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteOperation\" ignoreprefix=\"sps\" output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("USERS.RSD", sb.toString());
sb.setLength(0);
// All four methods call sharepointadoExecuteViewOp with input=_input and output=out, after writing
// spsListViews, spsAddView, spsUpdateView or spsDeleteView into _input.operationname. Type lists
// CALENDAR, GRID and HTML and defaults to HTML.
sb.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
sb.append("  <rsb:info title=\"Views\" description=\"Create, update, delete, and query the available lists in SharePoint.\">");
sb.append("    <attr name=\"ID\"                      xs:type=\"string\"       readonly=\"true\"     key=\"true\"           desc=\"The Id of the view.\"/>");
sb.append("    <attr name=\"List\"                    xs:type=\"string\"       readonly=\"true\"     required=\"true\"      desc=\"The list the view is associated with. A list must be specified when performing SELECT statements if the Id is not specified.\"/>");
sb.append("    <attr name=\"ViewID\"                  xs:type=\"string\"       readonly=\"true\"     required=\"false\"     desc=\"The Id of the view. May only be unique for the specific list.\"/>");
sb.append("    <attr name=\"Name\"                    xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"The name of the view.\"/>");
sb.append("    <attr name=\"Type\"                    xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"The type of view. This must have a value on inserts and updates.\" values=\"CALENDAR, GRID, HTML\" default=\"HTML\"/>");
sb.append("    <attr name=\"Fields\"                  xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"A comma separated list of the fields associated with the view. This is space-sensitive.\"/>");
sb.append("    <attr name=\"IsDefault\"               xs:type=\"boolean\"      readonly=\"false\"    required=\"false\"     desc=\"A boolean indicating if the view is the default view for the list.\"/>");
sb.append("    <attr name=\"Query\"                   xs:type=\"string\"       readonly=\"false\"    required=\"false\"     desc=\"A query for the view.\"/>");
sb.append("  </rsb:info>");
sb.append("  <rsb:script method=\"GET\">");
sb.append("    <rsb:set attr=\"_input.operationname\" value=\"spsListViews\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteViewOp\" input=_input output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"POST\">");
sb.append("    <rsb:set attr=\"_input.operationname\" value=\"spsAddView\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteViewOp\" input=_input output=out>");
sb.append("          <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"MERGE\">");
sb.append("    <rsb:set attr=\"_input.operationname\" value=\"spsUpdateView\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteViewOp\" input=_input output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("  <rsb:script method=\"DELETE\">");
sb.append("    <rsb:set attr=\"_input.operationname\" value=\"spsDeleteView\"/>");
sb.append("    <rsb:call op=\"sharepointadoExecuteViewOp\" input=_input output=out>");
sb.append("      <rsb:push item=out />");
sb.append("    </rsb:call>");
sb.append("  </rsb:script>");
sb.append("</rsb:script>");
scripts.put("VIEWS.RSD", sb.toString());
sb.setLength(0);
// The SOAP procedures mostly copy each supplied input into a separate globalin item inside an
// rsb:check, set globalin.operationname, and call with input=globalin. Here File, List and ItemId
// are copied, and the operation is spsAddAttachment.
scripts.put("ADDATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"AddAttachment\" description=\"Add an Attachment to a SharePoint List item.\">" +
"    <input name=\"File\" description=\"The path of the local file to be added.\" required=\"true\" />" +
"    <input name=\"List\" description=\"The name of the List on the SharePoint server.\" required=\"true\" />" +
"    <input name=\"ItemID\" description=\"The ID of the item on the List to add attachments for.\" required=\"true\" />" +
"    <output name=\"URL\" desc=\"The URL of the newly created item.\"/>" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.File>" +
"    <rsb:set item=globalin attr=File value=[_input.File]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.List>" +
"    <rsb:set item=globalin attr=List value=[_input.List]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.ItemId>" +
"    <rsb:set item=globalin attr=ItemId value=[_input.ItemId]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsAddAttachment\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Name is copied into globalin under the attribute List, not Name, while Template, Description and
// Columns keep their names. Template is required, defaults to GenericList and lists its allowed
// values.
scripts.put("ADDLIST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='AddList' desc='Creates a list on a SharePoint site.'>" +
"    <input name=\"Name\"                          desc=\"The name of the list on the SharePoint server.\"                   required=\"true\"/>" +
"    <input name=\"Template\"                      desc=\"The name of the template to use for the list creation.\"           required=\"true\"          default=\"GenericList\"   values=\"GenericList,DocumentLibrary,Survey,Links,Announcements,Contacts,Events,Tasks,DiscussionBoard,PictureLibrary,DataSources,WebTemplateCatalog,UserInformation,WebPartCatalog,ListTemplateCatalog,XMLForm,MasterPageCatalog,NoCodeWorkflows,WorkflowProcess,WebPageLibrary,CustomGrid,DataConnectionLibrary,WorkflowHistory,GanttTasks,Meetings,Agenda,MeetingUser,Decision,MeetingObjective,TextBox,ThingsToBring,HomePageLibrary,Posts,Comments,Categories,IssueTracking,AdminTasks\" />" +
"    <input name=\"Description\"                  desc=\"The description of the list to add.\"/>" +
"    <input name=\"Columns\"                      desc=\"The defination of the columns to add, support json/xml/tempTable\"/>" +
"    <output name=Result                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:check attr=_input.Name>" +
"    <rsb:set item=globalin attr=List value=[_input.Name]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Template>" +
"    <rsb:set item=globalin attr=Template value=[_input.Template]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Description>" +
"    <rsb:set item=globalin attr=Description value=[_input.Description]/>" +
"  </rsb:check>" +
"    <rsb:check attr=_input.Columns>" +
"    <rsb:set item=globalin attr=Columns value=[_input.Columns]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsAddList\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Sets operationname directly rather than through globalin and calls with output="toout". No input
// attribute is given. DELETELIST.RSB, DELETELISTCOLUMN.RSB, UPDATELIST.RSB and
// UPDATELISTCOLUMN.RSB use the same layout.
scripts.put("ADDLISTCOLUMN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='AddListColumn' desc='Adds a new column to the specified list.'>" +
"    <input name=\"List\"                            desc=\"The name of the list on the SharePoint server.\"                   required=\"true\"/>" +
"    <input name=\"ColumnName\"                        desc=\"The name of the column to add.\"                   required=\"true\"/>" +
"    <input name=\"DisplayName\"                       desc=\"The display name of the column to add.\"                   />" +
"    <input name=\"DefaultValue\"                      desc=\"The default value of the column to add.\"                   />" +
"    <input name=\"ColumnType\"                        desc=\"The data type of the column to add. The valid options are defined by the FieldTypes available in the SharePoint API: https://docs.microsoft.com/en-us/previous-versions/office/sharepoint-csom/ee540543(v=office.15).\"                   />" +
"    <input name=\"MaxLength\"                        desc=\"The values' maximum length of the column to add.\"                   />" +
"    <input name=\"PrimaryKey\"                        desc=\"Boolean value indicating whether or not the column should be primary key.\"                   />" +
"    <input name=\"ReadOnly\"                        desc=\"Boolean value indicating whether or not the column is read only.\"                   />" +
"    <input name=\"Required\"                        desc=\"Boolean value indicating whether or not the column is required.\"                   />" +
"    <output name=\"Result\"                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"spsAddListColumn\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>");
// Copies LoginName and Group into globalin without any rsb:check, so both sets are written whether
// or not the caller supplied values. The nested push names no item.
scripts.put("ADDUSERTOGROUP.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"AddUserToGroup\" description=\"Add the user to specified group.\">" +
"    <input  name=\"LoginName\" xs:type=\"string\" desc=\"The login name of the user.\"/>" +
"    <input  name=\"Group\"      xs:type=\"string\" desc=\"The group you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>" +
"    <output name=\"Result\"     xs:type=\"boolean\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsAddUsersToGroup\"/>" +
"  <rsb:set attr=\"globalin.LoginName\" value=[_input.LoginName]/>" +
"  <rsb:set attr=\"globalin.Group\" value=[_input.Group]/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// Mirrors ADDUSERTOGROUP.RSB with Role in place of Group and the operation spsAddUsersToRole.
scripts.put("ADDUSERTOROLE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"AddUserToRole\" description=\"Add the user to specified role.\">" +
"    <input  name=\"LoginName\" xs:type=\"string\"  desc=\"The login name of the user.\"/>" +
"    <input  name=\"Role\"       xs:type=\"string\"  desc=\"The role you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>" +
"    <output name=\"Result\"     xs:type=\"boolean\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsAddUsersToRole\"/>" +
"  <rsb:set attr=\"globalin.LoginName\" value=[_input.LoginName]/>" +
"  <rsb:set attr=\"globalin.Role\" value=[_input.Role]/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// The local file path from the File input is stored as globalin.localfile. Library, Comment and
// RemoteFile keep their own names. The operation is spsCheckInDocument.
scripts.put("CHECKINDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CheckInDocument\" description=\"Checks in a document to SharePoint and releases the lock on the document.\">" +
"    <input name=\"File\" description=\"The path of the file you are using to overwrite the document on SharePoint with. For example: C:\\myfolder\\myfile.txt.\" />" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server. For example: Shared Documents.\" />" +
"    <input name=\"Comment\" description=\"A comment to leave when checking the file in.\" />" +
"    <input name=\"RemoteFile\" description=\"The path of the file on the server. This can be the full URL or simply the file name.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.File>" +
"    <rsb:set item=globalin attr=localfile value=[_input.File]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Comment>" +
"    <rsb:set item=globalin attr=Comment value=[_input.Comment]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.RemoteFile>" +
"    <rsb:set item=globalin attr=RemoteFile value=[_input.RemoteFile]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsCheckInDocument\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Copies only Library and RemoteFile. It has no local file or comment inputs.
scripts.put("CHECKOUTDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CheckOutDocument\" description=\"Checks out a document from SharePoint.\">" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"RemoteFile\" description=\"The path of the file on the server. This can be the full URL or simply the file name.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.RemoteFile>" +
"    <rsb:set item=globalin attr=RemoteFile value=[_input.RemoteFile]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsCheckOutDocument\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// DocumentLibrary is renamed to library, and NewDocumentLibrary is written twice, as NewLibrary
// and NewList. Metadata is enumerated only when MetadataName#1 exists, copying each value to
// MetadataName#[_index]. The call uses the dedicated sharepointadoCopyDocument op even though
// operationname is also set.
scripts.put("COPYDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CopyDocument\" description=\"Copies a document from the SharePoint library.\">" +
"    <input name=\"DocumentName\"       description=\"The name of the document in the document library to be copied.\"  required=\"true\" />" +
"    <input name=\"DocumentLibrary\"    description=\"The name of the document library the document is currently stored on.\" required=\"true\" />" +
"    <input name=\"NewDocumentLibrary\" description=\"The name of the document library the document is being copied to.\" required=\"true\" />" +
"    <input name=\"NewDocumentName\"    description=\"The new name of the document once it has been copied. If left blank, this will be the same as the DocumentName.\" />" +
"    <input name=\"MetadataName#\"      description=\"The name of a metadata field to be set for the document.\" />" +
"    <input name=\"ReturnID\"           desc=\"The return ID of the document.\"/>" +
"    <output name=\"Result\"            desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"    <output name=\"_dlc_DocId\"        desc=\"The document ID.\"/>" +
"    <output name=\"_dlc_DocIdUrl\"     desc=\"The URL of the document ID.\"/>" +
"    <output name=\"vti_author\"        desc=\"The creator of the document.\"/>" +
"    <output name=\"vti_etag\"          desc=\"The e-tag of the document.\"/>" +
"    <output name=\"ID\"                desc=\"The ID of the document.\"/>" +
"    <output name=\"FileRef\"           desc=\"The file reference of the document.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.DocumentName>" +
"    <rsb:set item=globalin attr=DocumentName value=[_input.DocumentName]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.DocumentLibrary>" +
"    <rsb:set item=globalin attr=library value=[_input.DocumentLibrary]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.NewDocumentLibrary>" +
"    <rsb:set item=globalin attr=NewLibrary value=[_input.NewDocumentLibrary]/>" +
"    <rsb:set item=globalin attr=NewList value=[_input.NewDocumentLibrary]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.NewDocumentName>" +
"    <rsb:set item=globalin attr=NewDocumentName value=[_input.NewDocumentName]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.ReturnID>" +
"    <rsb:set item=globalin attr=ReturnID value=[_input.ReturnID]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.MetadataName#1 >" +
"    <rsb:enum attr=_input.MetadataName>" +
"      <rsb:set item=globalin attr=MetadataName#[_index] value=[_value] />" +
"    </rsb:enum>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsCopyDocument\"/>" +
"  <rsb:call op=\"sharepointadoCopyDocument\" input=globalin output=\"out\">" +
"    <rsb:push item=out/>" +
"  </rsb:call>" +
"</rsb:script>");
// The operationname value spsAddFolder differs from the title CreateFolder. The call nests two
// pushes, first item out and then a bare push.
scripts.put("CREATEFOLDER.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateFolder\" description=\"Adds a folder to a document library on a SharePoint site.\">" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"Name\" description=\"Name of the folder to which the document is to be added.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the stored procedure was successful.\" />" +
"  </rsb:info>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Name>" +
"    <rsb:set item=globalin attr=Name value=[_input.Name]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsAddFolder\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push item=out/>" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// Passes its inputs straight to sharepointadoCreateSchema with no rsb:set or rsb:check. It uses
// single-quoted attribute values in several places. Table is the only required input.
scripts.put("CREATESCHEMA.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"CreateSchema\" description=\"Creates the schema file for the specified SharePoint list. The schema file may be customized manually to exclude unwanted columns or include additional information about columns.\">" +
"       <input name=\"SchemaDirectory\" desc=\"The directory where the schema file will be saved to. Set the Location property to a preferred path. A 'SOAP' folder containing the generated schema files will be created inside the OutputFolder, if it doesn't exist already. If a 'SOAP' folder already exists inside the OutputFolder, the schema files will be placed there.\" />" +
"       <input name=\"Table\" desc=\"The name of the table for which to create a schema.\" required=\"True\"/>" +
"       <input name=\"TableDescription\" desc=\"An optional description of the table.\"/>" +
"       <output name='Result'       desc='Returns Success or Failure.'/>" +
"       <output name='SchemaFile'     desc='The generated schema file.'/>" +
"       <output name='Columns'     desc='The number of columns found.'/>" +
"    </rsb:info>" +
"  <rsb:call op='sharepointadoCreateSchema'>" +
"    <rsb:push/>" +
"  </rsb:call>" +
"</rsb:script>");
// URL is required and List optional. Both are copied into globalin before the spsDeleteAttachment
// operation is set.
scripts.put("DELETEATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteAttachment\" description=\"Delete an attachment from a SharePoint list item.\">" +
"    <input name=\"URL\" description=\"Full URL to attachment to be deleted.\" required='true' />" +
"    <input name=\"List\" description=\"The name of the List on the SharePoint server.\"/>" +
"\t    <output name=\"Result\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.URL>" +
"    <rsb:set item=globalin attr=URL value=[_input.URL]/>" +
"  </rsb:check>" +
"    <rsb:check attr=_input.List>" +
"    <rsb:set item=globalin attr=List value=[_input.List]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDeleteAttachment\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Path may name a file or a folder according to its description. It is copied alongside Library
// for spsDeleteDocument.
scripts.put("DELETEDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteDocument\" description=\"Delete a document on the SharePoint library.\">" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"Path\" description=\"The path of the file (or folder) to remove from the document library.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Path>" +
"    <rsb:set item=globalin attr=Path value=[_input.Path]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDeleteDocument\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// List is the only input and is required. It reaches the op without being copied into globalin.
scripts.put("DELETELIST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='DeleteList' desc='Permanently deletes a list from a SharePoint site.'>" +
"    <input name=\"List\"                          desc=\"The name of the list on the SharePoint server.\"                   required=\"true\"/>" +
"    <output name=\"Result\"                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"spsDeleteList\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>");
// Takes the list and the name of the column to remove, both required, with no other inputs.
scripts.put("DELETELISTCOLUMN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='DeleteListColumn' desc='Deletes a column from the specified list.'>" +
"    <input name=\"List\"                            desc=\"The name of the list on the SharePoint server.\"                   required=\"true\"/>" +
"    <input name=\"ColumnName\"                        desc=\"The name of the column to delete.\"                   required=\"true\"/>" +
"    <output name=\"Result\"                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"spsDeleteListColumn\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>");
// Same unconditional LoginName and Group copies as ADDUSERTOGROUP.RSB, with the operation
// spsDeleteUserFromGroup.
scripts.put("DELETEUSERFROMGROUP.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteUserFromGroup\" description=\"Delete the user from specified group.\">" +
"    <input  name=\"LoginName\"  xs:type=\"string\"  desc=\"The login name of the user.\"/>" +
"    <input  name=\"Group\"      xs:type=\"string\"  desc=\"The group you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>" +
"    <output name=\"Result\"     xs:type=\"boolean\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDeleteUserFromGroup\"/>" +
"  <rsb:set attr=\"globalin.LoginName\" value=[_input.LoginName]/>" +
"  <rsb:set attr=\"globalin.Group\" value=[_input.Group]/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// Role counterpart of the group removal, using spsDeleteUserFromRole.
scripts.put("DELETEUSERFROMROLE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DeleteUserFromRole\" description=\"Delete the user from specified role.\">" +
"    <input  name=\"LoginName\"  xs:type=\"string\"  desc=\"The login name of the user.\"/>" +
"    <input  name=\"Role\"       xs:type=\"string\"  desc=\"The role you are adding a user to and selecting or deleting the user from. This is an input-only value and either Group or Role must be specified for inserts and selects, but may be optionally specified for deletions.\"/>" +
"    <output name=\"Result\"     xs:type=\"boolean\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDeleteUserFromRole\"/>" +
"  <rsb:set attr=\"globalin.LoginName\" value=[_input.LoginName]/>" +
"  <rsb:set attr=\"globalin.Role\" value=[_input.Role]/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"out\" input=globalin>" +
"    <rsb:push />" +
"  </rsb:call>" +
"</rsb:script>");
// Copies Library and RemoteFile and sets spsDiscardCheckOutDocument. The description says it
// releases the lock without checking in a new file.
scripts.put("DISCARDCHECKOUTDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DiscardCheckOutDocument\" description=\"Discards a check out on a document in SharePoint. This does not check a new file into SharePoint. It only releases the lock on the document.\">" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"RemoteFile\" description=\"The name of the file being checked out.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.RemoteFile>" +
"    <rsb:set item=globalin attr=RemoteFile value=[_input.RemoteFile]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDiscardCheckOutDocument\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Like CHECKINDOCUMENT.RSB, stores the File input as globalin.localfile rather than File.
scripts.put("DOWNLOADATTACHMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DownloadAttachment\" description=\"Download a document from the SharePoint list.\">" +
"    <input name=\"File\" description=\"The path of the file to be saved.\" />" +
"    <input name=\"RemoteFile\" description=\"The path of the file on the server. This can be the full URL or simply the file name. If you use the name of the file, the latest version will be downloaded.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.File>" +
"    <rsb:set item=globalin attr=localfile value=[_input.File]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.RemoteFile>" +
"    <rsb:set item=globalin attr=RemoteFile value=[_input.RemoteFile]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDownloadAttachment\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Keeps the File input under the name File and calls the dedicated sharepointadoDownloadDocument
// op. DOWNLOADATTACHMENT.RSB instead uses localfile and the shared op.
scripts.put("DOWNLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"DownloadDocument\" description=\"Download a document from the SharePoint library.\">" +
"    <input name=\"File\" description=\"The path of the file to be saved.\" />" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"RemoteFile\" description=\"The path of the file on the server. This can be the full URL or simply the file name. If you use the name of the file, the latest version will be downloaded.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the operation was successful.\"/>" +
"  </rsb:info>" +
"  <rsb:check attr=_input.File>" +
"    <rsb:set item=globalin attr=File value=[_input.File]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.RemoteFile>" +
"    <rsb:set item=globalin attr=RemoteFile value=[_input.RemoteFile]/>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsDownloadDocument\"/>" +
"  <rsb:call op=\"sharepointadoDownloadDocument\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// Declares List as required plus a set of optional list settings. Their descriptions repeat the
// column meanings from LISTS.RSD in set-to-True form.
scripts.put("UPDATELIST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='UpdateList' desc='Updates a list on a SharePoint site.'>" +
"    <input name=\"List\"                          desc=\"The name of the list on the SharePoint server.\" required=\"true\"/>" +
"    <input name=\"AllowMultiResponses\"           desc=\"Set to True to allow multiple responses to the survey.\" />" +
"    <input name=\"Description\"                  desc=\"A string that contains the description for the list.\" />" +
"    <input name=\"Direction\"                    desc=\"A string that contains LTR if the reading order is left-to-right, RTL if it is right-to-left, or None.\" />" +
"    <input name=\"EnableAssignedToEmail\"          desc=\"Set to True to enable assigned-to e-mail for the issues list.\" />" +
"    <input name=\"EnableAttachments\"              desc=\"Set to True to enable attachments to items in the list. Does not apply to document libraries.\" />" +
"    <input name=\"EnableModeration\"              desc=\"Set to True to enable Content Approval for the list.\" />" +
"    <input name=\"EnableVersioning\"              desc=\"Set to True to enable versioning for the list.\" />" +
"    <input name=\"Hidden\"                      desc=\"Set to True to hide the list so that it does not appear on the Documents and Lists page, Quick Launch bar, Modify Site Content page, or Add Column page as an option for lookup fields.\" />" +
"    <input name=\"MultipleDataList\"              desc=\"Set to True to specify that the list in a Meeting Workspace site contains data for multiple meeting instances within the site.\" />" +
"    <input name=\"Ordered\"                      desc=\"Set to True to specify that the option to allow users to reorder items in the list is available on the Edit View page for the list.\" />" +
"    <input name=\"ShowUser\"                      desc=\"Set to True to specify that names of users are shown in the results of the survey.\" />" +
"    <input name=\"Title\"                          desc=\"A string that contains the title of the list.\" />" +
"    <output name=\"Result\"                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"spsUpdateList\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" out=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>");
// Same inputs as ADDLISTCOLUMN.RSB, but here the descriptions speak of changing an existing
// column. The operation is spsUpdateListColumn.
scripts.put("UPDATELISTCOLUMN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title='UpdateListColumn' desc='Updates a column to the specified list.'>" +
"    <input name=\"List\"                            desc=\"The name of the list on the SharePoint server.\"                   required=\"true\"/>" +
"    <input name=\"ColumnName\"                        desc=\"The name of the column to update.\"                   required=\"true\"/>" +
"    <input name=\"DisplayName\"                       desc=\"The updated value of the display name.\"                   />" +
"    <input name=\"DefaultValue\"                      desc=\"The updated default value of the specified column.\"                   />" +
"    <input name=\"ColumnType\"                        desc=\"The updated data type of the specified column.\"                   />" +
"    <input name=\"MaxLength\"                        desc=\"The updated maximum length of the specified column.\"                   />" +
"    <input name=\"PrimaryKey\"                        desc=\"Use this to make or not the exisitng column, primary key.\"                   />" +
"    <input name=\"ReadOnly\"                        desc=\"Use this to make or not the exisitng column, readonly.\"                   />" +
"    <input name=\"Required\"                        desc=\"Use this to make or not the exisitng column, required.\"                   />" +
"    <output name=\"Result\"                          desc=\"Boolean value indicating whether the operation was successful.\" />" +
"  </rsb:info>" +
"  <rsb:set attr=\"operationname\" value=\"spsUpdateListColumn\"/>" +
"  <rsb:call op=\"sharepointadoExecuteOperation\" output=\"toout\">" +
"    <rsb:push item=\"toout\" />" +
"  </rsb:call>" +
"</rsb:script>");
// File and FileContent are copied under rsb:if, while the other inputs use rsb:check. Library is
// written both as Library and as list. The two enum loops write names and values under matching
// #[_index] keys in globalin, pairing them by position. The FileContent description says it takes
// precedence over File.
scripts.put("UPLOADDOCUMENT.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"UploadDocument\" description=\"Upload a document to the SharePoint library.\">" +
"    <input name=\"File\" description=\"The path of the file to be added.\" />" +
"    <input name=\"FileContent\" description=\"Base64 encoded content of the file to be added. If specified, the value of 'File' input will be ignored.\" />" +
"    <input name=\"Library\" description=\"The name of the library on the SharePoint server.\" />" +
"    <input name=\"Name\" description=\"The name assigned to the new file.\" />" +
"    <input name=\"ReturnID\" desc=\"Boolean value indicating whether to return the ID and other metadata fields of the newly created record. An extra API request is needed to get this value.\" default=\"false\" />" +
"    <input name=\"MetadataName#\" description=\"The name of a metadata field to be set for the document.\" />" +
"    <input name=\"MetadataValue#\" description=\"The value of a metadata field to be set for the document.\" />" +
"    <output name=\"Result\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>" +
"    <output name=\"ID\"                  desc=\"The internal ID of the document.\"/>" +
"    <output name=\"_dlc_DocId\"          desc=\"The document ID.\"/>" +
"    <output name=\"_dlc_DocIdUrl\"       desc=\"The URL of the document ID.\"/>" +
"    <output name=\"vti_author\"          desc=\"The creator of the document.\"/>" +
"    <output name=\"vti_etag\"            desc=\"The e-tag of the document.\"/>" +
"    <output name=\"FileRef\"             desc=\"The file reference of the document.\"/>" +
"  </rsb:info>" +
"  <rsb:if attr=_input.File>" +
"    <rsb:set item=globalin attr=File value=[_input.File]/>" +
"  </rsb:if>" +
"  <rsb:if attr=_input.FileContent>" +
"    <rsb:set item=globalin attr=FileContent value=[_input.FileContent]/>" +
"  </rsb:if>" +
"  <rsb:check attr=_input.Library>" +
"    <rsb:set item=globalin attr=Library value=[_input.Library]/>" +
"    <rsb:set item=globalin attr=list value=[_input.Library]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.Name>" +
"    <rsb:set item=globalin attr=Name value=[_input.Name]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.ReturnID>" +
"    <rsb:set item=globalin attr=ReturnID value=[_input.ReturnID]/>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.MetadataName#1 >" +
"    <rsb:enum attr=_input.MetadataName>" +
"      <rsb:set item=globalin attr=MetadataName#[_index] value=[_value] />" +
"    </rsb:enum>" +
"  </rsb:check>" +
"  <rsb:check attr=_input.MetadataValue#1 >" +
"    <rsb:enum attr=_input.MetadataValue>" +
"      <rsb:set item=globalin attr=MetadataValue#[_index] value=[_value] />" +
"    </rsb:enum>" +
"  </rsb:check>" +
"  <rsb:set attr=\"globalin.operationname\" value=\"spsUploadDocument\"/>" +
"  <rsb:call op=\"sharepointadoUploadDocument\" input=globalin output=\"out\">" +
"    <rsb:push item=out />" +
"  </rsb:call>" +
"</rsb:script>");
// The last four entries repeat the SYS_ texts from the other two tables, so that the SOAP catalog
// also answers for them.
scripts.put("SYS_ACTIVATELICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
scripts.put("SYS_CLEARMETADATACACHE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
"    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreClearMetadataCache\"/>" +
"</rsb:script>");
scripts.put("SYS_INSTALLTRIALLICENSE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
"  </rsb:info>" +
"  <rsb:push op=\"coreInstallLicense\"/>" +
"</rsb:script>");
scripts.put("SYS_EXTENSIONCOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
"  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
"    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
"  </rsb:info>" +
"</rsb:script>");
// Files the SOAP table. After this line the static block ends, and providers holds exactly three
// tables. Class initialization completes before any other thread can call forProvider, so every
// lookup sees fully built tables.
providers.put("SOAP".toUpperCase(), scripts);

	}


	/**
	 * Private, so instances come only from forProvider or getDefault. Each instance starts with
	 * the empty table from the field initializer until forProvider swaps it.
	 */
	private ScriptCatalog() {}


	/**
	 * Returns a script from the catalog.
	 * @param name The name of the script.
	 * @return The script, or null if the catalog does not contain it.
	 */
	public String getScript(String name) {
		// Turns a caller's name into a stored key by upper-casing it. The key must still carry its
		// suffix: "Groups.rsd" becomes GROUPS.RSD and is found in the SOAP table, while "Groups"
		// becomes GROUPS and misses.
		String n = null;
		// A null or empty name skips the lookup and returns null, so hasScript("") is false rather
		// than an error.
		if (name != null && name.length() > 0) {
			n = name.toUpperCase();
			// Returns the stored text for a present key. A missing key returns null on the next
			// line. The value itself is never null, because Hashtable rejects null values.
			if (scripts.containsKey(n)) return scripts.get(n);
			return null;
		}
		// Reached only for a null or empty name.
		return null;
	}


	/**
	 * Determines whether the catalog contains a specific script.
	 * @param name The name of the script.
	 * @return TRUE if the catalog contains a specific script. Otherwise false.
	 */
	public boolean hasScript(String name) {
		// Since stored values are never null, this is true exactly when the upper-cased, non-empty
		// name is a key in this catalog's table.
		return getScript(name) != null;
	}


	/**
	 * Returns an array containing the names of the scripts in the catalog.
	 * @return An array containing the names of the scripts.
	 */
	public String[] getScriptNames() {
		// Enumerates the keys in whatever order the Hashtable keeps them, which is neither sorted
		// nor insertion order. The names come back upper case, as stored.
		java.util.Enumeration<String> e = scripts.keys();
		// The array is sized from size() before enumerating. This matches the key count because no
		// code in this class changes a table after the static block.
		String[] names = new String[scripts.size()];
		int i = 0;
		while (e.hasMoreElements()) {
			// Fills the array from index 0 up to size-1. For an unknown provider the table is
			// empty, the loop never runs, and a zero-length array is returned.
			names[i++] = e.nextElement();
		}
		return names;
	}


	/**
	 * Returns a script catalog for the default provider.
	 * @return The default script catalog.
	 */
	public static ScriptCatalog getDefault() throws ConnectorException {
		// Resolves to the SHAREPOINT table, which holds only the four SYS_ entries. Callers
		// wanting the REST or SOAP procedures and tables must use forProvider with that name.
		return forProvider("SharePoint");
	}


	/**
	 * Returns a script catalog for a named provider.
	 * @param provider The name of the provider.
	 * @return A script catalog for the provider name.
	 */
	public static ScriptCatalog forProvider(String provider) throws ConnectorException {
		// Upper-cases the provider name, so "soap", "Soap" and "SOAP" all map to SOAP. A null
		// provider throws NullPointerException here, before any table is consulted.
		String n = provider.toUpperCase();
		// A new catalog is built on every call, but for a known provider it shares the stored
		// table rather than copying it.
		ScriptCatalog c = new ScriptCatalog();
		// On a match, the instance's own empty table is replaced with the provider's table. With
		// no match, the empty table stays, and the catalog holds no scripts.
		if (providers.containsKey(n)) c.scripts = providers.get(n);
		// Returns a catalog even for an unknown provider. The declared ConnectorException is
		// checked, so callers must catch or propagate it.
		return c;
	}
}

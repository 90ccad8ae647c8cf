/*
 * Builds a Row model from an EDMX metadata text in three passes. The first pass walks DataServices
 * and creates each FeedSchema with its entity types, and each container with its EntitySet and
 * Singleton entries. The second pass reads the Association ends of every schema to complete the
 * 2.0/3.0 navigation properties. The last pass files each set under the schema that declares its
 * type. loadMetadataFile reads a file and hands its text to parse, and getFeed then returns the
 * parsed model or the model cached for the url; the static supports methods read a file as plain
 * text, apart from any instance.
 */
package SeldaLor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Reads a service's $metadata document (EDMX/CSDL, OData 2 to 4) into the service model: the
 * version, each schema's entity types (keys, properties, navigation properties) and entity sets,
 * and the entity containers with their sets and singletons. Models read from a URL are kept for
 * later reads when the cached metadata is to be used. The static checks tell whether a metadata
 * file declares the $apply transformations.
 */
public class FileCheckUtil extends ResponseListener {
    /**
     * Shared by all instances and keyed by url; Hashtable synchronizes each get and put. The shown
     * code only adds or overwrites entries and never removes them.
     */
    private static final Hashtable<String, Row> CACHE = new Hashtable<>();
    private Row feed;
    /**
     * -1 means unset. parse uses it only when positive, and only when the document gives neither a
     * 4.x Edmx Version nor a DataServiceVersion.
     */
    private double odataVersion = -1;
    private boolean useCachedMetadata;

    public FileCheckUtil(Context context) {
        super(context);
    }

    public void setODataVersion(String version) {
        odataVersion = PlatformUtil.toDouble(version, -1, java.util.Locale.US);
    }

    public void setFormat(String format) {
        // Any value other than JSON, in any letter case, selects XML.
        setContentType(PlatformUtil.equalsIgnoreCase(format, "JSON") ? "application/json" : "application/xml");
    }

    public void setUseCachedMetadata(boolean use) {
        useCachedMetadata = use;
    }

    /** The model of the last document read, or the cached one of the URL. */
    public Row getFeed() {
        // The cache answers only while this instance holds no parsed feed, so a parsed feed wins
        // even with caching on. After clearFeed or reset, getFeed may fall back to the cached
        // model.
        if (feed == null && useCachedMetadata && url != null) {
            return CACHE.get(url);
        }
        return feed;
    }

    public void clearFeed() {
        feed = null;
    }

    public void reset() {
        feed = null;
    }

    /** Ends the read; the reader may be used for another document. */
    public void finish() {
        // Only the content type is cleared; the parsed feed stays and getFeed still returns it.
        contentType = "";
    }

    public void loadMetadataFile(String path) throws InfoException {
        try {
            // The whole file is read into memory as UTF-8 before parsing, and a read failure
            // becomes an InfoException with code "404".
            parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new InfoException("404", "Cannot read the metadata file " + path + ": " + ErrorFactory.describe(e), e);
        }
    }

    public void parse(String body) throws InfoException {
        XmlDocument doc = new XmlDocument();
        doc.load(body);
        Element root = doc.getRoot();
        // Only the local name is compared, so Edmx is accepted under any namespace prefix.
        if (!XmlDocument.localName(root).equals("Edmx")) {
            throw new InvalidRequestException("The metadata document has no Edmx root element.");
        }
        Row model = new Row();
        String v = root.getAttribute("Version");
        Element services = SoapClient.child(root, "DataServices");
        String dsv = services == null ? "" : services.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "DataServiceVersion");
        // An Edmx Version of "4.01" gives 4.0. Otherwise a DataServiceVersion of "2.0" gives 2.0,
        // with 3.0 as the default passed for an unreadable value. Otherwise the configured
        // odataVersion applies if positive, and else 3.0.
        model.version = v.startsWith("4") ? 4.0 : !PlatformUtil.isEmpty(dsv) ? PlatformUtil.toDouble(dsv, 3.0, java.util.Locale.US) : odataVersion > 0 ? odataVersion : 3.0;
        if (services == null) {
            throw new InvalidRequestException("The metadata document has no DataServices element.");
        }
        for (Element s : SoapClient.children(services, "Schema")) {
            FeedSchema schema = new FeedSchema();
            schema.namespace = s.getAttribute("Namespace");
            for (Element t : SoapClient.children(s, "EntityType")) {
                schema.entityTypes.add(entityType(schema.namespace, t));
            }
            model.schemas.add(schema);
            for (Element c : SoapClient.children(s, "EntityContainer")) {
                EntityContainerInfo container = new EntityContainerInfo();
                container.name = c.getAttribute("Name");
                // Each child is filtered by local name, and only EntitySet and Singleton are kept.
                // A Singleton names its type in Type, an EntitySet in EntityType.
                for (Element e : SoapClient.children(c, null)) {
                    String kind = XmlDocument.localName(e);
                    if (kind.equals("EntitySet") || kind.equals("Singleton")) {
                        EntitySetInfo info = new EntitySetInfo();
                        info.name = e.getAttribute("Name");
                        info.entityType = kind.equals("Singleton") ? e.getAttribute("Type") : e.getAttribute("EntityType");
                        info.singleton = kind.equals("Singleton");
                        container.entitySets.add(info);
                    }
                }
                model.containers.add(container);
            }
        }
        // 2.0 and 3.0: a navigation property leads to the type of its association's far end, a
        // collection when that end is "*".
        java.util.Map<String, String> multiplicity = new java.util.HashMap<>();
        java.util.Map<String, String> endTypes = new java.util.HashMap<>();
        for (Element s : SoapClient.children(services, "Schema")) {
            for (Element a : SoapClient.children(s, "Association")) {
                for (Element end : SoapClient.children(a, "End")) {
                    // The key is "Namespace.Association/Role", e.g. "NS.Order_Customer/Customer".
                    // It matches a navigation property's Relationship "NS.Order_Customer" plus its
                    // ToRole "Customer". When keys repeat, the last end read wins.
                    multiplicity.put(s.getAttribute("Namespace") + "." + a.getAttribute("Name") + "/" + end.getAttribute("Role"), end.getAttribute("Multiplicity"));
                    endTypes.put(s.getAttribute("Namespace") + "." + a.getAttribute("Name") + "/" + end.getAttribute("Role"), end.getAttribute("Type"));
                }
            }
        }
        for (FeedSchema schema : model.schemas) {
            for (EntityType t : schema.entityTypes) {
                for (NavigationProperty nav : t.navigationProperties) {
                    // A 4.0 navigation property has no Relationship or ToRole, so DOM getAttribute
                    // gives "" and the key is "/". That key never matches, because every key built
                    // above contains a dot, so the Collection( flag stays as it was.
                    if ("*".equals(multiplicity.get(nav.relationship + "/" + nav.toRole))) {
                        nav.isCollection = true;
                    }
                    // Only navigation properties without a Type attribute get the far end's Type.
                    // The orDefault keeps targetType non-null when the association or role is not
                    // found.
                    if (PlatformUtil.isEmpty(nav.targetType)) {
                        nav.targetType = PlatformUtil.orDefault(endTypes.get(nav.relationship + "/" + nav.toRole), "");
                    }
                }
            }
        }
        // Each schema lists the sets whose type it declares.
        for (EntityContainerInfo c : model.containers) {
            for (EntitySetInfo info : c.entitySets) {
                // A set whose type cannot be resolved is skipped. A set is added to every schema
                // whose list holds that type object.
                EntityType type = model.findEntityType(info.entityType);
                for (FeedSchema schema : model.schemas) {
                    if (type != null && schema.entityTypes.contains(type)) {
                        EntitySet set = new EntitySet();
                        set.name = info.name;
                        set.entityType = type;
                        set.parentIsSingle = info.singleton;
                        schema.entitySets.add(set);
                    }
                }
            }
        }
        // The feed is replaced only after the whole model is built, so a parse that throws leaves
        // the previous feed in place.
        feed = model;
        if (useCachedMetadata && url != null) {
            CACHE.put(url, model);
        }
    }

    private static EntityType entityType(String namespace, Element t) {
        EntityType type = new EntityType();
        type.name = t.getAttribute("Name");
        type.namespace = namespace;
        type.baseType = t.getAttribute("BaseType");
        Element key = SoapClient.child(t, "Key");
        if (key != null) {
            for (Element k : SoapClient.children(key, "PropertyRef")) {
                type.keys.add(k.getAttribute("Name"));
            }
        }
        for (Element p : SoapClient.children(t, "Property")) {
            ODataProperty prop = new ODataProperty(p.getAttribute("Name"), p.getAttribute("Type"), null);
            // Keys are collected from Key/PropertyRef before the properties are read, which is
            // what lets each property's key flag be set here.
            prop.key = type.keys.contains(prop.name);
            type.properties.add(prop);
        }
        for (Element n : SoapClient.children(t, "NavigationProperty")) {
            NavigationProperty nav = new NavigationProperty();
            nav.name = n.getAttribute("Name");
            String target = n.getAttribute("Type");
            nav.targetType = target;
            // 4.0 writes Collection(T); 2.0 and 3.0 name an association whose end gives the
            // multiplicity (set after all schemas are read).
            nav.isCollection = target.startsWith("Collection(");
            nav.relationship = n.getAttribute("Relationship");
            nav.toRole = n.getAttribute("ToRole");
            type.navigationProperties.add(nav);
        }
        return type;
    }

    public static boolean supportsAggregate(String file) {
        return declares(file, "Aggregate");
    }

    public static boolean supportsGroupBy(String file) {
        return declares(file, "GroupBy");
    }

    public static boolean supportsFilter(String file) {
        return declares(file, "Filter");
    }

    public static boolean supportsCompute(String file) {
        return declares(file, "Compute");
    }

    /**
     * Whether the metadata file's Org.OData.Aggregation.V1.ApplySupported annotation lists the
     * transformation; false when the file is missing or has no such annotation.
     */
    private static boolean declares(String file, String transformation) {
        // An empty path or a path that is not a regular file gives false without reading anything.
        if (PlatformUtil.isEmpty(file) || !new File(file).isFile()) {
            return false;
        }
        try {
            String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
            int at = text.indexOf("Org.OData.Aggregation.V1.ApplySupported");
            if (at < 0) {
                return false;
            }
            int end = text.indexOf("</Annotation>", at);
            // The search covers the text from the annotation name up to the next </Annotation>, or
            // up to the end when none follows. The text is lowercased, so "GroupBy" and "groupby"
            // match alike.
            String block = text.substring(at, end < 0 ? text.length() : end).toLowerCase(java.util.Locale.ROOT);
            String name = transformation.toLowerCase(java.util.Locale.ROOT);
            // The name counts either as element text, as in <String>GroupBy</String> giving
            // ">groupby<", or as a quoted attribute value.
            return block.contains(">" + name + "<") || block.contains("\"" + name + "\"");
        } catch (java.io.IOException e) {
            return false;
        }
    }
}

package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the columns of a table of the OData service (sys_tablecolumns of the REST schema): the
 * properties of the entity type of the table's entity set in $metadata, each with its SQL type,
 * its EDM type (other:internaldatatype) and whether it is a key. The entity set is the one named
 * like the table (its real name, or the name without spaces and other characters that set names
 * can't hold). A property whose name differs from an earlier one only in case is left out, as SQL
 * names don't tell them apart. A navigation view has its parent set's keys ({set}_{key}, parent
 * columns) and then the properties of the type its navigation property leads to.
 */
public class ODataColumnListing extends ODataOperation implements Cursor {

	@Override
	public String getDescription() {
		return "sys_tablecolumns";
	}

	@Override
	public void execute(Context context) throws ConnectorException {
		prepare(context);
		// TableName is tried before Table.
		String table = PlatformUtil.coalesce(inputs.get("TableName"), inputs.get("Table"));
		if (PlatformUtil.isEmpty(table)) {
			throw new InvalidRequestException("The TableName input is required to list columns.");
		}
		TableMetadata tables = connection.getListMetadata();
		// The real name kept with the tables list is used when there is one; otherwise the table
		// name is used as given.
		String realName = PlatformUtil.orDefault(tables.getProperty(table, ODataTableListing.DEFAULT_REAL_NAME_KEY), table);
		Row model = ODataOperation.fetchMetadata(context, inputs);
		EntitySetInfo set = null;
		// Candidates are tried in order: the table name, then it with all but letters, digits and
		// '_' removed, then the same two for the real name. "Order Details" also tries
		// "OrderDetails". Once a set is found, later candidates are not looked up.
		for (String name : new String[] {table, realName}) {
			for (String candidate : new String[] {name, name.replaceAll("[^\\p{L}\\p{N}_]", "")}) {
				set = set != null ? set : model.findEntitySet(candidate);
			}
		}
		EntityType type = set == null ? null : model.findEntityType(set.entityType);
		String entityType = set == null ? null : set.entityType;
		// a navigation view (NavigationViews): the keys of its parent set as parent columns, then the
		// properties of the type its navigation property (the last part of its href) leads to
		EntitySetInfo parentSet = set != null ? null : model.findEntitySet(PlatformUtil.orDefault(tables.getProperty(table, ODataTableListing.TABLE_PARENT_NAME_KEY), ""));
		EntityType parent = parentSet == null ? null : model.findEntityType(parentSet.entityType);
		for (NavigationProperty nav : parent == null ? new ArrayList<NavigationProperty>() : parent.navigationProperties) {
			// The href is matched on its last segment, so an href ending in /Items matches a
			// property named Items. When several match, the last one wins.
			if (PlatformUtil.orDefault(tables.getProperty(table, ODataTableListing.TABLE_HREF_KEY), "").endsWith("/" + nav.name)) {
				// Collection(NS.Type) becomes NS.Type, and a single-valued target is kept as it
				// is.
				entityType = nav.targetType.replaceAll("^Collection\\((.*)\\)$", "$1");
				type = model.findEntityType(entityType);
			}
		}
		// This is also reached when a navigation view's href matches no navigation property of its
		// parent.
		if (type == null) {
			throw new InvalidRequestException("The service has no entity set for the table " + table + ".");
		}
		for (ODataProperty p : parent == null ? new ArrayList<ODataProperty>() : parent.properties) {
			// Parent keys come first, named {set}_{key} as in Orders_ID, and are always keys.
			if (parent.keys.contains(p.name)) {
				column(context, parentSet.name + "_" + p.name, p, true, parentSet.entityType, true);
			}
		}
		List<String> seen = new ArrayList<>();
		for (ODataProperty p : type.properties) {
			// Names are compared ignoring case, and the first spelling wins, so Name comes before
			// NAME.
			if (seen.stream().anyMatch(p.name::equalsIgnoreCase)) {
				continue;
			}
			seen.add(p.name);
			column(context, p.name, p, type.keys.stream().anyMatch(p.name::equalsIgnoreCase), entityType, false);
		}
	}

	private static void column(Context context, String name, ODataProperty p, boolean key, String entityType, boolean parentColumn) throws ConnectorException {
		context.setValue("ColumnName", name);
		context.setValue("DataTypeName", sqlTypeName(p.type));
		context.setValue("IsKey", String.valueOf(key));
		// a key the service numbers itself (an integer key) can't be written
		context.setValue("IsReadOnly", String.valueOf(key && p.type.startsWith("Edm.Int")));
		// Keys are not nullable, and every other column is.
		context.setValue("IsNullable", String.valueOf(!key));
		context.setValue("internalcolumnname", p.name);
		context.setValue("other:internaldatatype", p.type);
		context.setValue("other:datasourcedatatype", p.type);
		context.setValue("other:entitytype", entityType);
		if (parentColumn) {
			context.setValue("other:parentcolumn", "true");
		}
		context.setValue("Description", "");
		// Each call adds exactly one row.
		context.addRow();
	}

	/** The SQL type name of an EDM type. */
	static String sqlTypeName(String edmType) {
		// A null type is read as Edm.String. It and any type not listed, such as Edm.Guid, give
		// VARCHAR.
		switch (PlatformUtil.orDefault(edmType, "Edm.String")) {
		case "Edm.Int32":
		case "Edm.Int16":
		case "Edm.Byte":
		case "Edm.SByte":
			return "INTEGER";
		case "Edm.Int64":
			return "BIGINT";
		case "Edm.Double":
		case "Edm.Single":
			return "DOUBLE";
		case "Edm.Decimal":
			return "DECIMAL";
		case "Edm.Boolean":
			return "BOOLEAN";
		case "Edm.DateTime":
		case "Edm.DateTimeOffset":
		case "Edm.Date":
			return "TIMESTAMP";
		case "Edm.Binary":
			return "VARBINARY";
		default:
			return "VARCHAR";
		}
	}
}

/*
 * Metadata categories, from catalogs through exported foreign keys, plus Root.
 */
package SeldaLor;

enum MetadataKind {
	Catalogs, Schemas, Tables, Views, Procedures, Columns, Indexes, SpParameters, PrimaryKeys, ImportedForeignKeys, ExportedForeignKeys,

	Root
}

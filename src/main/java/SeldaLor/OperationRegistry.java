package SeldaLor;

import java.util.TreeMap;

/**
 * Maps the operation names that scripts call or push (rsb:call op=..., rsb:push op=...) to the
 * classes of the jobs that run them. Classes are found by name when an operation is first run, so
 * an operation whose class is not in the program gives an error naming it.
 */
public class OperationRegistry {
    /**
     * Keys compare without regard to case, so scripts may write an operation name in any case.
     * Registering a name again replaces its class.
     */
    private static final TreeMap<String, String> operations = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // SOAP schema
        register("sharepointadoSysTables", "SeldaLor.SysTablesOperation");
        register("sharepointadoSysColumns", "SeldaLor.ListColumnsTable");
        register("sharepointadoExecuteSelect", "SeldaLor.ViewVersionHandler");
        register("sharepointadoExecuteOperation", "SeldaLor.SharePointOperations");
        register("sharepointadoExecuteViewOp", "SeldaLor.ViewOperation");
        register("sharepointadoUploadDocument", "SeldaLor.DocumentUploader");
        register("sharepointadoCopyDocument", "SeldaLor.SharePointCopyDocument");
        register("sharepointadoDownloadDocument", "SeldaLor.DownloadDocumentOperation");
        register("sharepointadoExecuteInsert", "SeldaLor.ItemInsertOperation");
        register("sharepointadoExecuteUpdate", "SeldaLor.ItemUpdateOperation");
        register("sharepointadoExecuteDelete", "SeldaLor.ItemDeleteOperation");
        register("sharepointadoCreateSchema", "SeldaLor.CreateSchemaOperation");
        register("sharepointadoGetValidTerms", "SeldaLor.GetValidTermsOperation");
        // REST schema
        register("sharepointrestadoListTables", "SeldaLor.ODataTableListing");
        register("sharepointrestadoListColumns", "SeldaLor.ODataColumnListing");
        register("sharepointrestadoExecuteSearch", "SeldaLor.SharePointQuery2");
        // Insert, update and delete of the REST schema share one job class. Each run still gets
        // its own instance.
        register("sharepointrestadoExecuteInsert", "SeldaLor.ODataWriter");
        register("sharepointrestadoExecuteUpdate", "SeldaLor.ODataWriter");
        register("sharepointrestadoExecuteDelete", "SeldaLor.ODataWriter");
        register("sharepointrestadoGetAdminOAuthAuthorizationURL", "SeldaLor.AdminAuthUrlProvider");
        // the REST scripts' operationname: the OAuth steps, and the others through RestOperations
        register("sharepointrestadoExecuteOperation", "SeldaLor.AuthUrlProvider");
        register("sharepointrestadoTestConnection", "SeldaLor.RestTestConnection");
        // both schemas
        register("coreClearMetadataCache", "SeldaLor.ClearMetadataCacheOperation");
        register("coreListIndexes", "SeldaLor.ListIndexesOperation");
        register("coreInstallLicense", "SeldaLor.InstallLicenseOperation");
    }

    public static void register(String operation, String className) {
        operations.put(operation, className);
    }

    public static boolean isRegistered(String operation) {
        // Null is tested first because the case-insensitive TreeMap cannot compare a null key.
        return operation != null && operations.containsKey(operation);
    }

    /** A new job for the operation. */
    public static Cursor create(String operation) throws InfoException {
        // A null name goes to the unknown-operation error instead of reaching the map, which would
        // throw on a null key.
        String className = operation == null ? null : operations.get(operation);
        if (className == null) {
            throw new InfoException("rsb:call", "Unknown operation " + operation + ".");
        }
        try {
            // Every call builds a new job. The class needs a no-argument constructor; a missing or
            // inaccessible one ends in the ReflectiveOperationException branch.
            Object job = Class.forName(className).getDeclaredConstructor().newInstance();
            // A class that loads but is not a Cursor is reported here, with its name, instead of
            // failing later on a cast.
            if (!(job instanceof Cursor)) {
                throw new InfoException("rsb:call", "The operation " + operation + " (" + className + ") is not a job.");
            }
            return (Cursor) job;
        } catch (ClassNotFoundException e) {
            throw new InfoException("rsb:call", "The operation " + operation + " is not available in this program (" + className + ").");
        } catch (ReflectiveOperationException e) {
            throw new InfoException("rsb:call", "Cannot start the operation " + operation + ": " + ErrorFactory.describe(e), e);
        }
    }
}

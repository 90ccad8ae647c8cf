package SeldaLor;

/**
 * A data access with an executor of its own for the queries of a replication.
 */
public interface ExtendedDataAccess extends DataAccess {
	DataAccessExecutor getExecutor();
}

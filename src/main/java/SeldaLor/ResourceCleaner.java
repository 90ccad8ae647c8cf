package SeldaLor;

/** The temp tables of the process, under the name the update writer drops them by. */
public class ResourceCleaner extends TempTables {
}

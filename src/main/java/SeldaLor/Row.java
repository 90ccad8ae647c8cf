package SeldaLor;

/** The service model under the name ODataClient and the table listing use. */
public class Row extends Feed {
}

package SeldaLor;

import org.apache.commons.cli.HelpFormatter;

/**
 * Prints the usage line and the option list to standard output.
 */
public class HelpPrinter extends HelpFormatter {
}

package SeldaLor;

import org.apache.commons.cli.Options;

/**
 * The daemon's command-line options (Apache Commons CLI options).
 */
public class OptionSet extends Options {
}

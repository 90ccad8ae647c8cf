package SeldaLor;

import org.apache.commons.cli.CommandLine;

/**
 * The parsed command line; options are looked up by their short or long name.
 */
public class ParsedArguments {
  private final CommandLine line;

  public ParsedArguments(CommandLine line) {
    this.line = line;
  }

  public boolean hasOption(String name) {
    return line.hasOption(name);
  }

  /** The option's value, or null when it is absent or was given without its optional value. */
  public String getOptionValue(String name) {
    // The commons-cli value of the first occurrence when the option is given more than once.
    return line.getOptionValue(name);
  }
}

package SeldaLor;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

/**
 * Parses the command line against the daemon's options; an unknown option or a missing value
 * throws.
 */
public class ArgumentParser {
  public ParsedArguments parse(OptionSet options, String[] args) throws ParseException {
    // A fresh DefaultParser each call keeps no state between parses.
    return new ParsedArguments(DefaultParser.builder().build().parse(options, args));
  }
}

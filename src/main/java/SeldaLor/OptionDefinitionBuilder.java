package SeldaLor;

import org.apache.commons.cli.Option;

/**
 * Collects one option's long name, argument and description, then builds it with or without a
 * short name.
 */
public class OptionDefinitionBuilder {
  private String longName;
  private String argumentName;
  private String description;
  private boolean hasArgument;
  private boolean optionalArgument;

  public OptionDefinitionBuilder longName(String name) {
    this.longName = name;
    return this;
  }

  public OptionDefinitionBuilder requiresArgument() {
    this.hasArgument = true;
    return this;
  }

  public OptionDefinitionBuilder argumentName(String name) {
    this.argumentName = name;
    return this;
  }

  public OptionDefinitionBuilder optionalArgument() {
    this.optionalArgument = true;
    return this;
  }

  public OptionDefinitionBuilder description(String text) {
    this.description = text;
    return this;
  }

  /** An option known by its long name only. */
  public Option build() {
    return buildWithShortName(null);
  }

  /** A null or empty short name gives an option known by its long name only. */
  public Option buildWithShortName(String shortName) {
    // An empty short name becomes null so it means the same as none. Commons CLI then needs the
    // long name, since it refuses an option with neither.
    Option.Builder b = Option.builder(PlatformUtil.isNullOrEmpty(shortName) ? null : shortName).longOpt(longName).desc(description);
    if (hasArgument) {
      // The argument name and optional flag take effect only after requiresArgument;
      // optionalArgument on its own does nothing.
      b.hasArg().argName(argumentName).optionalArg(optionalArgument);
    }
    return b.build();
  }
}

/*
 * Represents a function call in a translated expression tree, with a name, an argument list, an
 * optional owner and a distinct flag. When no qualified name is supplied, buildName derives one
 * from the function name with dots turned into underscores, followed by a recursive textual
 * description of each argument, and the name is marked not explicit. Name matching ignores case. A
 * clone shares the argument list and gets the distinct flag through copyFrom.
 */
package SeldaLor;

public class FunctionExpression extends Expression implements FunctionInfo {
  /**
   * isFunctionName reports names that begin with this text, trailing space included.
   */
  public static final String FUNCTION_PREFIX = "fn ";

  private final ExpressionList<TranslatedExpression> arguments;
  /**
   * True when the caller supplied the qualified name, false when buildName derived it.
   */
  private final boolean explicitName;
  private final FunctionOptions owner;
  /** An aggregate over the distinct values of its argument: COUNT(DISTINCT x). */
  private boolean distinct;
  /**
   * Function names, matched ignoring case, whose TypedLiteral arguments are written into a derived
   * name.
   */
  private static String[] reservedNames = {"EXPR", "FORMAT"};

  /**
   * Derives the qualified name from name and arguments and marks it as not explicit.
   */
  public FunctionExpression(String name, ExpressionList<TranslatedExpression> arguments) {
    this(name, buildName(name, arguments), arguments, false, null);
  }

  /** A call whose arguments come in a plain list. */
  public FunctionExpression(String name, CacheMap<TranslatedExpression> arguments) {
    this(name, toList(arguments));
  }

  public FunctionExpression(String name, String qualifiedName, CacheMap<TranslatedExpression> arguments) {
    this(name, qualifiedName, toList(arguments));
  }

  private static ExpressionList<TranslatedExpression> toList(CacheMap<TranslatedExpression> items) {
    // An ExpressionList is used as is, so the expression shares it with the caller; any other map
    // is copied into a new list.
    if (items instanceof ExpressionList) {
      return (ExpressionList<TranslatedExpression>) items;
    }
    ExpressionList<TranslatedExpression> list = new ExpressionList<>();
    list.addAll(items);
    return list;
  }

  public FunctionExpression(String name, ExpressionList<TranslatedExpression> arguments, FunctionOptions owner) {
    this(name, buildName(name, arguments), arguments, false, owner);
  }

  public FunctionExpression(String name, String qualifiedName, ExpressionList<TranslatedExpression> arguments) {
    this(name, qualifiedName, arguments, true, null);
  }

  public FunctionExpression(String name, String qualifiedName, ExpressionList<TranslatedExpression> arguments, FunctionOptions owner) {
    this(name, qualifiedName, arguments, true, owner);
  }

  public FunctionExpression(String name, String qualifiedName, ExpressionList<TranslatedExpression> arguments, boolean explicitName, FunctionOptions owner) {
    super(name, qualifiedName);
    this.arguments = arguments;
    this.explicitName = explicitName;
    this.owner = owner;
  }

  @Override
  public boolean matchesName(String otherName) {
    // A blank name never matches; otherwise the comparison ignores case.
    if (!PlatformUtils.isBlank(otherName)) {
      return otherName.equalsIgnoreCase(getName());
    }
    return false;
  }

  public ExpressionList<TranslatedExpression> getArguments() {
    return arguments;
  }

  public FunctionOptions getOwner() {
    return owner;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  @Override
  protected void copyFrom(TranslatedExpression src) {
    super.copyFrom(src);
    if (src instanceof FunctionExpression) {
      // The flag is copied only from another FunctionExpression; other sources leave it unchanged.
      distinct = ((FunctionExpression) src).distinct;
    }
  }

  @Override
  public boolean isLiteral() {
    return false;
  }

  @Override
  public Subquery getValue() {
    return null;
  }

  @Override
  public Object clone() {
    // Passes the current qualified name and explicit flag through, so the clone keeps the name
    // instead of rebuilding it.
    FunctionExpression clone = new FunctionExpression(getName(), getQualifiedName(), getArguments(), isExplicitName(), owner);
    clone.copyFrom(this);
    return clone;
  }

  @Override
  public boolean isExplicitName() {
    return explicitName;
  }

  public String getTableName() {
    String name = getName();
    if (!PlatformUtils.isBlank(name)) {
      // Returns everything before the last dot; for "sales.total" this is "sales", and a name
      // without a dot gives null.
      int separatorIndex = name.lastIndexOf(".");
      if (separatorIndex > -1)
        return name.substring(0, separatorIndex);
    }
    return null;
  }

  public boolean isFunctionName() {
    return getName().startsWith(FUNCTION_PREFIX);
  }

  private static String buildName(String name, ExpressionList<TranslatedExpression> arguments) {
    // Example: name "a.b" with one unqualified Expression argument named x gives "a_b_x"; a null
    // name gives an empty string.
    StringBuffer temp = new StringBuffer();
    if (name != null) {
      temp.append(PlatformUtils.replace(name, ".", "_"));

      for(TranslatedExpression argument : arguments) {
        boolean valid = false;
        // TypedLiteral arguments add to the name only when the function name is one of
        // reservedNames, compared case-insensitively; all other arguments always add.
        if (argument instanceof TypedLiteral) {
          for(String reserved : reservedNames) {
            if (PlatformUtils.equalsIgnoreCase(reserved, name)) {
              valid = true;
              break;
            }
          }
        } else {
          valid = true;
        }

        if (!valid)
          continue;

        String temp2 = describeArgument(argument);
        // Empty descriptions are skipped, so no stray underscore is appended.
        if (temp2 != null && temp2.length() > 0)
          temp.append("_").append(temp2);
      }
    }

    return temp.toString();
  }

  private static String describeArgument(TranslatedExpression argument) {
    // A nested call contributes its qualified name, which buildName derived the same way unless it
    // was given explicitly.
    if (argument instanceof FunctionExpression) {
      return ((FunctionExpression)argument).getQualifiedName();
    } else if (argument instanceof Expression) {
      String argumentText = null;
      // The qualifier's table name goes through buildName with no arguments, which only replaces
      // dots; example: table "s.t" and name "x" give "s_t_x".
      if (((Expression)argument).getQualifier() != null) {
        argumentText = buildName(((Expression)argument).getQualifier().getTableName(), new ExpressionList<TranslatedExpression>());
      }

      if (argumentText != null && argumentText.length() > 0)
        return argumentText + "_" + escapeName(((Expression)argument).getName());
      else
        return escapeName(((Expression)argument).getName());
    } else if (argument instanceof PairExpression) {
      // Pairs, comparisons and operator expressions join the descriptions of both sides with
      // underscores, the latter two putting their operator between the sides.
      PairExpression expr = (PairExpression)argument;
      TranslatedExpression left = expr.getLeft();
      TranslatedExpression right = expr.getRight();

      StringBuilder result = new StringBuilder();
      result.append(describeArgument(left))
              .append("_")
              .append(describeArgument(right));
      return result.toString();
    } else if (argument instanceof ComparisonExpression) {
      ComparisonExpression expr = (ComparisonExpression)argument;
      TranslatedExpression left = expr.getLeft();
      TranslatedExpression right = expr.getRight();

      StringBuilder result = new StringBuilder();
      result.append(describeArgument(left))
              .append("_")
              .append(expr.getOperatorSymbol())
              .append("_")
              .append(describeArgument(right));
      return result.toString();
    } else if (argument instanceof OperatorExpression) {
      OperatorExpression expr = (OperatorExpression)argument;
      TranslatedExpression left = expr.getLeft();
      TranslatedExpression right = expr.getRight();

      StringBuilder result = new StringBuilder();
      result.append(describeArgument(left))
              .append("_")
              .append(expr.getOperator())
              .append("_")
              .append(describeArgument(right));
      return result.toString();
    }

    // Only literal TypedLiteral values contribute their formatted text.
    if (argument instanceof TypedLiteral && argument.isLiteral()) {
      return argument.getValue().format("");
    }
    // Anything else, including a TypedLiteral that is not literal, contributes nothing.
    return "";
  }

  private static String escapeName(String name) {
    String result = "";
    for(int i = 0; i < name.length(); i++) {
      // Characters isSafeChar rejects become encodeChar text, unless isEscaped reports the output
      // so far as escaped, in which case the character is copied unchanged.
      if (!PlatformUtils.isSafeChar(name.charAt(i)) && !PlatformUtils.isEscaped(result)) {
        result += PlatformUtils.encodeChar((int) name.charAt(i));
      } else {
        result += name.charAt(i);
      }
    }
    
    return result;
  }
}

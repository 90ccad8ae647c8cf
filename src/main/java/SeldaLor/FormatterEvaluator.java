/*
 * Evaluates one formatter expression against a request context. Parameter expressions are
 * evaluated into evaluatedArgs, which every formatter call receives. evaluate then chooses by
 * formatterType: 2 formats one attribute reference (the whole item through a ValueProvider, or one
 * attribute's values through a Function), 3 converts the whole parameter set, and 4 renders stored
 * feed results through a FeedFormatter. A null formatter name selects the matching static default.
 * Every failure is rethrown as an EvaluationException naming the formatter, its parameter values
 * and the trimmed source text; applyFormatter, evaluateValue and the static-call methods follow
 * the same pattern.
 */
package SeldaLor;

import java.util.Vector;

class FormatterEvaluator {
  // Used when no formatter name is given
  private static Function defaultFormatter = new ItemAttributeFunction();
  private static FeedFormatter defaultFeedFormatter = new DefaultFeedFormatter();
  private static ValueProvider defaultStringFormatter = new DefaultValueProvider();
  private Vector params;
  /**
   * Refilled on each resolveParams call; prepareParams only sizes it, leaving its entries null. It
   * stays null when there are no params.
   */
  private String[] evaluatedArgs;
  private String formatterName;
  private String sourceText = "";
  private ParseNode position;

  /**
   * Leaves formatterName and params null, so evaluate uses the default formatters with no
   * arguments.
   */
  public FormatterEvaluator(ParseNode position, String sourceText)
      throws EvaluationException {
    this.position = position;
    this.sourceText = sourceText;
  }

  public FormatterEvaluator(
      String formatterName,
      Vector params,
      String sourceText,
      ParseNode position)
      throws EvaluationException {
    if (formatterName == null || formatterName.length() <= 0) {
      throw new EvaluationException(
          "rsb:format",
          "Malformed formatter, null formatter.",
          position);
    }

    this.position = position;
    this.formatterName = formatterName;
    this.params = params;
    this.sourceText = sourceText;
  }

  private void resolveParams(RequestContext context) throws ConnectorException {
    if (params == null) {
      return;
    }

    // Arguments are evaluated in parameter order, so evaluatedArgs[i] matches params[i].
    evaluatedArgs = new String[params.size()];

    for (int index = 0; index < params.size(); index++) {
      evaluatedArgs[index] =
          ((ParamExpression) params.elementAt(index)).evaluate(context);
    }
  }

  private void prepareParams(RequestContext context) throws ConnectorException {
    if (params == null) {
      return;
    }

    // Expressions are prepared here but not evaluated, so every entry stays null.
    evaluatedArgs = new String[params.size()];

    for (int index = 0; index < params.size(); index++) {
      ((ParamExpression) params.elementAt(index)).prepare(context);
    }
  }

  public String evaluate(
      RequestContext context,
      ParamSet paramSet,
      boolean isConst,
      String attributeName,
      int formatterType)
      throws ConnectorException {
    try {
      String result = "";
      resolveParams(context);

      if (formatterType == 2) {
        AttributeDef attrDef = AttributeParser.parse(attributeName);

        // An unparsable attribute name is reported here and rewrapped by the catch below.
        if (attrDef == null) {
          throw new EvaluationException(
              "rsb:format",
              "Attempt to reference the value of an attribute using an invalid name "
                  + attributeName,
              position);
        }

        if (attrDef.wholeItem) {
          ValueProvider formatter = null;

          if (formatterName == null) {
            formatter = defaultStringFormatter;
          } else {
            formatter = context.getValueProvider(formatterName);
          }

          ParamSet namedParams = null;

          // The whole parameter set is passed only for a constant reference whose name is "*" with
          // no prefix or a "*" prefix; otherwise only the matching attributes are selected.
          if (isConst
              && (attrDef.prefix == null || attrDef.prefix.equals("*"))
              && attrDef.name.equals("*")) {
            namedParams = paramSet;
          } else {
            namedParams = paramSet.select(attributeName, isConst);
          }

          result = formatter.convert(new FeedItem(namedParams), evaluatedArgs);
        } else {
          Function formatter = null;

          if (formatterName == null) {
            formatter = defaultFormatter;
          } else {
            formatter = context.getFunction(formatterName);
          }

          String columnName = null;

          if (attrDef.prefix == null) {
            columnName = attrDef.name;
          } else {
            // Prefix "rss" and name "title" give the column name "rss:title".
            columnName = attrDef.prefix + ":" + attrDef.name;
          }

          Vector values = paramSet.getValues(columnName, isConst);
          String[] valueArray = null;

          // Unindexed: all values are passed; a missing attribute becomes one null value.
          if (!attrDef.indexed) {
            if (values == null) {
              valueArray = new String[1];
              valueArray[0] = null;
            } else {
              valueArray = new String[values.size()];

              for (int index = 0; index < values.size(); index++) {
                valueArray[index] = (String) values.elementAt(index);
              }
            }
          } else {
            // Indices are 1-based: with three values, index 2 reads element 1 and index 4 yields a
            // single null.
            if (values == null
                || values.size() < attrDef.index) {
              valueArray = new String[1];
              valueArray[0] = null;
            } else {
              valueArray = new String[1];

              // Index -1 asks for the value count ("3" for three values) and allows no suffix.
              if (attrDef.index == -1) {
                if (attrDef.suffix != null) {
                  throw new EvaluationException(
                      "rsb:format",
                      "Invalid array suffix " + attrDef.suffix,
                      position);
                }

                valueArray[0] = "" + values.size();
              } else {
                valueArray[0] = (String) values.elementAt(attrDef.index - 1);
              }
            }
          }

          result = formatter.format(valueArray, evaluatedArgs);
        }
      } else if (formatterType == 3) {
        ValueProvider formatter = null;

        if (formatterName == null) {
          formatter = defaultStringFormatter;
        } else {
          formatter = context.getValueProvider(formatterName);
        }

        // Type 3 converts the whole parameter set without selecting by attribute.
        result = formatter.convert(new FeedItem(paramSet), evaluatedArgs);
      } else if (formatterType == 4) {
        FeedFormatter formatter = null;

        if (formatterName == null) {
          formatter = defaultFeedFormatter;
        } else {
          formatter = context.getFeedFormatter(formatterName);
        }

        // Feed results are stored under the key the parameter set derives from the attribute name;
        // at least one row is required.
        Vector resultRows = (Vector) context.feedResults.get(paramSet.getKey(attributeName));

        if (resultRows == null || resultRows.size() == 0) {
          throw new EvaluationException(
              "rsb:format",
              "No feed url found in :" + attributeName,
              position);
        }

        String output =
            formatter.formatFirst(
                new FeedItem(
                    (ParamSet) resultRows.elementAt(0)),
                evaluatedArgs);

        // Only the first row receives the arguments: three rows give formatFirst + formatNext +
        // formatNext + formatEnd. Any other formatterType returns "".
        for (int index = 1; index < resultRows.size(); index++) {
          output = output + formatter.formatNext(
                new FeedItem(
                    (ParamSet) resultRows.elementAt(index)));
        }

        result = output
            + formatter.formatEnd();
      }

      return result;
    } catch (Exception e) {
      boolean hideParams = false;
      String paramList = "";
      // Parameters are evaluated again just for the message; one that fails is shown as " FAILED
      // -> expression <- FAILED ".
      if (params != null) {
        paramList = paramList + "(";
        for (int i = 0; i < params.size(); i++) {
          if (i == 0) {
            paramList = paramList + "\"";
          } else {
            paramList = paramList + ", \"";
          }

          try {
            paramList = paramList + ((ParamExpression) params.elementAt(i)).evaluate(context);
          } catch (Exception parameterFailure) {
            paramList = paramList + " FAILED -> "
                + ((ParamExpression) params.elementAt(i)).toString() + " <- FAILED ";
          }

          paramList = paramList + "\"";
        }
        paramList = paramList + ")";
      }

      String formatterLabel = "[ " + attributeName;

      // With no formatter name the bracket closes before the parameter list; otherwise attribute
      // "rss:title", formatter "implode" and param "," give [ rss:title | implode(",") ].
      if (formatterName == null) {
        hideParams = true;
        formatterLabel = formatterLabel + " ]";
      } else {
        formatterLabel = formatterLabel + " | " + formatterName;
      }

      formatterLabel = formatterLabel + paramList;

      if (!hideParams) {
        formatterLabel = formatterLabel + " ]";
      }

      throw new EvaluationException(
          "rsb:format",
          "Formatter " + formatterLabel
              + " failed in the evaluation of "
              + sourceText.trim()
              + ". The error was:\n"
              + ErrorUtil.describe(e),
          position);
    }
  }

  public void applyFormatter(RequestContext context, String valueText)
      throws ConnectorException {
    // Nothing to check without a formatter name.
    if (formatterName == null || formatterName.length() <= 0) {
      return;
    }

    try {
      prepareParams(context);
      // The looked-up function is discarded; this only checks that the parameters prepare and the
      // name resolves.
      context.getFunction(formatterName);
    } catch (Exception e) {
      throw formatFailure(context, valueText, e);
    }
  }

  public String evaluateValue(RequestContext context, String valueText)
      throws ConnectorException {
    try {
      resolveParams(context);
      Function formatter =
          context.getFunction(formatterName);
      // The single value is formatted as a one-element array with the evaluated arguments.
      String[] values = new String[1];
      values[0] = valueText;
      return formatter.format(values, evaluatedArgs);
    } catch (Exception e) {
      throw formatFailure(context, valueText, e);
    }
  }

  private EvaluationException formatFailure(
      RequestContext context,
      String valueText,
      Exception e) {
    // The placeholder is only for the message; the field stays null so that evaluate keeps using
    // the default formatter.
    String label = formatterName == null ? "[] - ValueOf" : formatterName;

    // Each parameter value appears on its own line after "Parameters:", or as "Unable to
    // evaluate:" with its expression.
    String details = "";
    if (params != null) {
      for (int i = 0; i < params.size(); i++) {
        try {
          details = details + "\n";
          details = details + ((ParamExpression) params.elementAt(i)).evaluate(context);
        } catch (Exception nested) {
          details = details + "Unable to evaluate: "
              + ((ParamExpression) params.elementAt(i)).toString();
        }
      }
    }

    return new EvaluationException(
        "rsb:format",
        "Formatter "
            + label
            + " failed in the evaluation of "
            + sourceText.trim()
            + ". The error was:\n"
            + ErrorUtil.describe(e)
            + "\nValue: "
            + valueText
            + "\nParameters: "
            + details,
        position);
  }

  public void invokeStatic(
      RequestContext context,
      String functionName,
      String defaultClass)
      throws ConnectorException {
    try {
      prepareParams(context);
      // A given name is doubled: "x" becomes "x.x"; without a name a fixed default path is used.
      if (functionName != null) {
        functionName = functionName + "." + functionName;
      } else {
        functionName = "RSSBus.RsbOps".toLowerCase() + ".RSBFunctions";
      }

      // The static call runs with prepared but unevaluated arguments, so its argument entries are
      // null.
      context.callStatic(functionName, defaultClass, evaluatedArgs);
    } catch (Exception e) {
      throw staticFailure(context, functionName, defaultClass, e);
    }
  }

  public String invokeStaticForValue(
      RequestContext context,
      String functionName,
      String defaultClass)
      throws ConnectorException {
    try {
      resolveParams(context);
      if (functionName != null) {
        functionName = functionName + "." + functionName;
      } else {
        functionName = "RSSBus.RsbOps".toLowerCase() + ".RSBFunctions";
      }

      Object result =
          context.evaluateStatic(functionName, defaultClass, evaluatedArgs);
      // A null result is passed through as null rather than "null".
      if (result == null) {
        return null;
      }

      return result.toString();
    } catch (Exception e) {
      throw staticFailure(context, functionName, defaultClass, e);
    }
  }

  private EvaluationException staticFailure(
      RequestContext context,
      String functionName,
      String defaultClass,
      Exception e) {
    String paramList = "";
    if (params != null) {
      paramList = paramList + "(";
      for (int i = 0; i < params.size(); i++) {
        if (i == 0) {
          paramList = paramList + "\"";
        } else {
          paramList = paramList + ", \"";
        }

        try {
          paramList = paramList + ((ParamExpression) params.elementAt(i)).evaluate(context);
        } catch (Exception parameterFailure) {
          paramList = paramList + " FAILED -> "
              + ((ParamExpression) params.elementAt(i)).toString() + " <- FAILED ";
        }

        paramList = paramList + "\"";
      }
      paramList = paramList + ")";
    }

    // functionName is the value it had when the failure occurred, already rewritten unless
    // prepareParams failed first.
    String functionLabel = "[ " + functionName + "." + defaultClass;
    functionLabel = functionLabel + paramList;
    functionLabel = functionLabel + " ]";

    return new EvaluationException(
        "rsb:format",
        "Static function "
            + functionLabel
            + " failed in the evaluation of "
            + sourceText.trim()
            + ". The error was:\n"
            + ErrorUtil.describe(e),
        position);
  }
}

/*
 * Implements TIMEFROMPARTS. It converts five arguments (hour, minute, second, fraction, precision)
 * to ints, range-checks them, and builds an HH:mm:ss string with an optional fractional part sized
 * by precision.
 */
package SeldaLor;

public class TimeFromPartsFunction extends FunctionBase {
  
  public TimeFromPartsFunction() {
    super("TIMEFROMPARTS", 12, 5, 5);
  }

  
  @Override
  public Object evaluate(EvaluationContext std, Object[] e) throws Exception {
    checkArguments(e);
    int hr = 0;
    // Each argument has its own try block, so the error names the part that failed to convert.
    try {
      hr = ValueConverter.toInt(e[0], 0);
    }
    catch (Exception ex) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Hour is not a valid value."));
    }
    int min = 0;
    try {
      min = ValueConverter.toInt(e[1], 0);
    }
    catch (Exception ex) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Minutes is not a valid value."));
    }
    int sec = 0;
    try {
      sec = ValueConverter.toInt(e[2], 0);
    }
    catch (Exception ex) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Seconds is not a valid value."));
    }
    int fraction = 0;
    // The fraction has no range check below; only its digit count compared with precision shapes
    // the output.
    try {
      fraction = ValueConverter.toInt(e[3], 0);
    }
    catch (Exception ex) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Fraction is not valid."));
    }
    int precision = 0;
    try {
      precision = ValueConverter.toInt(e[4], 0);
    }
    catch (Exception ex) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Precision parameter is not valid."));
    }
    
    // check the ranges
    if (hr < 0 || hr > 23) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Value of hour does not fall into the valid range."));
    }
    if (min < 0 || min > 59) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Value of minute does not fall into the valid range."));
    }
    if (sec < 0 || sec > 59) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Value of seconds does not fall into the valid range."));
    }
    // Precision allows 0 to 7 fractional digits.
    if (precision < 0 || precision > 7) {
      throw FunctionErrors.create("Function", FunctionErrors.localize("Value of precision does not fall into the valid range."));
    }
    
    // The fields are zero-padded to two digits. For example, 9, 5, 3 gives "09:05:03".
    String val = String.format("%02d:%02d:%02d", hr, min, sec);
    String frac = "" + fraction;
    // The fraction is left-padded with zeros or cut down to precision digits. For example,
    // fraction 5 with precision 3 gives "005", and 12345 with precision 2 gives "12". A precision
    // of 0 drops the fraction.
    if (precision > frac.length()) {
      // Prepends precision minus length zeros, so fraction 42 with precision 5 gives "00042".
      for (int ix = precision - frac.length(); ix > 0; ix--) {
        frac = "0" + frac;
      }
    } else if (precision > 0) {
      // The leading digits are kept and the trailing ones dropped; for example, 987 with precision
      // 1 gives "9".
      frac = frac.substring(0, precision);
    } else {
      frac = "";
    }
    
    // frac is empty only when precision is 0, so the dot appears exactly when precision is at
    // least 1.
    if (frac.length() > 0) {
      val += "." + frac;
    }
    
    // H:m:s[.fraction] format
    return val;
  }
}

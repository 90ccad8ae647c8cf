package SeldaLor;

/**
 * Callback set for parse events; each method receives the pieces of one parsed element.
 */
public interface ParseEventListener {
  void onValue(int valueType, String value);
  void onMember(String category, int id, String memberName);
  void onLabel(int id, String labelName);
  void onLine(int lineNumber, String lineName);
  void onNumber(String value, int id);
  void onPair(int id, String category, String value);
  void onMethod(String category, int axisKey, String objectName, int dataLength, String methodName, int[] startIndexes);
  void onField(String category, int axisKey, String objectProperty, int dataLength, String fieldName);
  void onRange(String category, int axisKey, String functionName, int rowsBefore, String frameUnits, int rowsAfter, int levelDepth);
  void onData(byte[] data, String userRegion, String inputString, String typeName, boolean[] summaryInfo);
  void onName(String name);
}

/*
 * Reads the listid and itemid parameters, emits one record per value read for the Version field,
 * and fills each record's remaining columns from one read per requested fieldName. The values
 * vector is filled only by onValueEvent on this reader, which the ListConnection gets as its
 * listener. For that reason values is cleared and currentField set before every readField. Each
 * record is an anonymous AuthSettings whose row vector is indexed through a map from field name to
 * column, with Version at column 0.
 */
package SeldaLor;

import java.util.HashMap;
import java.util.Vector;

public class ItemVersionReader implements Cursor, ReaderListener {
  private static final String VERSION_FIELD = "Version";

  private ListConnection listClient;

  private Context context;
  private Vector<String> values = new Vector<String>();

  private String currentField = null;

  public ItemVersionReader() {
  }

  @Override
  public void execute(Context context) throws ConnectorException {
    this.context = context;
    // The reader registers itself as the connection's listener, so its callbacks collect what
    // readField produces.
    listClient = new ListConnection(this);

    SharePointSettings.configureConnection(context, listClient);

    if (PlatformUtils.isPlatformHttp()) {
      PlatformUtils.configureHttpClient(context,  (String[])null);
      listClient.addOption("UsePlatformHTTPClient=true");
    }

    String listId = context.getParam("listid");
    String itemId = context.getParam("itemid");
    int fieldCount = context.getParamCount("fieldName");

    // With no fieldName parameters nothing is read and no records are emitted, not even versions.
    if (fieldCount <= 0)
      return;

    HashMap<String, Integer> indexMap = new HashMap<String, Integer>();

    // first index is always Version
    int index = 0;
    indexMap.put(VERSION_FIELD, index++);

    for(int i = 0; i < fieldCount; i++) {
      // Requested names are lower-cased here and in the lookup below, while Version keeps its
      // case. A duplicate name maps to its last index; example: Title and title give title index 2
      // and leave slot 1 empty.
      indexMap.put(context.getIndexedParam("fieldName", i).toLowerCase(), index++);
    }

    AuthSettings[] schemas = new AuthSettings[0];
    try {
      values.clear();
      currentField = VERSION_FIELD;
      listClient.readField(listId, itemId, VERSION_FIELD);

      if (values.size() == 0) {
        schemas = new AuthSettings[0];

      } else {
        // one record per value read for version; the other fields are filled in below
        schemas = new AuthSettings[values.size()];

        for(int i = 0; i < values.size(); i++) {
          schemas[i] = newRecord();
          AuthSettings schema = schemas[i];
          schema.setIndexMap(indexMap);

          Vector<String> rowValues = new Vector<String>();
          rowValues.setSize(index); // allocate all bins we expect to put data in
          schema.setRowValues(rowValues);

          schema.getRowValues().set(0, values.get(i));
        }

        for(int i = 0; i < fieldCount; i++) {
          String fieldName = context.getIndexedParam("fieldName", i);
          // Example: with fieldName parameters Title and Author, the map holds Version 0, title 1
          // and author 2, and each row vector has 3 slots.
          int rowIndex = indexMap.get(fieldName.toLowerCase()).intValue();

          values.clear();
          currentField = fieldName;
          listClient.readField(listId, itemId, fieldName);

          // iterate over values, set them into each schema at the correct index
          for(int j = 0; j < values.size(); j++) {
            // Value j goes to record j; when a field yields fewer values than Version did, the
            // later records keep null at this index.
            schemas[j].getRowValues().set(rowIndex, values.get(j));
          }
        }
      }

    } catch (WrappedProtocolException ex) {
      SharePointSettings.logConnectionError(context, listClient, ex);
      SharePointSettings.rethrowPlatformError(context, ex);
    }

    // If the read throws but the rethrow returns normally (an ignored error), schemas stays empty.
    for(int i = 0; i < schemas.length; i++) {
      // Streaming is switched on before each add, and every record is flushed on its own.
      context.getCursor().setStreaming(true);
      context.getCursor().addRecord(schemas[i]);
      context.flushCursor();
    }
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void onStart(String fieldName) {
  }

  @Override
  public void onIndex(int index, String nodeTypeName) {
  }

  @Override
  public void onValueEvent(int index, String fieldName, String nodeTypeName, String value) {
    // The stored entry is derived from currentField through toXPathAttribute and formatValue, not
    // from the callback's arguments. A blank currentField stores null, which still counts as a
    // value.
    String name = null;

    // a field name with spaces uses its last part
    if (!PlatformUtils.isBlank(currentField)) {
      if (currentField.contains(" ")) {
        // Example: for "Due Date" only "Date" is used.
        String[] parts = PlatformUtils.split(currentField, " ");
        name = listClient.formatValue(SharePointSettings.toXPathAttribute(parts[parts.length - 1]));
      } else {
        name = listClient.formatValue(SharePointSettings.toXPathAttribute(currentField));
      }
    }

    values.add(name);
  }

  @Override
  public void onBinary(byte[] blobData, String id, String userName, String typeName, boolean[] flags) {
    try {
      // The first flag is both input to and output of ValueReader.readValue, and keeps its earlier
      // value if that call throws.
      flags[0] = ValueReader.readValue(context, blobData, flags[0]);
    } catch (Throwable e) {
    }
  }

  @Override
  public void onEnd(String nodeTypeName) {
  }

  private AuthSettings newRecord() {
    // Each record is a fresh anonymous UserAuth built on its own ParamSet, so records share no
    // settings.
    ParamSet params = new ParamSet("anonymous", false, false);
    UserAuth settings = new UserAuth(params);
    settings.setAnonymous(true);
    return settings;
  }
}

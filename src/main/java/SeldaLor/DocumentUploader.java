/*
 * Uploads a document through a SOAP operation and, when metadata names are given, then updates the
 * new item's fields. execute reads the inputs, builds the request and passes itself to send as the
 * result handler. processResult copies response values to the output row and records the returned
 * ID in the result field. After send returns, execute uses that ID to apply the name/value
 * metadata pairs through SharePointHelper.updateMetadata.
 */
package SeldaLor;

import java.io.InputStream;
import java.util.Hashtable;

public class DocumentUploader implements ResultHandler, Cursor {
  /**
   * Holds the ID from the last response; it starts empty, so execute skips the metadata update
   * when no ID has been recorded.
   */
  private String result = "";
  private Context ctx;
  /**
   * Set from the ReturnID input in execute and read by processResult to decide whether the extra
   * response fields are written out.
   */
  private boolean metadata = false;

  @Override
  public void processResult(RequestParams data) throws InfoException {
    // The handler expects the response wrapper type; the result output is written on every
    // response, the ID-related fields only when ReturnID was true, and pushRow emits one output
    // row per call.
    ParamSet rp = ((ResponseParams)data).getParams();
    ctx.setOutput("result", rp.get("result"));
    result = rp.get("ID");
    if (metadata) {
      ctx.setOutput("ID", result);
      ctx.setOutput("_dlc_DocId", rp.get("_dlc_DocId"));
      ctx.setOutput("_dlc_DocIdUrl", rp.get("_dlc_DocIdUrl"));
      ctx.setOutput("vti_author", rp.get("vti_author"));
      ctx.setOutput("vti_etag", rp.get("vti_etag"));
      ctx.setOutput("FileRef", rp.get("FileRef"));
    }
    ctx.pushRow();
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void execute(Context ctx) throws InfoException {
    this.ctx = ctx;
    String library = ctx.getInput("Library");
    ((ConnectionContext)ctx.getAttribute("connection")).setProperty("_subsite", SharePointHelper.getSubsite(library));
    RequestParams data = RequestParamsFactory.create();
    int metadataSize = ctx.getInputCount("MetadataName");
    int valueSize = ctx.getInputCount("MetadataValue");
    metadata = PlatformUtil.parseBoolean(ctx.getInput("ReturnID"), false);
    if (metadata) {
      data.set("ReturnID", "True");
    }

    // Pass a supplied input stream on to the upload
    String file = ctx.getInput("File");
    String content = ctx.getInput("FileContent");
    Object rawFile = SharePointHelper.getFileInput(ctx, "File");
    if (rawFile instanceof InputStream) {
      ctx.setAttribute("FileUploadStream", rawFile);
    }
    // Either input is enough; only when both are null or empty does execute fail, with code 500,
    // before anything is sent.
    if (PlatformUtil.isNullOrEmpty(content) && PlatformUtil.isNullOrEmpty(file)) {
      throw new InfoException("500", "One of File or FileContent must be specified.");
    }
    data.set("File", file);
    data.set("FileContent", content);
    data.set("Library", library);
    // The library name goes into the request under both the Library and the list keys.
    data.set("list", library);
    data.set("Name", ctx.getInput("Name"));
    data.set("operationname", "spsUploadDocument");
    ((OperationRunner)ctx).send(new SoapCall(), data, this);

    // The metadata step needs an ID to address the uploaded item, so an empty result or zero
    // MetadataName inputs end execute right after the upload.
    if (PlatformUtil.isNullOrEmpty(result) || metadataSize == 0) {
      return;
    }
    // Counts are compared before any splitting, e.g. 3 names with 2 values fails here.
    if (metadataSize != valueSize) {
      throw ErrorBuilder.create("SharePoint Exception", "Each MetadataName must have a corresponding MetadataValue.", new Object[0]);
    }
    // This local table shadows the boolean field of the same name for the rest of the method.
    Hashtable metadata = new Hashtable();
    // A single name input may hold several values in one string; if splitting fails the raw name
    // and value are used as one pair.
    // a count mismatch of the split values is an error; only a failed split falls back to the raw pair
    if (metadataSize == 1) {
      String[] names = null;
      String[] values = null;
      try {
        names = SharePointHelper.splitValues(ctx, ctx.getInput("MetadataName"));
        values = SharePointHelper.splitValues(ctx, ctx.getInput("MetadataValue"));
      } catch (InfoException exc) {
        names = null;
        metadata.put(ctx.getInput("MetadataName"), ctx.getInput("MetadataValue"));
      }
      if (names != null) {
        if (names.length == values.length) {
          for (int i = 0; i < names.length; ++i) {
            metadata.put(names[i], values[i]);
          }
        } else {
          throw ErrorBuilder.create("SharePoint Exception", "Each MetadataName must have a corresponding MetadataValue.", new Object[0]);
        }
      }
    } else {
      // With several inputs, name i pairs with value i; a repeated name keeps the later value
      // because Hashtable.put replaces the earlier entry.
      for (int i = 0; i < metadataSize; ++i) {
        metadata.put(ctx.getInputAt("MetadataName", i), ctx.getInputAt("MetadataValue", i));
      }
    }
    SharePointHelper.updateMetadata(ctx, library, metadata, result);
  }
}

package SeldaLor;

import org.w3c.dom.Element;

/** spsDescribeList: one row per field of a list (Lists.GetList): Name, DisplayName, Type, ReadOnly, Required, ... */
public class DescribeListOperation extends SoapOperation {
    @Override
    protected void run() throws ConnectorException {
        Element result = call("Lists", "GetList", "listName", required("list"));
        // Each Field element of the GetList response becomes one row.
        rows(result, "Field");
    }
}

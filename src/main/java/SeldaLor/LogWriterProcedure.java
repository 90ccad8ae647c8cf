/*
 * Registers one procedure method, writeLog, taking an int level and a string message;
 * writeLogEntry forwards each call to it as method 0.
 */
package SeldaLor;

public class LogWriterProcedure
extends ProcedureBase {
    private static final int WRITE_LOG_INDEX = 0;

    public LogWriterProcedure(Object internalConnection) throws Exception {
        super(internalConnection, 1);
        this.registerMethod(0, "writeLog", new Class[]{intClass, stringClass});
    }

    public void writeLogEntry(int logLevel, String message) throws Exception {
        this.invoke(0, logLevel, message);
    }
}

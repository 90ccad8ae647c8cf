package SeldaLor;

import java.util.Properties;

/** User code that maps the bytes of a record to the internal headers carried with it. */
interface UserExit {
    /**
     * @param input the record's bytes
     * @param settings the mapper's "name=value" settings
     * @param ref the caller's reference object, passed through
     * @return the headers to carry on; null means none
     */
    byte[] map(byte[] input, Properties settings, Object ref) throws Exception;
}

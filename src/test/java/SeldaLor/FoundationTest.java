/*
 * Checks two shared foundations. Every listed connection-property table returned by getNames must
 * be a flat array of 19-string records that repeat the property name. SqlErrors.create and
 * Messages.format must fill numbered placeholders from an argument array. Assertion messages carry
 * the table's class name or record index, so a failure points at the record.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FoundationTest {

    /** Every connection-property table is a run of 19-string records, each naming its property twice. */
    @Test
    void propertyTablesHoldWholeRecords() {
        NamesProvider[] tables = {new SharePointConnectionProperties4(), new ConnectionPropertyList(), new ConnectionPropertyList2(),
            new SharePointConnectionProperties(), new SharePointConnectionProperties2(), new SharePointConnectionProperties3(),
            new SharePointConnectionProperties5(), new SharePointConnectionProperties6(), new SharePointNames(),
            new SharePointProperties(), new SharePointPropertyDefinitions()};
        for (NamesProvider table : tables) {
            String[] names = table.getNames();
            assertEquals(0, names.length % 19, table.getClass().getSimpleName());
            for (int i = 0; i < names.length; i += 19) {
                // Offset 15 within a record holds the name again; record 2, for example, starts at
                // i = 38 and is compared with index 53.
                assertEquals(names[i], names[i + 15], table.getClass().getSimpleName() + " record " + i / 19);
            }
        }
    }

    /** Messages fill {n} places and keep the quotes of texts such as "can't". */
    @Test
    void errorsCarryKeyAndFilledMessage() {
        InfoException e = SqlErrors.create("sql:function", "The value '{0}' can't be cast to {1}.", new Object[]{"x", "LONG"});
        assertEquals("The value 'x' can't be cast to LONG.", e.getMessage());
        // An index beyond the arguments, here {2} with a single argument, is left in the text
        // unchanged.
        assertEquals("{2} stays", Messages.format("{2} stays", new Object[]{"a"}));
    }
}

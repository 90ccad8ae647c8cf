package SeldaLor;

/** The version reader of an on-premises site (Lists.GetVersionCollection), under the name the list reader uses. */
public class OnPremiseListReader extends ItemVersionReader {
}

package SeldaLor;

/**
 * Table under the name the result classes extend.
 */
public class ResultBase extends Table {
}

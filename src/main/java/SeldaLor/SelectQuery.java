package SeldaLor;

/**
 * A SELECT as the filter analysis sees it: its WHERE, the FROM item it reads (the last one, which
 * carries the join when there are several) and the table it is about.
 */
public interface SelectQuery {
	TranslatedExpression getWhere();

	/**
	 * With several FROM items this is the last, the one that holds the join.
	 */
	QualifiedName getSource();

	QualifiedName getTarget();
}

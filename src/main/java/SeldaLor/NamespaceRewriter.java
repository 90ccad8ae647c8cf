/*
 * Rewrites table names inside an element tree according to one of five modes. MODE_ONE and
 * MODE_TWO strip qualifiers from names, while the other modes fill in or replace a missing
 * namespace or schema from the configured values. rewrite walks compound elements, table names,
 * name lists, join chains and nested from items. It passes condition, filter and alignment
 * expressions to the shared RewriteTransform through ExpressionUtils.transformTree. The setters
 * keep this class's fields and that transform in step, so they are meant to be called before
 * rewrite.
 */
package SeldaLor;

final class NamespaceRewriter
	extends Rewriter
{

	private String namespace=null;
	/**
	 * The constructor copies this default into the transform; namespace stays null until
	 * setNamespace is called, so the qualifying modes insert a null namespace before then.
	 */
	private String schema="DefaultSchema";
	/**
	 * Any value other than MODE_ONE or MODE_TWO takes the qualifyName path in every branch below.
	 */
	private int mode;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	public static final int MODE_FIVE = 5;
	/**
	 * One transform is shared by every expression rewrite in this instance, and it holds its own
	 * copies of mode, namespace and schema.
	 */
	private RewriteTransform transform;

	public NamespaceRewriter(Rewriter next,int mode)
	{
		super(next,null);
		this.mode=mode;
		transform=new RewriteTransform(this.mode);
		transform.setSchema(schema);
	}

	/**
	 * Both this field and the transform are updated, because table names in rewrite use the field
	 * while expressions use the transform's copy; setSchema follows the same rule.
	 */
	public NamespaceRewriter setNamespace(String namespace)
	{
		this.namespace=namespace;
		transform.setNamespace(namespace);
		return this;
	}

	public NamespaceRewriter setSchema(String schema)
	{
		this.schema=schema;
		transform.setSchema(schema);
		return this;
	}

	@Override
	public void rewrite(BaseElement el,RuleSet ruleSet) throws Exception
	{
		// A compound element has no table of its own, so its left side and then its right side are
		// rewritten with the same rule set.
		if(el instanceof CompoundElement) {
			rewrite(((CompoundElement)el).getLeft(),ruleSet);
			rewrite(((CompoundElement)el).getRight(),ruleSet);
			return;
		}

		// A non-query element with a table needs only that name and any name list rewritten; its
		// children are not visited.
		if(!(el instanceof QueryElement) && el.getTable()!=null) {
			if(mode==MODE_ONE || mode==MODE_TWO) {
				el.setTable(RewriteTransform.adjustName(mode,el.getTable()));
			}
			else {
				el.setTable(RewriteTransform.qualifyName(mode,el.getTable(),namespace,schema));
			}

			if(el instanceof NameListElement) {
				CacheMap nl=((NameListElement)el).getNameList();
				// A null or empty name list is left as it is; otherwise a new list is built in the
				// same order and swapped in whole.
				if(nl!=null && nl.size()>0) {
					CacheMap<QualifiedName> newNameList=new CacheMap<QualifiedName>();
					for(QualifiedName name : (CacheMap<QualifiedName>)nl) {
						newNameList.add(rewriteNode(name));
					}
					((NameListElement)el).setNameList(newNameList);
				}
			}

			return;
		}

		// Query elements and tableless elements first have their children rewritten through
		// ChildRewriter, which receives this rewriter, the inherited context and the rule set.
		el.visitChildren(new ChildRewriter(this,context,ruleSet));
		if(el.getTable()==null) return;
		// Only a QueryElement with a table gets past the checks above, and it is treated as a
		// BaseReference.
		BaseReference reference=(BaseReference)el;

		CacheMap alignments=reference.getAlignments();
		CacheMap<CacheEntry> newlist=new CacheMap<CacheEntry>();
		// Alignment entries are rewritten only in the stripping modes; in the other modes the list
		// is left as it is.
		if(mode==MODE_ONE || mode==MODE_TWO) {
			for(CacheEntry alignment : (CacheMap<CacheEntry>)alignments) {
				newlist.add((CacheEntry)ExpressionUtils.transformTree(alignment,null,transform));
			}
			reference.setAlignments(newlist);
		}

		// Each name is replaced in place, and the one at index 0 also becomes the from item; for
		// example, names [a, b] give the rewritten a as the from item.
		for(int ii=0;ii<reference.getNames().size();ii++) {
			QualifiedName node=reference.getNames().get(ii);
			reference.getNames().set(ii,(node=rewriteNode(node)));
			if(0==ii) reference.setFrom(node);
		}

		if(reference.getCondition()!=null) {
			TranslatedExpression nq=ExpressionUtils.transformTree(reference.getCondition(),
																		 null,
																		 transform);
			// transformTree returns the same object when nothing changed, so the condition is set
			// only when a new tree comes back; the filter below follows the same rule.
			if(nq!=reference.getCondition()) reference.setCondition((ConditionExpression)nq);
		}

		if(reference.getFilter()!=null) {
			TranslatedExpression nq=ExpressionUtils.transformTree(reference.getFilter(),
																		 null,
																		 transform);
			if(nq!=reference.getFilter()) reference.setFilter((ConditionExpression)nq);
		}

		return;
	}

	private QualifiedName rewriteNode(QualifiedName node) throws Exception
	{
		QualifiedName nn=null;
		if(mode==MODE_ONE || mode==MODE_TWO) {
			nn=RewriteTransform.adjustName(mode,node);
		}
		else {
			nn=RewriteTransform.qualifyName(mode,node,namespace,schema);
		}

		// A nested from item is rewritten by wrapping it in a temporary BaseReference with no name
		// and an empty alignment list, then calling rewrite on that with a null rule set.
		if(nn.getNested()!=null) {
			BaseReference nr=new BaseReference((QualifiedName)null);
			nr.setFrom(nn.getNested());
			nr.setAlignments(new CacheMap<CacheEntry>());
			rewrite(nr,null);
			// When the nested item changed, the name is rebuilt around it, keeping the local name,
			// alias, join and positions, but with namespace and schema set to null.
			if(nn.getNested()!=nr.getFromItem()) nn=new QualifiedName(null,
																							null,
																							nn.getLocalName(),
																							nn.getAlias(),
																							nn.getJoin(),
																							nr.getFromItem(),
																							null,
																							null,
																							nn.getStart(),
																							nn.getEnd());
		}

		// The walk follows each original target's own join rather than a rebuilt one, so
		// replacements made in nn never change the traversal.
		for(NameJoin split=nn.getJoin();split!=null;) {
			QualifiedName nSplit=split.getTarget();

			ConditionExpression rh=split.getJoinCondition();
			ConditionExpression nRh=(ConditionExpression)ExpressionUtils.transformTree(rh,
														 null,
														 transform);

			QualifiedName nm=null;
			if(mode==MODE_ONE || mode==MODE_TWO) {
				nm=RewriteTransform.adjustName(mode,nSplit);
			}
			else {
				nm=RewriteTransform.qualifyName(mode,nSplit,namespace,schema);
			}

			NameJoin current=split;
			// A new NameJoin is made only when the target or the condition changed by identity;
			// otherwise the existing join object stays in nn.
			if(nm!=nSplit || nRh!=rh) {
				current=new NameJoin(split.getType(),
												 nm,
												 nRh,
												 split.getOptions(),
												 split.getFlags());
				nn=ExpressionUtils.replaceJoin(nn,
								 split,
								 current);
			}

			// current is the join now in nn, so the nested rebuild replaces that one and not the
			// original split.
			if(nSplit.getNested()!=null) {
				BaseReference nr=new BaseReference((QualifiedName)null);
				nr.setAlignments(new CacheMap<CacheEntry>());
				nr.setFrom(nSplit.getNested());
				rewrite(nr,null);
				if(nSplit.getNested()!=nr.getFromItem()) {
					nm=new QualifiedName(null,
																										null,
																										nSplit.getLocalName(),
																										nSplit.getAlias(),
																										nSplit.getJoin(),
																										nr.getFromItem(),
																										null,
																										null,
																										nSplit.getStart(),
																										nSplit.getEnd());
					// This rebuild replaces the join now in the chain and keeps its rewritten condition.
					nn=ExpressionUtils.replaceJoin(nn,
									 current,
									 new NameJoin(split.getType(),
													 nm,
													 nRh,
													 split.getOptions(),
													 split.getFlags()));
				}
			}

			split=nSplit.getJoin();
		}

		return nn;
	}
	
	/**
	 * Counterpart of rewrite for expressions: accepts picks table references whose names the mode
	 * may change, and transform builds the replacement.
	 */
	static class RewriteTransform
		implements ExpressionTransform
	{
		private String namespace=null;
		private String schema=null;
		private int mode;

		public RewriteTransform(int mode)
		{
			this.mode=mode;
		}

		public void setNamespace(String namespace)
		{
			this.namespace=namespace;
		}

		public void setSchema(String schema)
		{
			this.schema=schema;
		}

		@Override
		public boolean accepts(TranslatedExpression previous,TranslatedExpression parent)
		{
			// Anything that is not a named table reference is rejected, and so is every reference
			// in MODE_FIVE; MODE_FOUR accepts when either qualifier is missing, MODE_THREE only
			// when both are.
			if(!(previous instanceof TableReference)) return false;
			QualifiedName name=((TableReference)previous).getTableName();
			if(name!=null && (name.getNamespace()==null || name.getSchema()==null)
				&& mode==MODE_FOUR) {
				return true;
			}
			
			if(name!=null && name.getNamespace()==null && name.getSchema()==null
				&& mode==MODE_THREE) {
				return true;
			}
			
			if(name!=null && (mode==MODE_ONE||mode==MODE_TWO)) return true;

			return false;
		}

		@Override
		public TranslatedExpression transform(TranslatedExpression previous,TranslatedExpression parent)
		{
			TableReference query=(TableReference)previous;
			QualifiedName nn=null;
			if(mode==MODE_ONE || mode==MODE_TWO) {
				nn=adjustName(mode,query.getTableName());
			}
			else {
				nn=qualifyName(mode,query.getTableName(),namespace,schema);
			}

			// adjustName and qualifyName return the same object when no rule applies, so an
			// unchanged name keeps the original reference and the caller can detect change by
			// identity.
			return nn!=query.getTableName()
				? new TableReference(nn,query.getTableAlias(),query.getColumns(),query.getHints(),query.getSource())
				: query;
		}

		public static QualifiedName adjustName(int mode,QualifiedName name)
		{
			// MODE_ONE drops both qualifiers. MODE_TWO keeps a set namespace and drops the schema.
			// A schema-only name s.t stays s.t in MODE_TWO and becomes t in MODE_ONE. Rebuilt
			// names pass null for the nested item and the two arguments after it.
			if(name.getNamespace()==null && name.getSchema()==null) return name;
			
			if(name.getNamespace()!=null) {
				if(mode==MODE_ONE) {
					return new QualifiedName(null,null,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
				
				if(mode==MODE_TWO) {
					return new QualifiedName(name.getNamespace(),null,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
			}
			else if(name.getSchema()!=null && mode==MODE_ONE) {
				return new QualifiedName(null,null,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
			}
			
			return name;
		}
		
		public static QualifiedName qualifyName(int mode,QualifiedName name,String namespace,String schema)
		{
			// For a schema without a namespace, MODE_FOUR sets the configured namespace and
			// overwrites the schema, while MODE_FIVE adds the namespace and keeps the name's
			// schema.
			if(name.getNamespace()==null && name.getSchema()!=null) {
				if(mode==MODE_FOUR) {
					return new QualifiedName(namespace,schema,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
				else if(mode==MODE_FIVE) {
					return new QualifiedName(namespace,name.getSchema(),name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
			}
			
			// A fully unqualified name changes only if isQualifiable: MODE_FOUR adds both
			// configured parts, MODE_THREE only the schema, so t with schema S becomes S.t. Names
			// that already have a namespace come back unchanged.
			if(name.getNamespace()==null && name.getSchema()==null && name.isQualifiable()) {
				if(mode==MODE_FOUR) {
					return new QualifiedName(namespace,schema,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
				else if(mode==MODE_THREE) {
					return new QualifiedName(null,schema,name.getLocalName(),name.getAlias(),name.getJoin(),null,null,null,name.getStart(),name.getEnd());
				}
			}
			
			return name;
		}
	}

}

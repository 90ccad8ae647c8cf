/*
 * Represents a boolean expression as a list of alternative ExpressionTerm values and builds new
 * groups from them. intersect pairs every term of one group with every term of the other, union
 * combines pairs and keeps both sides when they cannot combine, and collapse folds all
 * alternatives into one term. merge folds the alternatives with combine into the merged field,
 * which isTrue, isFalse and isNullable read, so merge must run before any of those three.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ExpressionGroup
{
  private List<ExpressionTerm> alternatives;
  private ExpressionTerm merged;

  public ExpressionGroup(List<ExpressionTerm> alternatives)
  {
    this.alternatives = alternatives;
  }

  public ExpressionGroup(boolean flag, String expression, Boolean value, TermSource source)
  {
    this(new ExpressionTerm(flag, expression, value, false, source));
  }

  private ExpressionGroup(ExpressionTerm term)
  {
    this.alternatives = new ArrayList();
    this.alternatives.add(term);
  }

  /**
   * Forms the cross product, so a group of 2 terms intersected with a group of 3 yields 6 terms,
   * and an empty group on either side yields an empty group.
   */
  public ExpressionGroup intersect(ExpressionGroup other, ResolveContext resolveContext)
    throws Exception
  {
    List list = new ArrayList();
    Iterator outerIterator = this.alternatives.iterator();
    while (outerIterator.hasNext())
    {
      ExpressionTerm left = (ExpressionTerm)outerIterator.next();
      Iterator innerIterator = other.alternatives.iterator();
      while (innerIterator.hasNext())
      {
        ExpressionTerm right = (ExpressionTerm)innerIterator.next();
        list.add(left.intersect(right, resolveContext));
      }
    }
    return new ExpressionGroup(list);
  }

  public ExpressionGroup union(ExpressionGroup other)
  {
    // The set drops terms that are equal under ExpressionTerm's equals, and the result follows the
    // set's iteration order rather than the input order.
    HashSet set = new HashSet();
    Iterator outerIterator = this.alternatives.iterator();
    while (outerIterator.hasNext()) {
      ExpressionTerm left = (ExpressionTerm)outerIterator.next();
      Iterator innerIterator = other.alternatives.iterator();
      while (innerIterator.hasNext()) {
        ExpressionTerm right = (ExpressionTerm)innerIterator.next();
        ExpressionTerm combined = left.combine(right, false);
        // terms that cannot be combined are kept separately
        if (combined == null) {
          set.add(left);
          set.add(right);
        } else {
          set.add(combined);
        }
      }
    }
    List list = new ArrayList();
    for (outerIterator = set.iterator(); outerIterator.hasNext(); ) { ExpressionTerm term = (ExpressionTerm)outerIterator.next();
      list.add(term);
    }
    return new ExpressionGroup(list);
  }

  public ExpressionGroup collapse(ResolveContext resolveContext) throws Exception
  {
    // Intersects copy() results rather than the stored terms; an empty alternatives list throws
    // IndexOutOfBoundsException from get(0).
    ExpressionTerm term = this.alternatives.get(0).copy();
    for (int i = 1; i < this.alternatives.size(); i++) {
      term = term.intersect(this.alternatives.get(i).copy(), resolveContext);
    }
    return new ExpressionGroup(term);
  }

  public void merge()
  {
    ExpressionTerm term = this.alternatives.get(0);
    for (int i = 1; i < this.alternatives.size(); i++) {
      // Passes true to combine, where union passes false.
      term = term.combine(this.alternatives.get(i), true);
    }
    this.merged = term;
  }

  public boolean isTrue()
  {
    return this.merged.isTrue();
  }

  public boolean isFalse() {
    return this.merged.isFalse();
  }

  public boolean isNullable() {
    return this.merged.isNullable();
  }

  public boolean hasMultiple() {
    return this.alternatives.size() > 1;
  }

  public List<ExpressionTerm> getAlternatives() {
    return this.alternatives;
  }
}

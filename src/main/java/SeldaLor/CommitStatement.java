/*
 * Parses and represents a COMMIT statement. The parsing constructor requires the keyword COMMIT
 * followed directly by end of input, and any other token raises a QueryException that names it.
 * Visiting does nothing, and clone builds a copy through copyFrom.
 */
package SeldaLor;

public class CommitStatement extends BaseElement {

   public CommitStatement(Options options) {
      super(options);
   }

   @Override
   public void accept(Visitor visitor) throws Exception {
   }

   public CommitStatement(TokenReader reader, Options options) throws Exception {
      super(options);
      reader.expect("COMMIT");
      Token token = reader.next();
      if(!token.isEnd()) {
         throw MessageFormatter.createException("QueryException", "Unexpected token encountered: [{0}].", new Object[]{token.text});
      }
   }

   @Override
   public Object clone() {
      CommitStatement copy = new CommitStatement((Options)null);
      copy.copyFrom((BaseElement)this);
      return copy;
   }

   @Override
   protected void copyFrom(BaseElement source) {
      super.copyFrom(source);
   }
}

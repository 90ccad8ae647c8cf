/*
 * Walks projection elements and gives the placeholder name #DUMMY to any field left without a
 * name, after binding that field to the scope. Pairs are split and both sides are visited
 * recursively, while elements that are not projections are skipped.
 */
package SeldaLor;

import java.util.List;

final class DummyFieldVisitor extends ValidationVisitor {

   private static final String DUMMY_NAME = "#DUMMY";


   public DummyFieldVisitor(ValidationVisitor parent, List<Exception> errors) {
      super(parent, errors);
   }

   @Override
   public void visit(BaseElement element, Scope scope) throws Exception {
      if(element instanceof ProjectionElement) {
         if(element instanceof ProjectionPair) {
            this.visit(((ProjectionPair)element).getLeft(), scope);
            this.visit(((ProjectionPair)element).getRight(), scope);
         } else {
            element.accept(new ScopeBinder(this, this.errors, scope));
            // The cast assumes that every projection element that is not a pair is a NamedField.
            NamedField field = (NamedField)element;
            if(field.getFieldName() != null) {
               return;
            }

            field.setFieldName(new QualifiedName("#DUMMY"));
         }
      }

   }
}

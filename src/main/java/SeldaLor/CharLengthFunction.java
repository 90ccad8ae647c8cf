/*
 * Rewrites a one-argument CHARACTER_LENGTH call as CHAR_LENGTH through buildFunction, keeping its
 * arguments; any other argument count returns the expression unchanged. isSupported matches the
 * CHARACTER_LENGTH name through supports.
 */
package SeldaLor;

class CharLengthFunction extends FunctionTranslator implements FunctionSupport
{
    private static final String characterLengthName = "CHARACTER_LENGTH";
    @Override
    public TranslatedExpression translate(Expression expression) throws Exception 
    {
        FunctionExpression functionExpression = (FunctionExpression)expression;

        CacheMap functionArguments = functionExpression.getArguments();
        if(functionArguments.size() == 1){
            return buildFunction("CHAR_LENGTH", functionArguments,functionExpression);
        }
        return expression;
        
    }

    @Override
    public boolean isSupported(Expression expression) 
    {
        return supports(characterLengthName,expression);
    }
    
}

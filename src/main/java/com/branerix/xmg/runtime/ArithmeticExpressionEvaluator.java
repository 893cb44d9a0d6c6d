/*
 * Evaluates a parenthesised arithmetic expression held on the inherited expressionStack and
 * resolves each variable through getValueFromBpcsDocMsg. calculateArthitmeticExpression reduces
 * each group to one value and collects the group results along with the operators between groups.
 * calculateResult then folds that list strictly left to right, with no precedence.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Nug;

import java.util.Vector;

public class ArithmeticExpressionEvaluator extends ExpressionEvaluator {
	
	public ArithmeticExpressionEvaluator(Nug bpcsdoc){
		super(bpcsdoc);
	}
	
	public String calculateArthitmeticExpression(Nug result,Nug inbound){
		String operator = null;
		String op1 = null;
		String op2 = null;
		String token = null;
		Vector expResult = new Vector();		
		
		while(!(expressionStack.isEmpty())){
			Object item = expressionStack.pop();
			
			if(item instanceof Character){
				token = String.valueOf((Character)item);				
			}else if(item instanceof String){
				token = (String) item;
			}
			
			//Evaluation of left or right parenthesis
			if(token.charAt(0)==OPEN_PAREN){
				// An operator seen since the last group closed joins two groups. For example,
				// popping ( a + b ) * ( c ) gives the list [a+b, *, c].
				if(op1 == null && op2 == null && operator != null){
					expResult.add(operator);
					operator = null;
				}
				
			}else if(token.charAt(0)==CLOSE_PAREN){
				// Only a closing parenthesis stores a value, so an expression with no closing
				// parenthesis returns null.
				expResult.add(op1);
				op2=null;
				op1 = null;
				operator = null;
			}
			
			//Check for an arithmetic operator
			else if(isOperation(token)){
				operator = token;
			}
			
			//Check for a variable
			else if(isVariable(token)){
				
				if(op1 == null){
					op1 = getValueFromBpcsDocMsg(token,result,inbound);					
				}else{
					op2 = getValueFromBpcsDocMsg(token,result,inbound);
				}
			}
			
			if(op1 != null && op2 != null && operator != null){
				op1 = calculateValue(op1,op2,operator);
				op2 = null;
			}
			
		}
		
		return calculateResult(expResult);
	}
	
	public String calculateResult(Vector resV){
		
		String op = null;
		String operator = null;
		String op1 = null;
		String op2 = null;
		for(int i = 0; i < resV.size();i++){
			op = (String) resV.get(i);	
			
			if(isOperator(op)){
				operator = op;
			}else if(op1 == null){
				op1 = op;
			}else{
				op2 = op;
			}
			if(op1 != null && op2 != null && operator != null){
				op1 = calculateValue(op1,op2,operator);
				op2 = null;
			}
		}
		return op1;
	}
}

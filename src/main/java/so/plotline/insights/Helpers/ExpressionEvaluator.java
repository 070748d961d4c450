/*
 * Evaluates a list of filters as a postfix boolean expression. Non-operator entries are pushed as
 * operands, and each OPERATOR entry pops two, combines their values with AND or OR, and pushes the
 * result back. Too few operands, an unknown operator or leftover operands all give false.
 */
package so.plotline.insights.Helpers;

import java.util.List;
import java.util.Stack;

import so.plotline.insights.Models.PropertyFilter;

public class ExpressionEvaluator {

    public static boolean isOperator(PropertyFilter qe) {
        if (qe.type.equals("OPERATOR"))
            return true;
        return false;
    }

    public static boolean evaluate(List<PropertyFilter> expressionList) {
        Stack<PropertyFilter> stack = new Stack<>();
        boolean evaluationResult;

        if (expressionList.size() == 0) return false;
        for (PropertyFilter qe : expressionList) {
            if (isOperator(qe)) {
                if (stack.size() < 2) {
                    return false;
                }
                // The right operand is popped first. Example: [true, false, OR] pushes two
                // operands, and OR combines them to true and pushes that, which leaves one entry,
                // so the call returns true.
                PropertyFilter rightOperand = stack.pop();
                PropertyFilter leftOperand = stack.pop();

                switch (qe.operator) {
                    case "AND":
                        evaluationResult = Boolean.parseBoolean(rightOperand.value) && Boolean.parseBoolean(leftOperand.value);
                        break;
                    case "OR":
                        evaluationResult = Boolean.parseBoolean(rightOperand.value) || Boolean.parseBoolean(leftOperand.value);
                        break;
                    default:
                        return false; // Invalid operator
                }

                // Replace operands and operator with the evaluation result
                stack.push(new PropertyFilter("Evaluated", null, null, null, String.valueOf(evaluationResult), null));
            } else {
                stack.push(qe);
            }
        }

        if (stack.size() == 1) {
            PropertyFilter finalResult = stack.pop();
            // The match here is exact and case-sensitive, so a lone operand valued "TRUE" returns
            // false, though parseBoolean above would read it as true.
            if (finalResult.value != null && (finalResult.value.equals("true") || finalResult.value.equals("false"))) {
                return Boolean.parseBoolean(finalResult.value);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}

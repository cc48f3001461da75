/*
 * Evaluates an infix arithmetic string to a double in one left-to-right pass over its characters.
 * Each character either extends a pending number, function name or query name, or acts on operator
 * and value stacks held in static fields, so every call shares them. popBuilder and popSign move
 * pending text onto the value stack, evalOperator applies one binary operator, and evalBrackets
 * closes a plain bracket or a call to a function registered through addFunction. The query
 * overload differs only in resolving "[name]" through Query.request. Any exception is printed, all
 * three stacks are cleared and 0 is returned.
 */
package com.peldalio.modelengine.api.util.math;

import com.peldalio.modelengine.api.animation.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates arithmetic expressions to a double.
 * <p>
 * Supports registered custom functions, bracketed queries resolved through a
 * {@link Query}, and an overload that evaluates expressions without queries.
 */
public class Parser {

    /**
     * Looked up by the text written before '(' with the '(' removed, so "max(" finds the entry
     * "max". addFunction replaces any earlier entry with the same id.
     */
    private static final Map<String, Function> functions = new ConcurrentHashMap<>();

    /**
     * Operands and intermediate results; the top is always the right-hand operand that
     * evalOperator pops first.
     */
    private static final Stack<Double> values = new Stack<>();
    /**
     * Pending entries: single-character operators, ',' separators, a plain "(" or a function name
     * with "(" appended.
     */
    private static final Stack<String> operators = new Stack<>();
    /**
     * Arguments of the call being closed, in written order; evalBrackets fills it from the front
     * and clears it once copied.
     */
    private static final List<Double> variables = new ArrayList<>();

    public static void addFunction(String id, Function function) {
        functions.put(id, function);
    }

    public static double eval(Query queries, String expression) {
        if (queries == null)
            return eval(expression);

        try {
            // Digits, '.' and a leading sign of the literal being read; replaced by a fresh
            // builder whenever it is pushed.
            StringBuilder number = new StringBuilder();

            // Name characters read since the last '('; turned into a "name(" entry when the '('
            // arrives.
            StringBuilder function = new StringBuilder();

            // Text between '[' and ']'; while isQuery is set, digits and characters with no case
            // of their own go here instead of to number or function.
            StringBuilder query = new StringBuilder();
            boolean isQuery = false;

            char[] charArray = expression.toCharArray();
            // Whether a ')' or ']' closed a value just before (spaces aside).
            boolean closed = false;

            for (char c : charArray) {
                boolean afterValue = closed;
                closed = c == ')' || c == ']' || (c == ' ' && afterValue);
                switch (c) {
                    case ' ':
                        break;
                    case '%':
                    case '*':
                    case '/':
                        number = popBuilder(number);

                        // Pending '^', '*', '/' and '%' are resolved first, so power binds tighter
                        // and equal operators go left to right: "2^3*4" gives 8*4 = 32, "8/2*2"
                        // gives 8.
                        while (!operators.isEmpty() && operators.peek().matches("[*/%^]"))
                            evalOperator();

                        if (c == '*')
                            operators.push("*");
                        else if (c == '/')
                            operators.push("/");
                        else
                            operators.push("%");
                        break;
                    case '(':
                        number = popSign(number);
                        // A name read just before '(' turns this bracket into a call: "max(" is
                        // pushed and the name builder is reset for a later call.
                        if (function.length() == 0)
                            operators.push("(");
                        else {
                            operators.push(function + "(");
                            function = new StringBuilder();
                        }
                        break;
                    case ')':
                        // The last argument or bracket content must be on the value stack before
                        // evalBrackets resolves back to the matching entry.
                        number = popBuilder(number);

                        evalBrackets();
                        break;
                    case '+':
                    case '-':
                        // With no digits pending and no ')' or ']' just before, the sign starts the
                        // next number, so "-3" and "2*-3" read it as part of the literal, while
                        // "(2)-1" subtracts. Before '(' or '[' popSign turns it into a factor.
                        if (number.length() == 0 && !afterValue) {
                            number.append(c);
                            break;
                        }

                        number = popBuilder(number);

                        // Every pending operator up to a bracket is resolved before a '+' or '-'
                        // is pushed, so the others bind tighter and "2-3+4" goes left to right.
                        while (!operators.isEmpty() && operators.peek().matches("[-+*/%^]"))
                            evalOperator();

                        if (c == '+')
                            operators.push("+");
                        else
                            operators.push("-");
                        break;
                    case ',':
                        // Pending operators stay under the ','; evalBrackets takes the value above
                        // each ',' as an argument and resolves them afterwards, so "max(1+2,3)"
                        // still passes {3, 3}.
                        number = popBuilder(number);

                        operators.push(",");
                        break;
                    case '[':
                        // A sign before '[' becomes a ±1 factor as it does before '('. Operators
                        // and spaces keep their own cases inside brackets, so only '.', digits and
                        // unlisted characters reach the query text.
                        number = popSign(number);
                        isQuery = true;
                        break;
                    case ']':
                        isQuery = false;
                        // The value the Query returns for the collected text is pushed like a
                        // literal, then the text is reset for the next query.
                        values.push(queries.request(query.toString()));
                        query = new StringBuilder();
                        break;
                    case '.':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        if (isQuery) {
                            query.append(c);
                            break;
                        } else {
                            number.append(c);
                            break;
                        }
                    case '^':
                        // Nothing is resolved before '^' is pushed, so it groups from the right:
                        // "2^3^2" evaluates 3^2 first and gives 2^9 = 512.
                        number = popBuilder(number);

                        operators.push("^");
                        break;
                    default:
                        if (isQuery)
                            query.append(c);
                        else
                            function.append(c);
                        break;
                }
            }

            // A trailing literal is still pending after the loop; the returned builder is not
            // needed since number is not read again.
            popBuilder(number);

            // Leftover operators are applied top first: for "2*3^2" the stacks hold [2,3,2] and
            // [*,^], so 3^2 = 9 is taken before 2*9 = 18.
            while (!operators.isEmpty())
                evalOperator();

            return values.pop();
        } catch (Exception e) {
            // Failures such as a literal Double.parseDouble rejects, like "1.2.3", or a pop from
            // an empty stack land here, and the shared state is reset so the next call starts
            // empty.
            e.printStackTrace();
            operators.clear();
            values.clear();
            variables.clear();
        }

        return 0;
    }

    /**
     * Without a Query, '[' and ']' fall to the default branch and become part of a function name.
     */
    public static double eval(String expression) {

        // Same pass as the query overload without the '[' and ']' cases, so closed is set only by
        // ')'.
        try {
            StringBuilder number = new StringBuilder();

            StringBuilder function = new StringBuilder();

            char[] charArray = expression.toCharArray();
            // Whether a ')' closed a value just before (spaces aside).
            boolean closed = false;

            for (char c : charArray) {
                boolean afterValue = closed;
                closed = c == ')' || (c == ' ' && afterValue);
                switch (c) {
                    case ' ':
                        break;
                    case '%':
                    case '*':
                    case '/':
                        number = popBuilder(number);

                        // Pending '^', '*', '/' and '%' are applied first, as in the query
                        // overload.
                        while (!operators.isEmpty() && operators.peek().matches("[*/%^]"))
                            evalOperator();

                        if (c == '*')
                            operators.push("*");
                        else if (c == '/')
                            operators.push("/");
                        else
                            operators.push("%");
                        break;
                    case '(':
                        number = popSign(number);
                        if (function.length() == 0)
                            operators.push("(");
                        else {
                            operators.push(function + "(");
                            function = new StringBuilder();
                        }
                        break;
                    case ')':
                        number = popBuilder(number);

                        evalBrackets();
                        break;
                    case '+':
                    case '-':
                        // A sign with no digits pending and no ')' just before starts a literal,
                        // so "2*-3" multiplies by -3.
                        if (number.length() == 0 && !afterValue) {
                            number.append(c);
                            break;
                        }

                        number = popBuilder(number);

                        while (!operators.isEmpty() && operators.peek().matches("[-+*/%^]"))
                            evalOperator();

                        if (c == '+')
                            operators.push("+");
                        else
                            operators.push("-");
                        break;
                    case ',':
                        number = popBuilder(number);

                        operators.push(",");
                        break;
                    case '.':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        number.append(c);
                        break;
                    case '^':
                        number = popBuilder(number);

                        operators.push("^");
                        break;
                    default:
                        function.append(c);
                        break;
                }
            }

            popBuilder(number);

            while (!operators.isEmpty())
                evalOperator();

            return values.pop();
        } catch (Exception e) {
            e.printStackTrace();
            operators.clear();
            values.clear();
            variables.clear();
        }

        return 0;
    }

    /**
     * Applies pending operators down to the nearest entry containing '(', moving the value above
     * each ',' to the front of variables. A plain "(" is simply dropped, leaving the bracket's
     * value on the stack for the enclosing expression.
     */
    private static void evalBrackets() {
        while (!operators.isEmpty() && !operators.peek().contains("("))
            if (operators.peek().equals(",")) {
                operators.pop();

                variables.add(0, values.pop());
            } else
                evalOperator();

        String operator = operators.pop();
        if (!operator.equals("(")) {
            // Strips the trailing '(' so "max(" becomes the lookup key "max".
            operator = operator.substring(0, operator.length() - 1);

            // The value left on top is the first argument; inserting it at index 0 puts variables
            // in written order, e.g. [1, 2] for "f(1,2)".
            variables.add(0, values.pop());
            double[] v = new double[variables.size()];
            for (int i = 0; i < variables.size(); i++)
                v[i] = variables.get(i);

            variables.clear();

            // Only a registered name pushes a result; for any other name nothing is pushed for the
            // call.
            if (functions.containsKey(operator))
                values.push(functions.get(operator).calculate(v));
        }
    }

    /**
     * Pops the right operand a before the left operand b, so "8-3" computes 8 - 3. With a single
     * value left, b is 0, so '-' yields 0 - a.
     */
    private static void evalOperator() {
        double a = values.pop();

        double b = values.isEmpty() ? 0.0D : values.pop();

        String o = operators.pop();
        switch (o) {
            case "+":
                b += a;
                break;
            case "-":
                b -= a;
                break;
            case "*":
                b *= a;
                break;
            case "/":
                b /= a;
                break;
            case "%":
                // Java's floating remainder keeps the sign of b: "-7%3" reads -7 as one literal
                // and gives -1.
                b %= a;
                break;
            case "^":
                b = Math.pow(b, a);
                break;
        }
        values.push(b);
    }

    /**
     * A lone sign before a bracket, a function call or a query negates that whole value, so it is
     * pushed as a factor of 1 or -1: "-(2+3)" gives -5 and "-cos(0)" gives -1.
     */
    private static StringBuilder popSign(StringBuilder builder) {
        // Only a builder holding exactly one '+' or '-' is turned into a factor; digits already
        // read are left for popBuilder.
        if (!builder.toString().matches("[-+]"))
            return builder;
        values.push(Double.parseDouble(builder + "1"));
        operators.push("*");
        return new StringBuilder();
    }

    private static StringBuilder popBuilder(StringBuilder builder) {
        // An empty builder is returned unchanged, so this can be called whenever an operator
        // arrives. A sign-only literal such as the "-" left by "2*-" makes Double.parseDouble
        // throw and ends in the catch of eval.
        if (builder.length() > 0) {
            values.push(Double.parseDouble(builder.toString()));
            return new StringBuilder();
        }
        return builder;
    }
}

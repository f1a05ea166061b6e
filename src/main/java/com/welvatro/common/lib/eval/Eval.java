package com.welvatro.common.lib.eval;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Evaluates the expressions of content: a literal is its own value; an array [op, args...] with
 * a comparison (== != &lt; &lt;= &gt; &gt;=), logic (&amp;&amp; || !) or arithmetic (+ - * / %)
 * op applies it to its evaluated args; an array of arrays evaluates each in turn and gives the
 * last value; any other op is handed to the scope.
 */
public class Eval {
    public interface EvalScope {
        Object eval(JSONArray expr);
    }

    private final EvalScope mScope;

    public Eval(EvalScope scope) {
        mScope = scope;
    }

    public Eval(EvalScope scope, Context context) {
        this(scope);
    }

    public Object eval(Object expr) {
        if (!(expr instanceof JSONArray))
            return expr == JSONObject.NULL ? null : expr;
        JSONArray arr = (JSONArray) expr;
        if (arr.length() == 0)
            return null;
        Object head = arr.opt(0);
        if (head instanceof JSONArray) {
            Object last = null;
            for (int i = 0; i < arr.length(); i++)
                last = eval(arr.opt(i));
            return last;
        }
        String op = String.valueOf(head);
        switch (op) {
            case "&&":
                for (int i = 1; i < arr.length(); i++)
                    if (!boolValue(eval(arr.opt(i))))
                        return Boolean.FALSE;
                return Boolean.TRUE;
            case "||":
                for (int i = 1; i < arr.length(); i++)
                    if (boolValue(eval(arr.opt(i))))
                        return Boolean.TRUE;
                return Boolean.FALSE;
            case "!":
                return !boolValue(eval(arr.opt(1)));
            case "==":
                return same(eval(arr.opt(1)), eval(arr.opt(2)));
            case "!=":
                return !same(eval(arr.opt(1)), eval(arr.opt(2)));
            case "<":
                return compare(eval(arr.opt(1)), eval(arr.opt(2))) < 0;
            case "<=":
                return compare(eval(arr.opt(1)), eval(arr.opt(2))) <= 0;
            case ">":
                return compare(eval(arr.opt(1)), eval(arr.opt(2))) > 0;
            case ">=":
                return compare(eval(arr.opt(1)), eval(arr.opt(2))) >= 0;
            case "+":
            case "-":
            case "*":
            case "/":
            case "%":
                Object acc = eval(arr.opt(1));
                for (int i = 2; i < arr.length(); i++)
                    acc = arithmetic(op.charAt(0), acc, eval(arr.opt(i)));
                return acc;
            default:
                return mScope.eval(arr);
        }
    }

    /** Boolean as it is; a number when not 0; a string when not empty; null is false. */
    public boolean boolValue(Object value) {
        if (value == null || value == JSONObject.NULL)
            return false;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String)
            return !((String) value).isEmpty();
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && !(a instanceof Number && b instanceof Number))
            return String.valueOf(a) + b;
        Number x = (Number) a, y = (Number) b;
        if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
            double p = x.doubleValue(), q = y.doubleValue();
            switch (op) {
                case '+': return p + q;
                case '-': return p - q;
                case '*': return p * q;
                case '/': return p / q;
                default: return p % q;
            }
        }
        long p = x.longValue(), q = y.longValue(), r;
        switch (op) {
            case '+': r = p + q; break;
            case '-': r = p - q; break;
            case '*': r = p * q; break;
            case '/': r = p / q; break;
            default: r = p % q;
        }
        if (x instanceof Integer && y instanceof Integer)
            return (int) r;
        return r;
    }
}

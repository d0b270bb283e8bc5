/*
 * Compiles an expression string once into a tree of Atom nodes and evaluates that tree on demand,
 * carrying every value as text plus a type code. The constructor runs Parser, which tokenizes the
 * text with the Find helpers, splits at the lowest-priority operator and recurses on each side.
 * Evaluate then walks the tree depth-first, passing names to the VarSolver's getValue and handing
 * built-in calls to Function. Each node stores its own result in type and evalue, so LastEvalType
 * and LastEvalValue can read a result until the next evaluation overwrites it. JollyMatch is a
 * standalone wildcard matcher, independent of the parser and evaluator.
 */
package cost.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses a text expression into a tree of Atoms that can be evaluated.
 * Operands are numbers, strings in double quotes, TRUE/FALSE or names
 * (optionally enclosed in single quotes) whose values are obtained from the
 * VarSolver passed to Evaluate(...); without a solver, or when a name cannot
 * be solved, a FormulaException is raised. Parentheses enforce a particular
 * evaluation order.
 * <ul>
 * <li>Arithmetic operators -> + - * / % and unary -
 * <li>String concatenation -> +
 * <li>Bit operators (for INT) -> & | ^ ~ << >>
 * <li>Logical operators (for BOOLEAN) -> && || !
 * <li>Comparisons -> == != > >= < <=
 * <li>TypeCast -> (STRING) (BOOL) (INT) (REAL)
 * <li>Functions -> Name(Arg1,Arg2,...)
 * </ul>
 * The built-in functions:
 * <ul>
 * <li>Neuter(Value); <- the value unchanged
 * <li>Format(Mask,Value); <- 'R:' prefix for a decimal pattern, 'D:' for a date pattern
 * <li>Trim(Value,Characters); <- removes the characters from the start/end
 * <li>Now(Format_Mask); <- current date and time
 * <li>Substring(String,Begin,End); <- Copy from Begin(inc) to End(exc)
 * <li>Sign(Signed_Number); <- -1 , 0 , +1
 * <li>Days(Mask,String); <- days since 1970/01/01
 * <li>StrFind(String,Sub-String); <- Returns 0-based position or -1
 * <li>StartsWith(String,Sub-String); <- TRUE/FALSE
 * <li>EndsWith(String,Sub-String); <- TRUE/FALSE
 * <li>Replace(String,From,To,...); <- the To of the first matching From
 * </ul>
 */
public class Formula
{
    public static final long MILLISINADAY = 86400000L; // 24*60*60*1000
    /**
     * Type codes kept in Atom.type and returned by LastEvalType. TYPE_UNKNOW marks solver text
     * that matched no literal form; arithmetic still accepts such text when it sits next to a
     * typed operand.
     */
    public static final int TYPE_UNKNOW = 0, TYPE_STRING = 1;
    public static final int TYPE_BOOLEAN = 2, TYPE_INT = 3;
    public static final int TYPE_REAL = 4;
    /**
     * OPER_NULL marks a leaf, which is a literal or a name to solve; inside Parser it also marks a
     * parenthesized group.
     */
    public static final int OPER_NULL = 0;
    
    /**
     * Operator codes stored in Atom.op and in the first slot of each Parser token. Evaluate
     * switches on them, so an operator needs both a tokenizer case and an evaluation case.
     */
    public static final int OPER_PLUS = 1, OPER_MINUS = 2, OPER_MULT = 3;
    public static final int OPER_DIV = 4, OPER_MOD = 5;
    public static final int OPER_BAND = 6, OPER_BOR = 7, OPER_BNOT = 8;
    public static final int OPER_BXOR = 9, OPER_LAND = 10;
    public static final int OPER_LOR = 11, OPER_LNOT = 12, OPER_EQUAL = 13;
    public static final int OPER_DIFF = 14, OPER_MORE = 15;
    public static final int OPER_LESS = 16, OPER_MOREEQ = 17;
    public static final int OPER_LESSEQ = 18, OPER_SHR = 19;
    public static final int OPER_SHL = 20, OPER_CAST = 21;
    public static final int OPER_NEGAT = 22;
    public static final int OPER_IFELSE = 23;
    public static final int OPER_FUNCTION = 24;
    
    /**
     * A cast token is recognized only when the text after '(' matches one of these exactly, in
     * uppercase and with no inner spaces; otherwise the parenthesis opens a group. The same text
     * is kept as the cast Atom's value and compared again in Evaluate.
     */
    public static final String CAST_STRING="(STRING)", CAST_BOOLEAN="(BOOL)";
    public static final String CAST_INT="(INT)", CAST_REAL="(REAL)";
    /**
     * Booleans are carried as these exact uppercase words, so a lowercase true is an ordinary name
     * to solve.
     */
    public static final String BOOL_T="TRUE", BOOL_F="FALSE";
    /**
     * These are the characters at which FindSeparator ends a name or number token. Space, ',' and
     * ')' are not among them, so spaces before an operator stay in the operand text, and a '('
     * right after a name makes the token a call.
     */
    public static final String SEPARATORS = "(\"~!+-*/%^=&|<>";
    /**
     * Function matches a call by prefix against these entries, including the '('. The array index
     * selects the switch case, so this order must stay aligned with the cases in Function.
     */
    public static final String[] innerfuncs = { 
        "Neuter(","Format(","Trim(","Now(","Substring(","Sign(","Days(", 
        "StrFind(","StartsWith(","EndsWith(","Replace(" };
    
    /**
     * Evaluates a built-in function. Returns false when the function is not
     * known or its arguments do not fit.
     */
    public static boolean Function(Atom msg,Atom[] cv)
    {
        // The call's full source text, for example Sign(x-1), is compared with each name prefix,
        // and because every entry ends in '(' at most one can match. When the matching case finds
        // arguments that do not fit, break leaves the switch, the loop finds no further match, and
        // the method returns false.
        for(int x = 0x00; x < innerfuncs.length; x++)
        {
            if(msg.value.startsWith(innerfuncs[x]) == true)
                switch(x)
                {
                // Returns its single argument's value and type unchanged. An entry in cv is null
                // for an empty argument, so Neuter() does not fit.
                case 0: // Neuter
                    if(cv.length != 1 || cv[0] == null)
                        break;
                    msg.evalue = cv[0].evalue;
                    msg.type = cv[0].type;
                    return true;
                // The mask must be a STRING. Its first two characters choose the formatter and the
                // rest is the pattern; any other prefix falls through to break, and the call
                // fails.
                case 1: // Format(Mask,Value)
                    if(cv.length != 2 || cv[0] == null
                       || cv[1] == null || cv[0].type != TYPE_STRING)
                        break;
                    String mask = cv[0].evalue;
                    if(mask.startsWith("R:") == true)
                    {
                        // Decimal formatting uses US symbols whatever the default locale, so
                        // Format("R:#,##0.00",1234.5) gives 1,234.50 with type REAL.
                        DecimalFormat df = (DecimalFormat)			
                                     NumberFormat.getInstance(Locale.US);
                        df.applyPattern(mask.substring(2));
                        if(cv[1].type != TYPE_REAL
                          && cv[1].type != TYPE_INT)
                            break;
                        double value = Double.parseDouble(cv[1].evalue);
                        msg.type = TYPE_REAL;
                        msg.evalue = df.format(value);
                        return true;
                    }
                    if(mask.startsWith("D:") == true)
                    {
                        // Date patterns use the default locale and time zone, unlike the R:
                        // branch.
                        DateFormat df = new SimpleDateFormat(mask.substring(2));
                        Date dt = null;
                        // An INT value counts days from 1970-01-01 00:00 UTC, the same scale that
                        // Days returns, so 2 becomes 172800000 ms. A value of any other type is
                        // handed to the Date(String) constructor as text.
                        if(cv[1].type != TYPE_INT)
                            dt = new Date(cv[1].evalue);
                        else	// To Convert Days
                            dt = new Date(MILLISINADAY*
                                       Integer.parseInt(cv[1].evalue));
                        msg.type = TYPE_STRING;
                        msg.evalue = df.format(dt);
                        return true;
                    }
                    break;
                // Strips from both ends, one character at a time, every character that occurs
                // anywhere in the second argument, so Trim("--a-b--","-") gives a-b. The first
                // argument's type is kept, and an empty set leaves the text unchanged.
                case 2: // Trim(String,Remove-Set)
                    if(cv.length != 2 || cv[0] == null
                       || cv[1] == null || cv[1].type != TYPE_STRING)
                        break;
                    String mset = cv[1].evalue;
                    msg.type = cv[0].type;
                    msg.evalue = cv[0].evalue;
                    // The front pass runs first and the back pass second. Each loop stops at the
                    // first character not in the set, or when the text is empty.
                    while(msg.evalue.length() > 0x00
                     && mset.indexOf(msg.evalue.charAt(0x00)) >= 0x00)
                        msg.evalue = msg.evalue.substring(0x01);
                    while(msg.evalue.length() > 0x00
             && mset.indexOf(msg.evalue.charAt(msg.evalue.length()-0x01)) >= 0x00)
                        msg.evalue = msg.evalue.substring(0x00,
                                              msg.evalue.length()-0x01);
                    return true;
                // The mask is a SimpleDateFormat pattern in the default locale, so Now("yyyy")
                // yields the current year as a STRING.
                case 3: // Now(Mask)
                    if(cv.length != 1 || cv[0] == null || cv[0].type != TYPE_STRING)
                        break;
                    DateFormat df = new SimpleDateFormat(cv[0].evalue);
                    msg.type = TYPE_STRING;
                    msg.evalue = df.format(new Date());
                    return true;
                // Begin and End must be INT-typed; negative literals come from unary minus and are
                // INT too. The first argument may be of any type.
                case 4: // Substring(String,Begin,End)
                    if(cv.length != 3 || cv[0] == null || cv[1] == null || cv[2] == null
                      || cv[1].type != TYPE_INT || cv[2].type != TYPE_INT)
                        break; 
                    msg.type = TYPE_STRING;
                    msg.evalue = cv[0].evalue;
                    // Bounds follow String.substring, so Substring("abcdef",1,3) gives bc. When
                    // the bounds are out of range the exception is swallowed and the whole text is
                    // returned.
                    try { msg.evalue = msg.evalue.substring(Integer.parseInt(cv[1].evalue),Integer.parseInt(cv[2].evalue)); }
                    catch(Exception ex) { }
                    return true;
                // Any text that Double.parseDouble accepts is signed, whatever its type.
                // Unparsable text, including TRUE, yields 0 rather than an error.
                case 5: // Sign(Number)
                    if(cv.length != 1 || cv[0] == null)
                        break;
                    msg.type = TYPE_INT;
                    try  { 
                        double nm = Double.parseDouble(cv[0].evalue);
                        if(nm < 0) msg.evalue = "-1";
                        else if(nm > 0) msg.evalue = "1";
                        else msg.evalue = "0";
                    }
                    catch(Exception ex) { msg.evalue = "0"; } 
                    return true;
                // Parses the value with the pattern in the US locale and counts whole days since
                // the epoch. When the text does not parse, parse returns null and the getTime call
                // throws inside the try, so the call fails through break. Long division truncates
                // toward zero, so an instant part way through a day before 1970 is counted toward
                // 0.
                case 6: // Days(Format,Value)
                    if(cv.length != 2 || cv[0] == null
                      || cv[1] == null || cv[0].type != TYPE_STRING)
                        break;
                    SimpleDateFormat pfmt = new SimpleDateFormat(cv[0].evalue,Locale.US);
                    try {
                        Date dt = pfmt.parse(cv[1].evalue,new ParsePosition(0));
                        msg.type = TYPE_INT;
                        // With a UTC default time zone, Days("yyyy-MM-dd","1970-01-03") gives 2.
                        // In other zones the parsed midnight is shifted, and the count may differ
                        // by one.
                        msg.evalue = Long.toString(dt.getTime()/MILLISINADAY);
                        return true;
                    }
                    catch(Exception ex) { }
                    break;
                // Plain String.indexOf on the evaluated texts, so StrFind("abc","c") gives 2 and a
                // missing sub-string gives -1. Argument types are not checked.
                case 7: // n = StrFind(String,Sub-String)
                    if(cv.length != 2 || cv[0] == null || cv[1] == null)
                        break;
                    msg.type = TYPE_INT;
                    msg.evalue = Integer.toString(cv[0].evalue.indexOf(cv[1].evalue));
                    return true;
                // Only the texts are compared, so a number is matched by its digits:
                // StartsWith(123,1) is TRUE.
                case 8: // b = StartsWith(String,Sub-String)
                    if(cv.length != 2 || cv[0] == null || cv[1] == null)
                        break;
                    msg.type = TYPE_BOOLEAN;
                    msg.evalue = cv[0].evalue.startsWith(cv[1].evalue) == true ? BOOL_T : BOOL_F;
                    return true;
                case 9: // b = EndsWith(String,Sub-String)
                    if(cv.length != 2 || cv[0] == null || cv[1] == null)
                        break;
                    msg.type = TYPE_BOOLEAN;
                    msg.evalue = cv[0].evalue.endsWith(cv[1].evalue) == true ? BOOL_T : BOOL_F;
                    return true;
                // Takes the value followed by From/To pairs, so the argument count must be odd;
                // with no pairs the value comes back unchanged. The result is STRING on every
                // path, even when no From matches.
                case 10: // x = Replace(String,From,To) - ; separates the entries of From and To
                    if((cv.length & 0x01) == 0x00 || cv[0] == null)
                        break;
                    String tst = cv[0].evalue;
                    // With exactly three arguments, From and To are ';'-separated lists paired by
                    // position, so Replace("B","A;B","1;2") gives 2. Matching stops at the end of
                    // the shorter list, and only whole-text equality counts. StringTokenizer skips
                    // empty entries between two ';', so such entries do not keep their position.
                    if(cv.length == 0x03)
                    {
                        StringTokenizer from = new StringTokenizer(cv[1].evalue,";");
                        StringTokenizer to = new StringTokenizer(cv[2].evalue,";");
                        while(from.hasMoreTokens() == true && to.hasMoreTokens() == true)
                        {
                            String fsd = from.nextToken();
                            String tsd = to.nextToken();
                            if(tst.equals(fsd) == true)
                            {
                                tst = tsd;
                                break;
                            }
                        }
                    }
                    else
                        for(int w = 0x01; w < cv.length; w += 0x02)
                        {
                            if(cv[w] == null || cv[w+0x01] == null)
                                continue;
                            if(tst.equals(cv[w].evalue) == true)
                            {
                                tst = cv[w+0x01].evalue;
                                break;
                            }
                        }
                    msg.type = TYPE_STRING;
                    msg.evalue = tst;
                    return true;
                default:
                    return false;
                }
            }
        // Reached when no entry's prefix matches, for example for a name that is not built in, or
        // when a matching case rejected its arguments.
        return false;
    }
    
    /**
     * The Jolly Match will compare two strings either exactly or with '*'
     * and '?' marks. The result is TRUE in match and FALSE otherwise.
     */
    public static boolean JollyMatch(String mask,String target)
    {
        String eqstr;
        // An exception thrown while matching, for example by a null target, is turned into false.
        try {
            char op = ' ';
            // mlen holds the index of the first wildcard in the rest of the mask, and 1000000
            // serves as the marker for none found.
            int mlen = 1000000;
            // Each pass cuts the mask at its next wildcard. The literal text before that wildcard
            // is matched under the wildcard found in the previous pass (op), and the wildcard just
            // found becomes op for the next pass. op starts as ' ', meaning the first literal must
            // sit at the very start of target.
            while(mask != null)
            {
                mlen = 1000000;
                // The earlier of '*' and '?' wins, so the mask is consumed strictly from left to
                // right.
                int zj = mask.indexOf('*');
                if(zj >= 0x00 && zj < mlen)
                    mlen = zj;
                zj = mask.indexOf('?');
                if(zj >= 0x00 && zj < mlen)
                    mlen = zj;
                // With no wildcard left, the rest of the mask is the final literal. mask becomes
                // null, which ends the loop and tells the '*' case that this is the last segment.
                if(mlen == 1000000)
                {
                    // zj is reused to hold the wildcard character, and ' ' here means none.
                    zj = ' ';
                    eqstr = mask;
                    mask = null;
                }
                else
                {
                    zj = mask.charAt(mlen);
                    eqstr = mask.substring(0x00,mlen);
                    mask = mask.substring(mlen+0x01);
                }
                switch(op)
                {
                // A '*' before the last literal only requires target to end with that literal;
                // before any other literal, the first occurrence is taken without trying later
                // ones, and target is cut after it. Example: mask a*c against abc matches a,
                // leaving bc, and then returns bc.endsWith(c), which is true.
                case '*':
                    if(mask == null)
                        return target.endsWith(eqstr);
                    int pos = target.indexOf(eqstr);
                    if(pos < 0) // Jolly match not possible
                        return false;
                    target = target.substring(pos+eqstr.length());
                    break;
                // A '?' consumes exactly one character of target, and the following literal must
                // come right after it. An empty target fails.
                case '?':
                    if(target.length() > 0x00)
                    {
                        String cut = target.substring(0x01);
                        if(cut.startsWith(eqstr))
                            target = cut.substring(eqstr.length());
                        else
                            return false;
                    }
                    else
                        return false;
                    break;
                default:
                    if(target.startsWith(eqstr))
                        target = target.substring(eqstr.length());
                    else
                        return false;
                }
                // zj holds the wildcard just cut, or ' ' when none remained, so the next pass
                // applies the right rule.
                op = (char)zj;
            }
        }
        catch(Exception ex) { return false; }
        // Success needs all of target to be consumed. Example: mask a?c against abc first matches
        // a, leaving bc; the second pass drops b, matches c and leaves an empty target, so the
        // result is true.
        return target.length() == 0x00 ? true : false;
    }
    
    /**
     * A node of the parsed expression: an operand or an operator together
     * with its operands. If the value cannot be resolved a FormulaException
     * is raised during evaluation.
     */
    public class Atom
    {
        /**
         * The type of evalue after construction or after the last Evaluate. Leaves get it from
         * their literal text, and operator nodes get it from the operation.
         */
        int type=TYPE_UNKNOW;
        /**
         * Set for names. Such a leaf asks the solver again on every Evaluate, so the same tree can
         * be reused while values change.
         */
        boolean tosolve = false;
        int op = OPER_NULL;
        /**
         * left is the only operand of prefix operators and casts, and the left operand of binary
         * operators; right is used only by binary operators.
         */
        Atom left;
        Atom right;
        Atom third;
        /**
         * The arguments of a call, in order. An entry is null when its argument text was empty or
         * did not parse.
         */
        Atom[] args = null;
        /**
         * The source text of the node: the whole call for functions, the cast text such as (INT)
         * for casts, and the name without its single quotes for quoted names.
         */
        public String value=null;
        /**
         * The result text of the node. Every type is carried as text and parsed again by each
         * operation that needs a number.
         */
        public String evalue=null;
        
        /**
         * Classifies leaf text once, in this order: double-quoted string, single-quoted name,
         * digit-led number, TRUE/FALSE, and otherwise a name to solve. Operator nodes keep only op
         * and value; their type and evalue are set by Evaluate. Leaf text must not be empty,
         * because its first character is read.
         */
        public Atom(int op,String val)
        {
            this.op = op;
            value = val;
            if(this.op == OPER_NULL)
            {
                // The quotes are removed from evalue but kept in value. Escape sequences such as a
                // backslash before a quote stay as written.
                if(value.charAt(0) == '"'
                 && value.charAt(value.length()-1) == '"')
                {
                    type = TYPE_STRING;
                    evalue = value.substring(1,value.length()-1);
                }
                else if(value.charAt(0) == '\''
                     && value.charAt(value.length()-1) == '\'')
                {
                    value = value.substring(1,value.length()-1);
                    type = TYPE_UNKNOW;
                    tosolve = true;
                    evalue = null;
                }
                else if(Character.isDigit(value.charAt(0)) == true)
                {
                    // Only a '.' after the first digit is checked, so 3.5 is REAL and 12 is INT. A
                    // digit-led text like 2x is typed INT here and raises a value error when an
                    // operation parses it. Negative numbers never arrive here, because the parser
                    // turns a leading '-' into negation.
                    if(value.indexOf('.') > 0)
                        type = TYPE_REAL;
                    else
                        type = TYPE_INT;
                    evalue = value;
                }
                else if(value.equals(BOOL_T) == true
                  || value.equals(BOOL_F) == true)
                {
                    type = TYPE_BOOLEAN;
                    evalue = value;
                }
                else 
                {
                    type = TYPE_UNKNOW;
                    tosolve = true;
                    evalue = null;
                }
            }
        } 
        
        /**
         * To be called in order to evaluate this part. May do nested calls
         * if unary or binary operation.
         */
        public void Evaluate(VarSolver v) throws FormulaException
        {
            // Children are evaluated first, depth-first, and this node is then computed from their
            // type and evalue. Only && and || can skip their right child.
            switch(op)
            {
            case OPER_NULL:
                if(tosolve == true)
                { 
                    if(v == null)
                        throw new FormulaException("Missing VarSolver"
                          + " OR Invalid Literal '" + value + "'");
                    // The solver's text is typed by its content. TRUE and FALSE become BOOLEAN.
                    // Digit-led text becomes INT, or REAL when a '.' follows the first character.
                    // Double-quoted text becomes STRING with the quotes removed. Any other text,
                    // including "" and "-5", is typed UNKNOW.
                    evalue = v.getValue(value);
                    // The type is reset on every solve, so a name that returned numeric text last
                    // time is retyped when it now returns other text.
                    type = TYPE_UNKNOW;
                    if(evalue == null)
                        throw new FormulaException("Unable to Solve '"+value+"'");
                    else if(evalue.equals(BOOL_T) == true
                      || evalue.equals(BOOL_F) == true)
                        type = TYPE_BOOLEAN;
                    else if(evalue.length() > 0x00)
                    {
                        if(Character.isDigit(evalue.charAt(0x00)) == true)
                        {
                            if(evalue.indexOf('.') > 0x00)
                                type = TYPE_REAL;
                            else
                                type = TYPE_INT;
                        }
                        else if(evalue.length() > 0x01
                          && evalue.charAt(0x00) == '"'
                          && evalue.charAt(evalue.length()-0x01) == '"')
                        {
                            type = TYPE_STRING;
                            evalue = evalue.substring(0x01,evalue.length()-0x01);
                        }
                    }
                }
                break;
            // Promotion for + runs in this order: BOOLEAN on either side is rejected first, then
            // STRING on either side concatenates, then REAL on either side adds as double, then
            // INT on either side adds as long. An UNKNOW operand next to an INT is parsed as a
            // long, so 1+a with a solved as -5 gives -4, while two UNKNOW operands need a cast.
            case OPER_PLUS:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN + BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                {
                    // Concatenation joins the raw texts, so "n="+2.50 gives n=2.50, while "x"+TRUE
                    // is rejected by the BOOLEAN check above.
                    type = TYPE_STRING; // When one is STRING the another becomes STRING!
                    evalue = left.evalue + right.evalue;
                }
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                {
                    try {
                        // Double.toString writes whole results with .0 and very large ones in
                        // exponent form, so 1.5+1.5 gives 3.0.
                        evalue = Double.toString(Double.parseDouble(left.evalue)
                                                +Double.parseDouble(right.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("REAL Value Error '"+left.evalue
                                               +" + "+ right.evalue+"'"); }
                }
                else if(left.type == TYPE_INT || right.type == TYPE_INT)
                {
                    try {
                        // Long arithmetic wraps on overflow without an error, as Java defines.
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              +Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" + "+ right.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+left.evalue
                                           +" + "+ right.evalue+"' *** Use TypeCast ***");
                break;
            // Subtraction, multiplication, division and modulo follow the same promotion as +, but
            // reject STRING instead of concatenating.
            case OPER_MINUS:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN - BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING - STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                {
                    try {
                        evalue = Double.toString(Double.parseDouble(left.evalue)
                                                -Double.parseDouble(right.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("REAL Value Error '"+left.evalue
                                               +" - "+ right.evalue+"'"); }
                }
                else if(left.type == TYPE_INT || right.type == TYPE_INT)
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              -Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" - "+ right.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+left.evalue
                                           +" - "+ right.evalue+"' *** Use TypeCast ***");
                break;
            case OPER_MULT:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN * BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING * STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                {
                    try {
                        evalue = Double.toString(Double.parseDouble(left.evalue)
                                                *Double.parseDouble(right.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("REAL Value Error '"+left.evalue
                                               +" * "+ right.evalue+"'"); }
                }
                else if(left.type == TYPE_INT || right.type == TYPE_INT)
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              *Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" * "+ right.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+left.evalue
                                           +" * "+ right.evalue+"' *** Use TypeCast ***");
                break;
            case OPER_DIV:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN / BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING / STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                {
                    try {
                        evalue = Double.toString(Double.parseDouble(left.evalue)
                                                /Double.parseDouble(right.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("REAL Value Error '"+left.evalue
                                               +" / "+ right.evalue+"'"); }
                }
                else if(left.type == TYPE_INT || right.type == TYPE_INT)
                {
                    try {
                        // INT division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3.
                        // Dividing by zero throws ArithmeticException, which is reported as an INT
                        // Value Error, whereas 7.0/0 in REAL gives Infinity.
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              /Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex)
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" / "+ right.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+left.evalue
                                           +" / "+ right.evalue+"' *** Use TypeCast ***");
                break;
            case OPER_MOD:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN % BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING % STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                {
                    try {
                        evalue = Double.toString(Double.parseDouble(left.evalue)
                                                %Double.parseDouble(right.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("REAL Value Error '"+left.evalue
                                               +" % "+ right.evalue+"'"); }
                }
                else if(left.type == TYPE_INT || right.type == TYPE_INT)
                {
                    try {
                        // INT % keeps the sign of the left operand, as in Java, so -7%3 gives -1.
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              %Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" % "+ right.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+left.evalue
                                           +" % "+ right.evalue+"' *** Use TypeCast ***");
                break;
            // Bit operators accept only INT, or UNKNOW text that parses as a long. REAL is
            // rejected even for whole values such as 4.0.
            case OPER_BAND:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN & BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING & STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL & REAL'");
                else
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              &Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" & "+ right.evalue+"'"); }
                }
                break;
            case OPER_BOR:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN | BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING | STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL | REAL'");
                else
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              |Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" | "+ right.evalue+"'"); }
                }
                break;
            // ~ flips all 64 bits of the long, so ~0 gives -1.
            case OPER_BNOT:
                left.Evaluate(v);
                if(left.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator '~BOOLEAN'");
                if(left.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator '~STRING'");
                else if(left.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator '~REAL'");
                try {
                    evalue = Long.toString(~Long.parseLong(left.evalue));
                    type = TYPE_INT;
                }
                catch(Exception ex) 
                { throw new FormulaException("INT Value Error '"
                                  +"~"+left.evalue+"'"); }
                break;
            case OPER_BXOR:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN ^ BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING ^ STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL ^ REAL'");
                else
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              ^Long.parseLong(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" ^ "+ right.evalue+"'"); }
                }
                break;
            // && returns FALSE without evaluating the right child when the left is BOOLEAN FALSE,
            // so names on the right are not solved and cannot raise errors. Otherwise both texts
            // must be exactly TRUE or FALSE, or a BOOLEAN Value Error is raised.
            case OPER_LAND:
                left.Evaluate(v);
                if(left.type == TYPE_BOOLEAN
                   && left.evalue.equals(BOOL_F))
                {
                    type = TYPE_BOOLEAN;
                    evalue = BOOL_F;
                    break;
                }
                right.Evaluate(v);
                if(left.type == TYPE_INT || right.type == TYPE_INT)
                    throw new FormulaException("Undefined Operator 'INT && INT'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING && STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL && REAL'");
                else
                {
                    boolean bv1 = left.evalue.equals(BOOL_T) ? true : false;
                    boolean bv2 = right.evalue.equals(BOOL_T) ? true : false;
                    if(right.evalue.equals(BOOL_T) == false
                       && right.evalue.equals(BOOL_F) == false)
                        throw new FormulaException("BOOLEAN Value Error '"+left.evalue
                                               +" && "+ right.evalue+"'");
                    if(left.evalue.equals(BOOL_T)
                       || left.evalue.equals(BOOL_F))
                        type = TYPE_BOOLEAN;
                    else
                        throw new FormulaException("BOOLEAN Value Error '"+left.evalue
                                               +" && "+ right.evalue+"'");
                    evalue = bv1 == true && bv2 == true ? BOOL_T : BOOL_F;
                }
                break;
            // || mirrors &&: a BOOLEAN TRUE on the left returns TRUE without evaluating the right
            // child.
            case OPER_LOR:
                left.Evaluate(v);
                if(left.type == TYPE_BOOLEAN
                   && left.evalue.equals(BOOL_T))
                {
                    type = TYPE_BOOLEAN;
                    evalue = BOOL_T;
                    break;
                }
                right.Evaluate(v);
                if(left.type == TYPE_INT || right.type == TYPE_INT)
                    throw new FormulaException("Undefined Operator 'INT || INT'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING || STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL || REAL'");
                else
                {
                    boolean bv1 = left.evalue.equals(BOOL_T) ? true : false;
                    boolean bv2 = right.evalue.equals(BOOL_T) ? true : false;
                    if(right.evalue.equals(BOOL_T) == false
                       && right.evalue.equals(BOOL_F) == false)
                        throw new FormulaException("BOOLEAN Value Error '"+left.evalue
                                               +" || "+ right.evalue+"'");
                    if(left.evalue.equals(BOOL_T)
                       || left.evalue.equals(BOOL_F))
                        type = TYPE_BOOLEAN;
                    else
                        throw new FormulaException("BOOLEAN Value Error '"+left.evalue
                                               +" || "+ right.evalue+"'");
                    evalue = bv1 == false && bv2 == false ? BOOL_F : BOOL_T;
                }
                break;
            case OPER_LNOT:
                left.Evaluate(v);
                if(left.type == TYPE_INT)
                    throw new FormulaException("Undefined Operator '!INT'");
                if(left.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator '!STRING'");
                else if(left.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator '!REAL'");
                else
                {
                    boolean bv1 = left.evalue.equals(BOOL_T) ? true : false;
                    if(left.evalue.equals(BOOL_T)
                       || left.evalue.equals(BOOL_F))
                        type = TYPE_BOOLEAN;
                    else
                        throw new FormulaException("BOOLEAN Value Error '!"
                                               +left.evalue+"'");
                    evalue = bv1 == true ? BOOL_F : BOOL_T;
                }
                break;
            // == and != compare the evaluated texts only and ignore type. So 1==1 is TRUE but
            // 1==1.0 is FALSE, and "5"==5 is TRUE because the string's text no longer has its
            // quotes.
            case OPER_EQUAL:
                left.Evaluate(v);
                right.Evaluate(v);
                evalue = left.evalue.equals(right.evalue) == true ? BOOL_T : BOOL_F;
                type = TYPE_BOOLEAN;
                break;
            case OPER_DIFF:
                left.Evaluate(v);
                right.Evaluate(v);
                evalue = left.evalue.equals(right.evalue) == true ? BOOL_F : BOOL_T;
                type = TYPE_BOOLEAN;
                break;
            // Relational operators compare as text when either side is STRING and as numbers
            // otherwise, so "10">"9" is FALSE while 10>9 is TRUE. UNKNOW texts are compared as
            // numbers and must parse as double.
            case OPER_MORE:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN > BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                {
                    type = TYPE_BOOLEAN;
                    evalue = left.evalue.compareTo(right.evalue) > 0 ? BOOL_T : BOOL_F;
                    break;
                }
                try {
                    evalue = Double.parseDouble(left.evalue)
                            >Double.parseDouble(right.evalue) ? BOOL_T : BOOL_F;
                    type = TYPE_BOOLEAN;
                }
                catch(Exception ex) 
                { throw new FormulaException("NUMERIC Value Error '"+left.evalue
                                               +" > "+ right.evalue+"'"); }
                break;
            case OPER_LESS:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN < BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                {
                    type = TYPE_BOOLEAN;
                    evalue = left.evalue.compareTo(right.evalue) < 0 ? BOOL_T : BOOL_F;
                    break;
                }
                try {
                    evalue = Double.parseDouble(left.evalue)
                            <Double.parseDouble(right.evalue) ? BOOL_T : BOOL_F;
                    type = TYPE_BOOLEAN;
                }
                catch(Exception ex) 
                { throw new FormulaException("NUMERIC Value Error '"
                                  +left.evalue+" < "+ right.evalue+"'"); }
                break;
            case OPER_MOREEQ:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN >= BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                {
                    type = TYPE_BOOLEAN;
                    evalue = left.evalue.compareTo(right.evalue) >= 0 ? BOOL_T : BOOL_F;
                    break;
                }
                try {
                    evalue = Double.parseDouble(left.evalue)
                            >=Double.parseDouble(right.evalue) ? BOOL_T : BOOL_F;
                    type = TYPE_BOOLEAN;
                }
                catch(Exception ex) 
                { throw new FormulaException("NUMERIC Value Error '"+left.evalue
                                               +" >= "+ right.evalue+"'"); }
                break;
            case OPER_LESSEQ:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN <= BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                {
                    type = TYPE_BOOLEAN;
                    evalue = left.evalue.compareTo(right.evalue) <= 0 ? BOOL_T : BOOL_F;
                    break;
                }
                try {
                    evalue = Double.parseDouble(left.evalue)
                            <=Double.parseDouble(right.evalue) ? BOOL_T : BOOL_F;
                    type = TYPE_BOOLEAN;
                }
                catch(Exception ex) 
                { throw new FormulaException("NUMERIC Value Error '"+left.evalue
                                               +" <= "+ right.evalue+"'"); }
                break;
            // The shift count is parsed as an int, and Java uses only its low 6 bits when shifting
            // a long, so 1<<64 gives 1 and 1<<65 gives 2.
            case OPER_SHR:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN >> BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING >> STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL >> REAL'");
                else
                {
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue)
                                              >>Integer.parseInt(right.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" >> "+ right.evalue+"'"); }
                }
                break;
            case OPER_SHL:
                left.Evaluate(v);
                right.Evaluate(v);
                if(left.type == TYPE_BOOLEAN || right.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator 'BOOLEAN << BOOLEAN'");
                if(left.type == TYPE_STRING || right.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator 'STRING << STRING'");
                else if(left.type == TYPE_REAL || right.type == TYPE_REAL)
                    throw new FormulaException("Undefined Operator 'REAL << REAL'");
                try {
                    evalue = Long.toString(Long.parseLong(left.evalue)
                                          <<Integer.parseInt(right.evalue));
                    type = TYPE_INT;
                }
                catch(Exception ex) 
                { throw new FormulaException("INT Value Error '"+left.evalue
                                               +" << "+ right.evalue+"'"); }
                break;
            // The target type comes from the cast text in value, since the parser creates casts
            // only for the four known texts. (STRING) falls to the default branch, which copies
            // the text and relabels it, so (STRING)1+2 gives 12.
            case OPER_CAST:
                left.Evaluate(v);
                if(value.equals(CAST_STRING) == true) 
                    type = TYPE_STRING;
                else if(value.equals(CAST_BOOLEAN) == true) 
                    type = TYPE_BOOLEAN;
                else if(value.equals(CAST_INT) == true) 
                    type = TYPE_INT;
                else if(value.equals(CAST_REAL) == true) 
                    type = TYPE_REAL;
                switch(type)
                {
                case TYPE_BOOLEAN:
                    boolean bv1 = left.evalue.equals(BOOL_T) ? true : false;
                    if(left.evalue.equals(BOOL_T)
                       || left.evalue.equals(BOOL_F))
                        type = TYPE_BOOLEAN;
                    else
                        throw new FormulaException("Type Cast Error '"
                                               +CAST_BOOLEAN+left.evalue+"'");
                    evalue = bv1 == true ? BOOL_T : BOOL_F;
                    break;
                // (INT) accepts only text that Long.parseLong reads, so (INT)3.5 raises a Type
                // Cast Error rather than truncating. (REAL) normalizes through Double.toString, so
                // (REAL)3 gives 3.0.
                case TYPE_INT:
                    try {
                        evalue = Long.toString(Long.parseLong(left.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("Type Cast Error '"
                                           +CAST_INT+left.evalue+"'"); }
                    break;
                case TYPE_REAL:
                    try {
                        evalue = Double.toString(Double.parseDouble(left.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("Type Cast Error '"
                                              +CAST_REAL+left.evalue+"'"); }
                    break;
                default:
                    evalue = left.evalue;
                    break;
                }
                break;
            // Unary minus keeps the operand's numeric type. UNKNOW solver text such as -5 is
            // rejected here and needs a cast first.
            case OPER_NEGAT:
                left.Evaluate(v);
                if(left.type == TYPE_BOOLEAN)
                    throw new FormulaException("Undefined Operator '-BOOLEAN'");
                if(left.type == TYPE_STRING)
                    throw new FormulaException("Undefined Operator '-STRING'");
                else if(left.type == TYPE_REAL)
                {
                    try {
                        evalue = Double.toString(-Double.parseDouble(left.evalue));
                        type = TYPE_REAL;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("REAL Value Error '"
                                  +"-"+left.evalue+"'"); }
                }
                else if(left.type == TYPE_INT)
                {
                    try {
                        evalue = Long.toString(-Long.parseLong(left.evalue));
                        type = TYPE_INT;
                    }
                    catch(Exception ex) 
                    { throw new FormulaException("INT Value Error '"
                                  +"-"+left.evalue+"'"); }
                }
                else
                    throw new FormulaException("Unable to Guess Type '"+"-"
                                     +left.evalue+"' *** Use TypeCast ***");
                break;
            // Arguments are evaluated before the call, so their solver lookups and errors happen
            // even when the function then fails. Null entries from empty arguments are skipped and
            // left for Function to reject.
            case OPER_FUNCTION:
            	for(int h = 0x00; h < args.length; h++)
            		if(args[h] != null)
            			args[h].Evaluate(v);
                // A false result from Function, whether because the name is not built in or
                // because the arguments do not fit, is raised as a FormulaException.
                if(Function(this,args) == false)
                    if(v == null)
                        throw new FormulaException("Missing VarSolver"
                           + " OR Invalid Formula '" + value + "'");
                    else
                       throw new FormulaException("Missing VarSolver"
                           + " OR Invalid Formula '" + value + "'");
                break;
            default:
                break;
            }
        }
    }
    
    // Class Members
    public Atom first = null;
    
    /**
     * Constructor for the Formula.
     * @param toparse The String that has to be parsed
     */
    public Formula(String toparse)
    {
        // Parsing happens once, here. An expression that does not parse leaves first null, which
        // Evaluate reports by returning null instead of throwing.
        first = Parser(toparse);
    }
    
    /**
     * Evaluation of Formula using VarSolver.
     * @param v The VarSolver that will solve variables
     */
    public String Evaluate(VarSolver v) throws FormulaException
    {
        // A null result here means the text did not parse, not that evaluation failed; evaluation
        // failures throw.
        if(first == null)
            return null;
        // Each call solves every name again and recomputes every node, overwriting the stored
        // results.
        first.Evaluate(v);
        return first.evalue;
    }
    
    /**
     * Gets the Type of the returned Value of last evaluation.
     */
    public int LastEvalType()
    {
        // -1 tells an unparsed formula apart from the TYPE_ codes, which run from 0 to 4. Before
        // the first Evaluate an operator root still reports TYPE_UNKNOW, while a literal root
        // reports its literal type.
        if(first == null)
            return -1;
        return first.type;
    }
    
    /**
     * Returns the value that was produced during last evaluation.
     */
    public String LastEvalValue()
    {
        // Reads the stored result without evaluating again. For an operator root it is null until
        // Evaluate has run.
        if(first == null)
            return null;
        return first.evalue;
    }
    
    /**
     * Splits the expression into tokens, each with its operator, priority
     * and start/end position. The expression is split at the last token
     * with the lowest priority (the first one for prefix operators) and
     * both sides are parsed recursively.
     * Returns null when the expression is invalid.
     */
    private Atom Parser(String expr)
    {
        char cc;
        // Trimming lets arguments and group contents carry surrounding spaces. An empty text, such
        // as an empty argument, yields null.
        expr = expr.trim();
        if(expr.length() == 0x00)
            return null;
        // It starts true because an expression must open with an operand or a prefix operator. A
        // binary operator where an operand is expected, or an operand where an operator is
        // expected, makes the whole parse fail.
        boolean unary = true; // An operand is expected next
        Vector tmp = new Vector();
        int[] trc;
        int minOpr = 1000; // Lowest priority found among the tokens
        // The scan builds a flat token list and tracks the lowest priority. Groups, strings and
        // calls are consumed whole, so their inner operators are not seen at this level.
        for(int i = 0; i < expr.length();)
        {
            cc = expr.charAt(i);
            // Spaces between tokens are skipped here. Spaces after a name or number run into its
            // token, because FindSeparator does not stop at them.
            if(Character.isSpace(cc) == true)
            {
                i++;
                continue;
            }
            // Token: operator, priority, start index, end index
            trc = new int[0x04];
            String tmo = expr.substring(i);
            // Priority 1000 is the default for operands, groups and calls, above every operator.
            // So one of them becomes the root only when the text is that single token.
            trc[0x01] = 1000;
            trc[0x00] = OPER_NULL;
            trc[0x02] = i;
            switch(cc)
            {
            // There is no unary plus, so +5 does not parse.
            case '+': //OPER_PLUS: Level 10
                if(unary == true)
                    return null;
                trc[0x00] = OPER_PLUS;
                trc[0x01] = 10;
                trc[0x03] = i;
                break;
            // The same character means negation where an operand is expected and subtraction
            // otherwise: in a-b it is binary, and in a*-b it is NEGAT.
            case '-': //OPER_MINUS: Level 10 // OPER_NEGAT: Level 14
                if(unary == true)
                {
                    trc[0x00] = OPER_NEGAT;
                    trc[0x01] = 14;
                }
                else
                {
                    trc[0x00] = OPER_MINUS;
                    trc[0x01] = 10;
                }
                trc[0x03] = i;
                break;
            case '*': //OPER_MULT: Level 11
                if(unary == true)
                    return null;
                trc[0x00] = OPER_MULT;
                trc[0x01] = 11;
                trc[0x03] = i;
                break;
            case '/': //OPER_DIV: Level 11
                if(unary == true)
                    return null;
                trc[0x00] = OPER_DIV;
                trc[0x01] = 11;
                trc[0x03] = i;
                break;
            case '%': //OPER_MOD: Level 11
                if(unary == true)
                    return null;
                trc[0x00] = OPER_MOD;
                trc[0x01] = 11;
                trc[0x03] = i;
                break;
            // A cast is recognized by its exact text and ends at its ')'. Any other '(' opens a
            // group that ends at the matching ')'. Both are allowed only where an operand is
            // expected, so (a)(b) fails to parse.
            case '(': // Sub-expression in parentheses or TypeCast: Level 13
                if(unary == false)
                    return null;
                trc[0x03] = -1;
                if(tmo.startsWith(CAST_STRING) == true)
                    trc[0x03] = i + CAST_STRING.length() - 0x01;
                else if(tmo.startsWith(CAST_BOOLEAN) == true)
                    trc[0x03] = i + CAST_BOOLEAN.length() - 0x01;
                else if(tmo.startsWith(CAST_INT) == true)
                    trc[0x03] = i + CAST_INT.length() - 0x01;
                else if(tmo.startsWith(CAST_REAL) == true)
                    trc[0x03] = i + CAST_REAL.length() - 0x01;
                if(trc[0x03] < 0x00) // Then it is a sub-expression
                {
                    trc[0x00] = OPER_NULL;
                    // FindParentEnd returns -1 when the group is not closed, and the check after
                    // the switch turns that into a failed parse.
                    trc[0x03] = FindParentEnd(expr,i);
                }
                else
                {
                    trc[0x00] = OPER_CAST;
                    trc[0x01] = 13;
                }
                break;
            // A string token runs through its closing quote, so the Atom constructor receives the
            // quotes and can tell a string from a name.
            case '"': // String value
                if(unary == false)
                    return null;
                trc[0x00] = OPER_NULL;
                trc[0x03] = FindStringEnd(expr,i);
                break;
            case '\'': // Direct/Var value
                if(unary == false)
                    return null;
                trc[0x00] = OPER_NULL;
                trc[0x03] = FindQuoteEnd(expr,i);
                break;
            // '!' followed by '=' is the binary != and needs a preceding operand. A lone '!' is
            // the prefix not and needs an operand position.
            case '!': // OPER_LNOT: Level 14
                if(tmo.startsWith("!=") == true) // OPER_DIFF: Level 7
                {
                    if(unary == true)
                        return null;
                    trc[0x00] = OPER_DIFF;
                    trc[0x01] = 7;
                    // Two-character operators end one past their start, so the scan resumes after
                    // both characters.
                    trc[0x03] = i + 0x01;
                    break;
                }
                else
                {
                    if(unary == false)
                        return null;
                    trc[0x00] = OPER_LNOT;
                    trc[0x01] = 14;
                    trc[0x03] = i;
                }
                break;
            // && binds looser than & (3 against 6), and == sits above both, so a&b==c&&d groups as
            // (a&(b==c))&&d.
            case '&': // OPER_BAND: Level 6 // OPER_LAND: Level 3
                if(unary == true)
                    return null;
                if(tmo.startsWith("&&") == true)
                {
                    trc[0x00] = OPER_LAND;
                    trc[0x01] = 3;
                    trc[0x03] = i + 0x01;
                }
                else
                {
                    trc[0x00] = OPER_BAND;
                    trc[0x01] = 6;
                    trc[0x03] = i;
                }
                break;
            case '|': // OPER_BOR: Level 4 // OPER_LOR: Level 2
                if(unary == true)
                    return null;
                if(tmo.startsWith("||") == true)
                {
                    trc[0x00] = OPER_LOR;
                    trc[0x01] = 2;
                    trc[0x03] = i + 0x01;
                }
                else
                {
                    trc[0x00] = OPER_BOR;
                    trc[0x01] = 4;
                    trc[0x03] = i;
                }
                break;
            case '~': // OPER_BNOT: Level 14
                if(unary == false)
                    return null;
                trc[0x00] = OPER_BNOT;
                trc[0x01] = 14;
                trc[0x03] = i;
                break;
            case '^': // OPER_BXOR: Level 5
                if(unary == true)
                    return null;
                trc[0x00] = OPER_BXOR;
                trc[0x01] = 5;
                trc[0x03] = i;
                break;
            case '<': // OPER_LESS: Level 8 // OPER_LESSEQ: Level 8 // OPER_SHL: Level 9
                if(unary == true)
                    return null;
                if(tmo.startsWith("<<") == true)
                {
                    trc[0x00] = OPER_SHL;
                    trc[0x01] = 9;
                    trc[0x03] = i + 0x01;
                }
                else if(tmo.startsWith("<=") == true)
                {
                    trc[0x00] = OPER_LESSEQ;
                    trc[0x01] = 8;
                    trc[0x03] = i + 0x01;
                }
                else
                {
                    trc[0x00] = OPER_LESS;
                    trc[0x01] = 8;
                    trc[0x03] = i;
                }
                break;
            case '>': // OPER_MORE: Level 8 // OPER_MOREEQ: Level 8 // OPER_SHR: Level 9
                if(unary == true)
                    return null;
                if(tmo.startsWith(">>") == true)
                {
                    trc[0x00] = OPER_SHR;
                    trc[0x01] = 9;
                    trc[0x03] = i + 0x01;
                }
                else if(tmo.startsWith(">=") == true)
                {
                    trc[0x00] = OPER_MOREEQ;
                    trc[0x01] = 8;
                    trc[0x03] = i + 0x01;
                }
                else
                {
                    trc[0x00] = OPER_MORE;
                    trc[0x01] = 8;
                    trc[0x03] = i;
                }
                break;
            // A single '=' is not an operator, so it fails the parse.
            case '=': // OPER_EQUAL: Level 7
                if(tmo.startsWith("==") == true)
                {
                    if(unary == true)
                        return null;
                    trc[0x00] = OPER_EQUAL;
                    trc[0x01] = 7;
                    trc[0x03] = i + 0x01;
                }
                else
                    return null; 
                break;
            // Names, numbers and calls end before the next separator character. When a '(' follows
            // directly, the token is extended to the matching ')' and becomes a call with priority
            // 1000.
            default: // Operand or Function: Level 1000
                if(unary == false)
                    return null;
                trc[0x02] = i;
                trc[0x03] = FindSeparator(expr,i);
                if(expr.length() > trc[0x03]+0x01
                  && expr.charAt(trc[0x03]+0x01)=='(')
                {
                    trc[0x00] = OPER_FUNCTION;
                    trc[0x01] = 1000;
                    trc[0x03] = FindParentEnd(expr,trc[0x03]+0x01);
                }
                else
                    trc[0x00] = OPER_NULL; // Direct value or name
                break;
            }
            // This covers unclosed strings, quoted names, groups and calls, all of which report an
            // end of -1.
            if(trc[0x03] < 0x00)
                return null; // Due to some Error
            if(minOpr > trc[0x01])
                minOpr = trc[0x01];
            // After an operand or a function an operator is expected
            unary = trc[0x00] != OPER_NULL && trc[0x00] != OPER_FUNCTION;
            tmp.addElement(trc);
            // Every token ends at or after its start, so each step advances i.
            i = trc[0x03] + 0x01;
        }
        // The last token with the lowest priority becomes the root of this subtree, or the first
        // one when that priority is a prefix operator's. The text before it is the left operand
        // and the text after it is the right one. Priorities run from 2 for '||' to 14 for
        // prefix operators, and operands, calls and parenthesized groups carry 1000. So
        // "(INT)a+b" splits at '+' into (INT)a and b.
        for(int k = 0; k < tmp.size(); k++)
        {
            // For example, a-b-c is searched from the right and splits at the second '-' into a-b
            // and c, giving left grouping. In -~a, only prefix tokens are present, so the search
            // runs from the left and '-' becomes the root, with ~a as its operand.
            int n = minOpr < 13 ? tmp.size() - 0x01 - k : k;
            trc = (int[])tmp.elementAt(n);
            // The chosen token with the lowest priority splits the expression
            if(trc[0x01] == minOpr)
            {
                // A group that is the whole text is unwrapped by parsing its inside, so ((a))
                // reduces to a. Any operator at this level has a lower priority than the group, so
                // a group is never unwrapped while an operator is present.
                if(trc[0x00] == OPER_NULL
                  && expr.charAt(trc[0x02]) == '('
                  && expr.charAt(trc[0x03]) == ')')
                    return Parser(expr.substring(trc[0x02]+0x01,trc[0x03]));
                // The token's own text becomes the node's value: the operator characters, the cast
                // text, the call text or the operand text.
                Atom ta = new Atom(trc[0x00],expr.substring(trc[0x02],trc[0x03]+0x01));
                switch(trc[0x00])
                {
                case OPER_NULL:
                    break;       // Operand
                case OPER_LNOT:
                case OPER_BNOT:
                case OPER_NEGAT:
                case OPER_CAST:
                    // Everything after the prefix token is its operand. This is reached only when
                    // no binary operator is left at this level, as in -(a*b) or (INT)x.
                    ta.left = Parser(expr.substring(trc[0x03]+0x01));
                    break;       // Unary Operation
                case OPER_FUNCTION:
                {
                    Vector params = new Vector();
                    // pe is the absolute index of the call's '('. Each FindComma call finds the
                    // next comma at this level, and the text in between becomes one argument.
                    // Example: in F(a,G(b,c)) the '(' is at 1 and the comma at 3 yields a; the
                    // next search jumps over G's parentheses and stops with -1 at the final ')',
                    // so G(b,c) becomes the second argument.
                    int pe = trc[0x02] + expr.substring(trc[0x02],trc[0x03]+0x01).indexOf('(');
                    while(pe > 0)
                    {
                        int ce = FindComma(expr,pe);
                        String tpar;
                        if(ce > 0)
                            tpar = expr.substring(pe+0x01,ce).trim();
                        else
                            tpar = expr.substring(pe+0x01,trc[0x03]).trim();
                        // An empty or unparsable argument adds null, so later arguments keep their
                        // positions and F() has one null argument.
                        params.addElement(Parser(tpar));
                        pe = ce;
                    }
                    ta.args = new Atom[params.size()];
                    for(int m = 0; m < params.size(); m++)
                    {
                        ta.args[m] = (Atom)params.elementAt(m);
                    }
                    break;       // Function arguments
                }
                default:
                    // A binary operator splits the text at the token, and each side is parsed on
                    // its own. A side that is empty or does not parse becomes null.
                    ta.left = Parser(expr.substring(0,trc[0x02]));
                    ta.right = Parser(expr.substring(trc[0x03]+0x01));
                }
                return ta;
            }
        }
        return null;
    }
    
    /**
     * Returns the index of the '"' closing the string that starts at crt,
     * skipping quotes escaped with '\', or -1 if there is none.
     */
    private int FindStringEnd(String source,int crt)
    {
        // Each indexOf starts at l. When the quote it finds is escaped, l is set to that quote and
        // the loop's increment moves past it. Example: in the text "a\"b" the quote after the
        // backslash is skipped, and the final quote's index is returned.
        for(int l = crt + 0x01; l < source.length(); l++)
        {
            int r = source.indexOf('"',l);
            if(r < 0x00)
                return -1; // Without proper ending
            else if(source.charAt(r-0x01) == '\\')
                l = r; // Continue after the escaped quote
            else
                return r;
        }
        return -1;
    }
    
    /**
     * Returns the index of the ''' closing the value that starts at crt,
     * skipping quotes escaped with '\', or -1 if there is none.
     */
    private int FindQuoteEnd(String source,int crt)
    {
        // The same scan as FindStringEnd, for single-quoted names.
        for(int l = crt + 0x01; l < source.length(); l++)
        {
            int r = source.indexOf('\'',l);
            if(r < 0x00)
                return -1; // Without proper ending
            else if(source.charAt(r-0x01) == '\\')
                l = r; // Continue after the escaped quote
            else
                return r;
        }
        return -1;
    }
    
    /**
     * Prepared for nested in-parent content including more strings.
     */
    private int FindParentEnd(String source,int crt)
    {
        // npr counts open parentheses, starting at 1 for the one at crt, and quoted text is
        // skipped whole so parentheses inside strings are not counted. For (a(b)c) starting at 0,
        // the count goes to 2, then 1, then 0 at index 6, which is returned.
        int npr = 1;
        for(int n = crt + 0x01; n < source.length(); n++)
        {
            switch(source.charAt(n))
            {
            case '"':
                n = FindStringEnd(source,n);
                if(n < 0x00)
                    return -1;
                break;
            case '\'':
                n = FindQuoteEnd(source,n);
                if(n < 0x00)
                    return -1;
                break;
            case '(':
                npr++;
                break;
            case ')':
                npr--;
                break;
            }
            // Checked after every character, including after a skipped string. After a string, the
            // loop continues from that string's closing quote.
            if(npr == 0x00)
                return n;
        }
        // Unbalanced text yields -1.
        return -1;
    }
    
    /**
     * Returns the index of the last character before the next separator.
     */
    private int FindSeparator(String source, int crt)
    {
        // The scan starts after crt, so the first character of a token is never treated as a
        // separator. If no separator follows, the last index of the text is returned.
        for(int n = crt + 0x01; n < source.length(); n++)
        {
            char toc = source.charAt(n);
            if(SEPARATORS.indexOf(toc) >= 0x00)
               return n - 0x01;
        }
        return source.length() - 0x01;
    }
    
    /**
     * To verify for next comma
     */
    private int FindComma(String source,int crt)
    {
        // Scans from just after crt, which is an open parenthesis or the previous comma, for the
        // next comma at this nesting level. Strings, quoted names and inner parentheses are jumped
        // over whole, and a ')' at this level ends the argument list and is reported as -1.
        for(int n = crt + 0x01; n < source.length(); n++)
        {
        	// Skip the strings and nested parentheses
        	char toc = source.charAt(n);
        	switch(toc)
        	{
        	case '"':
                n = FindStringEnd(source,n);
                if(n < 0x00)
                    return -1;
                break;
            case '\'':
                n = FindQuoteEnd(source,n);
                if(n < 0x00)
                    return -1;
                break;
            case '(':
                n = FindParentEnd(source,n);
                if(n < 0x00)
                    return -1;
                break;
            case ')':
            	return -1;
            case ',':
                return n;
            }
        }
        return -1;
    }
}

package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Formula's operators, casts, functions and errors. */
class FormulaTest
{
	static String eval(String expr, VarSolver v) throws FormulaException
	{
		return new Formula(expr).Evaluate(v);
	}

	static String eval(String expr) throws FormulaException
	{
		return eval(expr, null);
	}

	@Test
	void arithmeticKeepsPrecedenceAndWidensTypes() throws Exception
	{
		assertEquals("7", eval("1+2*3"));
		assertEquals("9", eval("(1+2)*3"));
		assertEquals("3", eval("7/2"));
		assertEquals("1", eval("7%3"));
		assertEquals("3.5", eval("1+2.5"));
		assertEquals("a1", eval("\"a\"+1"));
		assertEquals("-4", eval("-8>>1"));
		// same-priority operators group from the left, and a sign before a call is kept
		assertEquals("5", eval("10-3-2"));
		assertEquals("1", eval("8/4/2"));
		assertEquals("-1", eval("-Sign(3)"));
	}

	@Test
	void bitLogicalAndComparisonOperators() throws Exception
	{
		assertEquals("2", eval("6&3"));
		assertEquals("7", eval("6|3"));
		assertEquals("5", eval("6^3"));
		assertEquals("-1", eval("~0"));
		assertEquals("16", eval("1<<4"));
		assertEquals("TRUE", eval("3>2 && !(1==2)"));
		assertEquals("TRUE", eval("FALSE || 2<=2"));
		assertEquals("TRUE", eval("\"b\">\"a\""));
	}

	@Test
	void castsRetypeValues() throws Exception
	{
		assertEquals("8", eval("(INT)\"007\"+1"));
		assertEquals("2.0", eval("(REAL)\"2\""));
		assertEquals("51", eval("(STRING)5+1"));
		assertThrows(FormulaException.class, () -> eval("(BOOL)\"x\""));
	}

	@Test
	void formatMasks() throws Exception
	{
		assertEquals("1,234.50", eval("Format(\"R:#,##0.00\",1234.5)"));
		assertEquals("2024", eval("Format(\"D:yyyy\",19783)"));
		assertEquals("2024", eval("Format(\"D:yyyy\",Days(\"dd/MM/yyyy\",\"01/03/2024\"))"));
		assertEquals("2024", eval("Format(\"D:yyyy\",\"Mar 1, 2024\")"));
		assertThrows(FormulaException.class, () -> eval("Format(\"X:1\",1)"));
	}

	@Test
	void functions() throws Exception
	{
		assertEquals("b", eval("Substring(\"abc\",1,2)"));
		assertEquals("2", eval("Replace(\"B\",\"A;B\",\"1;2\")"));
		assertEquals("ab", eval("Trim(\"--ab-\",\"-\")"));
		assertEquals("-1", eval("Sign(-3)"));
		assertEquals("2", eval("StrFind(1234,3)"));
		assertEquals("TRUE", eval("StartsWith(\"abc\",\"ab\")"));
		assertThrows(FormulaException.class, () -> eval("Nope(1)"));
	}

	@Test
	void namesAreSolvedAndTypedByContent() throws Exception
	{
		VarSolver v = name -> name.equals("n") ? "21" : name.equals("s") ? "\"hi\"" : null;
		assertEquals("42", eval("n*2", v));
		assertEquals("hi!", eval("'s'+\"!\"", v));
		assertThrows(FormulaException.class, () -> eval("x+1", v));
		assertThrows(FormulaException.class, () -> eval("n+1"));
	}

	@Test
	void typeErrorsRaise()
	{
		assertThrows(FormulaException.class, () -> eval("TRUE+1"));
		assertThrows(FormulaException.class, () -> eval("\"a\"-1"));
		assertThrows(FormulaException.class, () -> eval("1/0"));
	}
}

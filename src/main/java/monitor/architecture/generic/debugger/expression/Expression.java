package monitor.architecture.generic.debugger.expression;

/** A breakpoint's condition; the empty expression always holds. */
public class Expression
{
	private final String text;

	public Expression(String text)
	{
		this.text = text == null ? "" : text;
	}

	/** The expression on one line, as typed; empty when there is none. */
	public String getSingleLineExpressionString()
	{
		return text.replaceAll("\\s+", " ").trim();
	}
}

/*
 * Splits the input once, in the constructor, into a Vector of tokens, then returns them in order
 * through an Enumeration while remaining counts down.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/* Splits a string into tokens on a single delimiter character. */
public final class Tokenizer
{
	public int remaining;
	public Vector tokens;
	public Enumeration tokenEnumeration;

	public Tokenizer (String input, char delim)
{
	remaining = 0;
	tokenize(input, delim);
}

private void tokenize(String input, char delim)
{
	tokens = new Vector();
  	int start = 0;
  	int end = input.indexOf(delim);

  	// For "a,,b," with ',' this yields "a", "", "b"; empty tokens between delimiters are kept.
  	while (end >= 0 )
  	{
  		tokens.addElement(input.substring(start,end));
  		start = end + 1;
  		end = input.indexOf(delim, start);
  	}

  	// a trailing empty token is not kept
  	if (!input.substring(start).equals(""))
  		tokens.addElement(input.substring(start));

  	remaining = tokens.size();
  	tokenEnumeration = tokens.elements();
}

public final String nextToken()
{
	// Decremented before nextElement, so it still drops when no token is left and that call
	// throws.
	remaining--;
	return (String)tokenEnumeration.nextElement();
}

public final boolean hasMoreTokens()
{
	return tokenEnumeration.hasMoreElements();
}
}

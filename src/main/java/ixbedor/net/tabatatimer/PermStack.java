package ixbedor.net.tabatatimer;

import java.util.Vector;

/**
 * Holds string arrays in push order. The last pushed entry is the top.
 */
public class PermStack {   	
	
    // parameters
	Vector <String []> stack = new Vector <String []> ();
	
	// functions
	
	/** empties the stack */
	public void clear() 
	{
		stack.clear();
	}
	
	/** push one entry on the stack */
	public void push (String [] entry)
	{
		stack.add (entry);
	}
	
	/** get the current size of the stack */
	public int getSize()
	{
		return stack.size();
	}
	
	/** return entry i from stack or null */
	public String [] getEntryDirect (int i)
	{
		// Out-of-range indexes, including any index on an empty stack, return null instead of
		// throwing.
		if ((i < 0) || (i >= stack.size()))
			return null;
		else
			return (stack.get(i));			
	}
	
	/* return last entry on stack */
	public String [] getLastEntry()
    {
        if (stack.size() > 0)
            return (stack.get (stack.size() - 1));
        else
            return (null);
    }
	
	/* make two-dimensional list of Strings, with help of Vector object */
	public String [][] getAllFilenames ()
	{
		// Rows are the same arrays held by the stack, in push order. An empty stack gives a
		// zero-length table.
		int i, size = stack.size ();
		String [][] stringTable = new String [size][];	
		
		for (i = 0; i < size; i++) stringTable [i] = getEntryDirect (i);
		
		return (stringTable);		
		
	}
}

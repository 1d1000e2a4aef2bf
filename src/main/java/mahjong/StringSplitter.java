/*
 * Splits a string on a literal delimiter, which may be several characters long, into a Vector when
 * constructed. nextToken then hands the pieces out in order, and hasMoreTokens guards the cursor.
 */
package mahjong;

import java.util.Vector;

public class StringSplitter {
	
	private Vector parts;
	private int index = 0;	
	
	public StringSplitter(String source, String delimiter) {
		parts = split(source, delimiter);
	}
	
	public int count() {
		return parts.size();
	}

	public String nextToken() {
		return parts.elementAt(index++).toString();
	}

	public boolean hasMoreTokens() {
		if (index < this.count())
			return true;
		else
			return false;
	}
	
    private static Vector split(String original, String separator) 
    {  
        Vector nodes = new Vector(); 
        int i = 0;             
        int index = 0;          
        int length = separator.length();           
        int size = original.length(); 

        // An empty delimiter gives zero parts, so hasMoreTokens is false from the start.
        if (separator.length() == 0)
            return nodes;
        
        // On a match, the text since the last cut is stored and the scan jumps past the delimiter;
        // "a,,b" split on "," gives "a", "" and "b".
        while(i+length <= size)          
        {          
        	String sub = original.substring(i, i+length);
        	
            if(sub.equals(separator))          
            {   
            	String node = original.substring(index, i);
                nodes.addElement(node);
                index = i + length;
                i = index;
            }          
            else
                i++;
        }          
         
        // The tail after the last match is always added, so a source with no match gives one part
        // and a trailing delimiter gives a final empty string.
        String node = original.substring(index);
        nodes.addElement(node);
        return nodes;
    }
	
}

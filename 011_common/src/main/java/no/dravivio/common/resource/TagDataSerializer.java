/*
 * Writes a TagData tree as an ISO-8859-1 XML document, with one element per TagData carrying its
 * attributes, tab indentation and CRLF line ends. serialize builds the whole text in memory
 * through the recursive convertData before it opens the file. escapeAttribute is also used by
 * MenuResource when it writes menus.
 */
package no.dravivio.common.resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.Env;

public class TagDataSerializer
{
	private static final String NEWLINE = "\r\n";
	
	/**
	 * Starts at -1 so that the root element gets no tabs after convertData's first increment; each
	 * nested level then adds one tab.
	 */
	private int indentLevel = -1;
	
	public TagDataSerializer()
	{
	}
	
	/** Serialize the tag data to the filePath as a xml document */
	public void serialize(TagData data, String filePath) throws IOException
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		buffer.append(NEWLINE);
		
		convertData(data, buffer);
		
		// The file is opened only after the text is built, and the finally block closes it even if
		// the write fails.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
		try
		{
			bos.write(buffer.toString().getBytes("ISO-8859-1"));
			bos.flush();
		}
		finally
		{
			bos.close();
		}
	}
	
	static String escapeAttribute(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Ampersands are replaced first so the entities added next are not escaped again; for
		// example a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/** Appends the TagData as xml to the buffer */
	public void convertData(TagData data, StringBuffer buffer)
	{
		indentLevel++;
		
		Env attributes = data.getAttributes();
		
		indent(buffer);
		buffer.append("<");
		buffer.append(data.getTag());

		if (attributes != null)
		{
			Iterator keyIterator = data.getAttributes().keyIterator();
			String currentKey;
	
			while (keyIterator.hasNext())
			{
				currentKey = keyIterator.next().toString();
				buffer.append(" ");
				buffer.append(currentKey);
				buffer.append("=\"");
				// A null value comes back from escapeAttribute as null, and StringBuffer appends
				// it as the text null.
				buffer.append(escapeAttribute(attributes.getString(currentKey)));
				buffer.append("\"");
			}
		}
		
		ArrayList children = data.getChildren();
		
		// A null child list gives a self-closing tag, while an empty list gives an open and close
		// tag pair.
		if (children == null)
		{
			buffer.append("/>");
			buffer.append(NEWLINE);
		}
		else
		{
			buffer.append(">");
			buffer.append(NEWLINE);
			
			Iterator childIterator = children.iterator();
			while (childIterator.hasNext())
			{
				convertData((TagData) childIterator.next(), buffer);
			}
	
			indent(buffer);
			buffer.append("</");
			buffer.append(data.getTag());
			buffer.append(">");
			buffer.append(NEWLINE);
		}
		indentLevel--;
	}
	
	private void indent(StringBuffer buffer)
	{
		for (int i = 0; i < indentLevel; i++)
		{
			buffer.append("\t");
		}
	}
}

/*
 * Reads an XML property list from a URL into plain Java objects: the bytes are parsed into a DOM,
 * the /plist element is located, and plistRoot, plistObject, plistArray and plistDict recurse
 * through it. Dicts become Dictionary, arrays ArrayList, booleans Boolean, integers Integer, reals
 * Float, data byte arrays, and date, string and unknown elements their raw text. Non-element
 * children such as whitespace text are skipped at every level.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class PropertyList 
{

/*
	Every Property List file must contain exactly one <plist /> entry, which serves as the root of the XML structure.
	<plist> contains exactly one <dict />, <array /> or variable
	every <dict /> contains zero or more pairs of <key> and a corresponding variable
 */

    public static Object withContentsOfURL(URL url)
    {
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        Object done = null;
        if(data == null)
	        return done;

        XMLDOMParser parser = (XMLDOMParser) (new XMLDOMParser()).initWithData(data);

        Node plist = parser.nodeFromQuery("/plist");
        
        done = plistRoot(plist);
        if(done == null)
        	Helper.Log("The property file %s could not be read. Please check that your file is a valid plist.", url.getPath());

        return done;
    }
    /**
     * The first child element that converts to a non-null object becomes the root, and any
     * following siblings are ignored.
     */
    static
    Object plistRoot(Node plistNode)
    {
        Object done = null;
        
        if (plistNode != null && plistNode.getNodeType() == Node.ELEMENT_NODE 
        		&& plistNode.getNodeName().equals("plist"))
        {
            Node child = plistNode.getFirstChild();
            while (child != null)
            {
                Object obj = plistObject(child);
                if (obj != null)
                {
                    done = obj;
                    break;
                }
                child = child.getNextSibling();
            }
        }

        return done;
    }

    /**
     * Non-element nodes give null, which the callers use to skip whitespace text and comments.
     */
    static
    Object plistObject(Node objNode)
    {
        Object done = null;
        
        if (objNode != null && objNode.getNodeType() == Node.ELEMENT_NODE)
        {
            String type =  objNode.getNodeName();
            String content = objNode.getTextContent();
            if (type.equals("dict"))
            {
                done = plistDict(objNode);
            }
            else if (type.equals("array"))
            {
                done = plistArray(objNode);
            }
            else if (type.equals("false"))
            {
            	done = false;
            }
            else if (type.equals("true"))
            {
            	done = true;
            }
            else if (type.equals("integer"))
            {
                // Integer.parseInt throws NumberFormatException for text that is not a whole
                // number or lies outside the int range, and nothing here catches it.
                done = Integer.parseInt(content);
            }
            else if (type.equals("real"))
            {
                done = Float.parseFloat(content);
            }
            else if (type.equals("date"))
            {
                done = content;
            }
            else if (type.equals("data"))
            {
                // Whitespace is stripped first so that line-wrapped or indented base64 text
                // decodes.
                done = Base64.decode(content.replaceAll("\\s+", ""), Base64.DEFAULT);
            }
            else if (type.equals("string"))
            {
                done = content;
            }
            else
            {
            	done = content;
            	Helper.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", type, done);
            }
        }
        else
        {
        	done = null;
        }
        
        return done;
    }

    static 
    ArrayList plistArray(Node arrayNode)
    {
        ArrayList done = new ArrayList();

        Node child = arrayNode.getFirstChild();
        while (child != null)
        {
            Object obj = plistObject(child);
            if (obj != null)
                done.add(obj);
            child = child.getNextSibling();
        }
        
        return done;
    }

    /**
     * A key element is remembered until the next element converts to a non-null value. The pair is
     * then stored as value followed by key, the order handed to Dictionary.withObjectsAndKeys; for
     * example, <key>a</key><integer>1</integer> adds 1 and then "a". A value with no pending key
     * is dropped, and a null dictNode gives an empty dictionary.
     */
    static
    Dictionary plistDict(Node dictNode)
    {
        String key = null;

        ArrayList keyValuePairs = new ArrayList();
        Node child = null;
        if(dictNode != null)
        {
        	child = dictNode.getFirstChild(); 
        }
        
        while (child != null)
        {
        	if (child.getNodeType() == Node.ELEMENT_NODE)
        	{
	            Object value = null;
	            if (key == null && child.getNodeName().equals("key"))
	            {
	                key = child.getTextContent();
	            }
	            else
	                value = plistObject(child);
	            if (key != null && value != null)
	            {
	                keyValuePairs.add(value);
	                keyValuePairs.add(key);
	                key = null;
	            }
         	}
            child = child.getNextSibling();
        }

        return Dictionary.withObjectsAndKeys(keyValuePairs.toArray());
    }

}

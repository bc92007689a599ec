/*
 * Holds the result of ClonePageFactory.clone(): the copied tree, plus pairs of marker text and
 * copied section in the order they were met. Both lookups return the first match or null.
 */
package eu.elsavel.web.elements;

import eu.elsavel.collection.map.KeyVal;

import java.util.ArrayList;

public class ClonedPage
{
	protected HElement root;
	
	public HElement getRoot()
	{
		return root;
	}
	
	protected ArrayList<KeyVal<String, HElement>> jelToElem;
	
	public HElement getByIdentityJel(String str)
	{
		for(KeyVal<String, HElement> kv:jelToElem)
		{
			// This compares references, so an equal string built elsewhere finds nothing.
			if(kv.getKey() == str)
				return kv.getValue();
		}
		
		return null;
	}
	
	public HElement getByJel(String str)
	{
		for(KeyVal<String, HElement> kv:jelToElem)
		{
			if(str.equals(kv.getKey()))
				return kv.getValue();
		}
		
		return null;
	}
}

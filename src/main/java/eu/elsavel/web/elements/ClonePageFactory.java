/*
 * Holds a template HTML tree and makes copies of it, either whole or one named section at a time.
 * The constructor walks the tree once. For each element whose isJelolo() is true, it records that
 * element's text in jels, and the pair of that text and the element's first child in parts.
 * clone() copies the whole tree, puts a copy of each marker's first child in the marker's place,
 * and lists those copies by marker text. directCloneSubSection copies one recorded section, or the
 * whole tree, without that substitution.
 */
package eu.elsavel.web.elements;

import eu.elsavel.collection.map.KeyVal;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.semantic.references.MayNotNull;
import eu.elsavel.semantic.references.MayNull;

import java.util.ArrayList;

/**
 * Ez az objektum tárolja weben megjelenő html-t és tudja az oldal egy részét lemásolni
 * Ami alapból nem tőlle származik az nem kerül lemásolásra
 * A bejelöltek utáni huzavonal resz lesz lemásolva.
 */
public class ClonePageFactory
{
	protected ArrayList<String> jels = new ArrayList<String>();
	
	protected HElement root;
	
	public ClonePageFactory(HElement root)
	{
		if(root == null)
			throw new IllegalArgumentException("A gyökér elem nem lehet null!");
		
		//iterate thru elements
		jelIterator(root);
		
		this.root = root;
	}
	
	/**
	 * Returns the live template tree, so any change made to it alters every later copy.
	 */
	@Deprecated
	public HElement getDirectRoot()
	{
		return root;
	}
	
	@MayNull
	@Deprecated
	public HElement getDirectSubSection(String part)
	{
		for(KeyVal<String, HElement> kv:parts)
		{
			if(kv.getKey().equals(part))
			{
				return kv.getValue();
			}
		}
		
		return null;
	}
	
	protected ArrayList<KeyVal<String, HElement>> parts = new ArrayList<>();
	
	/**
	 * Walks the tree in pre-order. At construction every marker must have at least one child,
	 * because get(0) throws on an empty list. Markers nested inside a marker's subtree are
	 * recorded as well.
	 */
	protected void jelIterator(HElement e)
	{
		if(e.isJelolo())
		{
			jels.add(e.getText());
			parts.add(new KeyVal<>(e.getText(), e.getDirectSubelements().get(0)));
		}

		for(HElement el:e)
		{
			if(el != null)
			{
				jelIterator(el);
			}
		}
	}
	
	@Override
	public ClonedPage clone()
	{
		ClonedPage ret = new ClonedPage();
		
		ArrayList<KeyVal<String, HElement>> lista = new ArrayList<>();
		ret.root = internalDeepClone(root, lista);
		ret.jelToElem = lista;
		
		return ret;
	}

	protected HElement internalDeepClone(HElement elem, ArrayList<KeyVal<String, HElement>> lista)
	{
		HElement ret = elem.topLvlClone();
		
		HElement buf = null;
		
		for(HElement e:elem)
		{
			if(e != null)
			{
				// A marker is replaced by a copy of its first child only, so its other children
				// are dropped and a childless marker yields nothing. When lista is null, markers
				// are copied like any other element.
				if(lista != null && e.isJelolo())
				{
					if((buf = regAndInternalDeepCloneElement(e, lista)) != null)
						ret.addHElements(buf);	
				}
				else
				{
					ret.addHElements(internalDeepClone(e, lista));
				}
			}
		}
		
		return ret;
	}
	
	protected HElement regAndInternalDeepCloneElement(HElement elem, ArrayList<KeyVal<String, HElement>> lista)
	{
		HElement e1 = elem.moreElements.size() > 0 ? elem.moreElements.get(0) : null;
		
		if(e1 == null)
			return null;
		
		e1 = internalDeepClone(e1, lista);
		lista.add(new KeyVal<>(elem.getText(), e1));
		return e1; 
	}
	
	@MayNull
	public HElement directCloneSubSection(@MayNull String section)
	{
		if(section == null)
		{
			return internalDeepClone(root, null);
		}
		
		for(KeyVal<String, HElement> e:parts)
		{
			if(section.equals(e.getKey()))
			{
				return internalDeepClone(e.getValue(), null);	
			}
		}
		return null;
	}
	
	@MayNotNull
	public HElement directCloneSubSectionOrFullDocument(@MayNull String section)
	{
		HElement ret = directCloneSubSection(section);
		if(ret == null)
			return directCloneSubSection(null);
			
		return ret;
	}

	
	/**
	 * Returns the stored String object that is equal to str, or null if there is none; a null str
	 * throws. That object is the same marker text that clone() uses as a key, as long as the
	 * marker's text has not been replaced.
	 */
	public String getIdenetityByString(String str)
	{
		for(String s:jels)
		{
			if(str.equals(s))
				return s;
		}
		
		return null;
	}
	
	public String[] getIdenetitySzekcio()
	{
		return jels.toArray(Mirror.emptyStringArray);
	}

	@Override
	public String toString()
	{
		return "ClonePageFactory: "+root;
	}
}

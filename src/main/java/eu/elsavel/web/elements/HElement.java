/*
 * A mutable HTML element tree. Each node holds a tag name, attributes, optional text, ordered
 * children and an optional render modifier. Most setters return this so that calls can be chained.
 * append() writes the start tag with escaped attributes, then the raw text, then the children
 * recursively, then the end tag, and calls the modifier's hooks between these steps. Three clone
 * methods differ in depth: topLvlClone copies the node without children, deepClone copies the
 * whole subtree, and directCloneAs shares the children.
 */
package eu.elsavel.web.elements;

import eu.elsavel.collection.map.SmallMap;
import eu.elsavel.interfaces.simple.publish.SimplePublish1;
import eu.elsavel.io.ToAppendable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class HElement implements Iterable<HElement>, Serializable, ToAppendable
{
	private static final long serialVersionUID = -9119947808135670134L;
	
	public  interface PrototypeTag
	{
		public String getTagName();
	}
	
	public static class SimpleTag implements PrototypeTag
	{
		private final String name;
		
		public SimpleTag(String name)
		{
			// Passes the name through the validating constructor, so "DIV" is stored as "div" and
			// "my-tag" throws.
			this.name = new HElement(name).tagName;
		}
		
		@Override
		public String getTagName()
		{
			return name;
		}
		
	}
	
	public final String tagName;
	
	
	
	/**
	 * Always false here. ClonePageFactory treats an element that answers true as a section marker:
	 * its text names the section and its first child is the section content.
	 */
	public boolean isJelolo()
	{
		return false;
	}
	
	/**
	 * Children in render order. ClonePageFactory reads index 0 of this list directly.
	 */
	protected List<HElement> moreElements = new ArrayList<HElement>();
	
	protected String text;
	
	protected SmallMap<String, String> attributes = new SmallMap<String, String>();
	
	/**
	 * topLvlClone shares this with the clone, while deepClone and directCloneAs leave it unset.
	 */
	protected HElementRenderModifier modder;
	
	
	public static final HElement[] emptyhearr = new HElement[0];
	
	
	/**
	 * Skips the null check and the validation. The ignored argument only sets this signature apart
	 * from the public String constructor. Cloning uses this constructor to copy a tag name as it
	 * is, including null.
	 */
	protected HElement(String tagName, Object IGNORED)
	{
		this.tagName = tagName;
	}
	
	public HElement(PrototypeTag tag)
	{
		if(tag == null)
			throw new IllegalArgumentException("A TAG enum nem lehet null");
		
		this.tagName = tag.getTagName();
	}
	
	public HElement(String tagNev)
	{
		if(tagNev == null)
			throw new IllegalArgumentException("A TAG neve nem lehet null");
		
		tagNev = tagNev.toLowerCase();
		// The pattern allows an optional '!', then letters, then letters or digits. For example
		// "h1" and "!doctype" pass, while "1h" and "my-tag" throw.
		if(!Pattern.matches("!?[a-z]+[a-z0-9]*", tagNev))
			throw new IllegalArgumentException(tagNev+" érvénytelen tag név");
		
		this.tagName = tagNev;
	}
	
	public boolean hasAttribute(String attr)
	{
		if(attr == null)
			return false;
		
		// An attribute stored with a null value counts as absent here, yet append still writes its
		// bare name.
		return attributes.get(attr) != null;
	}
	
	public String getAttribute(String attr)
	{
		return attributes.get(attr);
	}
	
	public HElement addAttribute(String key,String value)
	{
		// A null value is kept, and append renders it as a bare name such as disabled.
		if(key != null)
			attributes.put(key, value);
		
		return this;
	}
	
	public HElement addNotNullValueAttribute(String key, String value)
	{
		if(key == null || null == value)
			return this;
		
		attributes.put(key, value);
		return this;
	}
	
	/**
	 * The glue is added only when a value already exists. For example, class "a" with glue " " and
	 * value "b" becomes "a b".
	 */
	public HElement glueToAttribute(String key, String glue, String value)
	{
		if(key == null || null == value)
			return this;
		
		String in = attributes.get(key);
		if(null == in)
			attributes.put(key, value);
		else
			attributes.put(key, in+glue+value);
		
		return this;
	}
	
	public HElement delAttribute(String key)
	{
		attributes.remove(key);
		return this;
	}
	
	public HElement appendAttributeString(String key, String appendVal)
	{
		if(appendVal == null || key == null)
			return this;
		
		String val = attributes.get(key);
		
		if(val == null)
		{
			attributes.put(key, appendVal);
			return this;
		}
		
		val += appendVal;
		
		attributes.put(key, val);
		
		return this;
	}
	
	public HElement appendAttributeStrings(String key, String... appendVal)
	{
		if(appendVal == null)
			return this;
		
		if(appendVal.length == 0)
			return this;
		
		if(appendVal.length == 1)
		{
			appendAttributeString(key, appendVal[0]);
			return this;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String inital = attributes.get(key);
		if(inital != null)
		{
			sb.append(inital);
		}
		
		for(int i=0;i<appendVal.length;i++)
		{
			if(appendVal[i] != null)
				sb.append(appendVal[i]);
		}
		
		attributes.put(key, sb.toString());
		
		return this;
	}
	
	/**
	 * Removes by index; an index outside the list throws IndexOutOfBoundsException.
	 */
	public HElement unsetChild(int i)
	{
		moreElements.remove(i);
		return this;
	}
	
	/**
	 * The separator is tied to the position of each value, not to whether a later value is
	 * present. For example, existing "a" with separator " " and values {"b","c"} gives "a b c",
	 * but {"b",null} gives "a b ".
	 */
	public HElement appendAttributeStringsSeparatedBy(String key, String sepatator, String... appendVal)
	{
		if(appendVal == null)
			return this;
		
		if(appendVal.length == 0)
			return this;
		
		if(appendVal.length == 1)
		{
			glueToAttribute(key, sepatator, appendVal[0]);
			return this;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String inital = attributes.get(key);
		if(inital != null)
		{
			sb.append(inital);
			sb.append(sepatator);
		}
		
		for(int i=0;i<appendVal.length;i++)
		{
			if(appendVal[i] != null)
			{
				sb.append(appendVal[i]);
				if(i != appendVal.length-1)
				{
					sb.append(sepatator);
				}
			}
		}
		
		attributes.put(key, sb.toString());
		
		return this;
	}
	
	public Iterable<Map.Entry<String, String>> getAttrs()
	{
		return attributes.entrySet();
	}
	
	public HElement setRenderModifier(HElementRenderModifier modder)
	{
		this.modder = modder;
		return this;
	}
	
	/**
	 * Returns the stored modifier; the argument is not read.
	 */
	public HElementRenderModifier getRenderModifier(HElementRenderModifier modder)
	{
		return this.modder;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// StringBuilder appends do not throw, so the catch is left empty.
		try
		{
			append(sb);
		}
		catch (IOException e)
		{
			
		}
		return sb.toString();
	}
	
	public boolean hasCloseTag()
	{
		if(tagName == null)
			return false;
		
		// Tags that start with '!', such as "!doctype", get neither an end tag nor the "/>" form.
		return tagName.charAt(0) != '!';
	}
	
	/**
	 * Static defaults shared by every element that renders through append(app); changing them
	 * changes all such output.
	 */
	protected static String lvl = "\t";
	protected static String eol = "\n";
	
	public void append(Appendable app) throws IOException
	{
		append(app, "", HElement.lvl, HElement.eol);
	}

	/**
	 * crnt is the indent written before this element, and children get crnt+lvl. A null crnt
	 * writes the subtree with no indents and no line breaks. If the modifier's first hook returns
	 * false, the whole element is skipped, including its children and end tag.
	 */
	public void append(Appendable app, String crnt, String lvl, String EOL) throws IOException
	{
		if(modder != null && !modder.beforeStartTagAppend(this, app,  crnt, lvl, EOL))
			return;
		
		if(crnt != null)
			app.append(crnt);
		
		if(tagName != null)
		{
			app.append('<');
			app.append(tagName);
		
			if(attributes.size() > 0)
			{
				Iterator<String> it = attributes.getKeyIterator().iterator();
				
				String key = null;
				
				while(it.hasNext())
				{
					key = it.next();
					
					app.append(' ');
					app.append(key);
					
					String val = attributes.get(key);
					
					if(val != null)
					{
						app.append("=\"");
						appendAttributeValue(app, val);
						app.append('"');
					}
				}
			}
		}
		
		final boolean hasCloseTag  = hasCloseTag();
		// Only in indented mode, and only when there are children, does the output break the line
		// after ">" and indent the end tag, so an element with text only stays on one line.
		boolean notJustText = moreElements.size() > 0 && crnt != null ;
		
		// An element with no children, no text and a normal tag closes itself, so new
		// HElement("div") renders as "<div/>". Text set to "" is enough to get a start and end tag
		// pair instead.
		if(moreElements.size() == 0 && hasCloseTag  && text == null)
		{
			app.append("/>");
			if(crnt != null)
				app.append(EOL);
			return;
		}
		
		// A null tag name, possible only through the protected constructor, writes just the text
		// and children.
		if(tagName != null)
		{
			app.append(">");
		}
		
		if(notJustText)
		{
			app.append(EOL);
		}
		
		if(modder != null)
		{
			modder.beforeTextAppend(this, app);
		}
		
		// Text is written unescaped, unlike attribute values, so markup in text stays markup.
		if(text != null)
		{
			app.append(text);
		}
		
		if(modder != null)
		{
			modder.beforeSubelementsAppend(this, app);
		}
		
		if(crnt == null)
		{
			for(HElement e:moreElements)
			{
				e.append(app, null, lvl, EOL);
			}
		}
		else
		{
			// crnt is non-null on this path. For example, root indent "" with lvl "\t" puts the
			// children at "\t" and the grandchildren at "\t\t".
			String nxt = crnt == null ? null : crnt+lvl;
			for(HElement e:moreElements)
			{
					e.append(app, nxt, lvl, EOL);
			}
		}
		
		if(modder != null)
		{
			modder.beforeEndTagAppend(this, app);
		}
		
		if(hasCloseTag)
		{
			if(notJustText)
			{
				app.append(crnt);
			}
			
			app.append("</");
			app.append(tagName);
			app.append(">");
		}
		
		if(crnt != null)
			app.append(EOL);
		
		if(modder != null)
		{
			modder.afterCloseTagAppend(this, app);
		}
	}
	
	private static void appendAttributeValue(Appendable app, String val) throws IOException
	{
		// Escaped one character at a time, so an existing "&amp;" becomes "&amp;amp;".
		for(int i=0;i<val.length();i++)
		{
			char c = val.charAt(i);
			switch(c)
			{
				case '&': app.append("&amp;"); break;
				case '"': app.append("&quot;"); break;
				case '<': app.append("&lt;"); break;
				case '>': app.append("&gt;"); break;
				default: app.append(c);
			}
		}
	}
	
	public HElement addHElements(HElement... elems)
	{
		if(elems == null)
			return this;
		
		for(int i=0;i<elems.length;i++)
		{
			if(elems[i] != null)
				moreElements.add(elems[i]);
		}
		
		return this;
	}
	
	public HElement addHElements(Collection<HElement> elems)
	{
		if(elems == null)
			return this;
		
		for(HElement e:elems)
		{
			if(e != null)
				moreElements.add(e);
		}
		
		return this;
	}
	
	/**
	 * Java picks this overload over the varargs one when a single element is passed.
	 */
	public HElement addHElements(HElement elems)
	{
		if(elems != null)
			moreElements.add(elems);
		
		return this;
	}
	
	public int sizeSubElements()
	{
		return moreElements.size();
	}

	/**
	 * Returns this element and every descendant in pre-order. The contains check visits a node
	 * that is reached twice only once, and it makes the walk quadratic in the number of nodes.
	 */
	public HElement[] getAllSubElements()
	{
		if(moreElements == null)
			return new HElement[]{this};
		
		ArrayList<HElement> elemz = new ArrayList<HElement>();
		getAllSubElements(elemz);
		
		return elemz.toArray(emptyhearr);
	}
	
	protected void getAllSubElements(ArrayList<HElement> elemz)
	{
		elemz.add(this);
		
		if(moreElements == null)
			return;
		
		for(HElement e:moreElements)
		{
			if(!elemz.contains(e))
			{
				e.getAllSubElements(elemz);
			}	
		}
	}
	
	/**
	 * Checks by equals among the direct children only; null entries and an empty array are
	 * ignored, so the result is true.
	 */
	public boolean hasHElements(HElement... elems)
	{
		if(moreElements == null || elems == null)
			return false;
		
		for(int i=0;i<elems.length;i++)
			if(elems[i] != null && !moreElements.contains(elems[i]))
				return false;
		
		return true;
	}
	
	public HElement delHElements(HElement... elems)
	{
		if(moreElements == null || elems == null)
			return this;
		
		for(int i=0;i<elems.length;i++)
			if(elems[i] != null)
				moreElements.remove(elems[i]);
		
		return this;
	}
	
	/**
	 * A null array leaves the children unchanged instead of clearing them.
	 */
	public HElement setHElements(HElement... elems)
	{
		if(moreElements == null || elems == null)
			return this;
		
		moreElements.clear();
		return addHElements(elems);
	}
	
	public HElement unsetChilds()
	{
		moreElements.clear();
		return this;
	}
	
	public HElement setText(String str)
	{
		text = str;
		return this;
	}
	
	/**
	 * Even an empty array sets text to "" when it was null, and from then on the element no longer
	 * renders as "<tag/>".
	 */
	public HElement appendText(String... strs)
	{
		if(strs == null)
			return this;
		
		StringBuilder sb = new StringBuilder();
		if(text != null)
			sb.append(text);
		
		for(int i=0;i<strs.length;i++)
		{
			if(strs[i] != null)
				sb.append(strs[i]);
		}
	
		text = sb.toString();
		return this;
	}
	
	public String getText()
	{
		return text;
	}
	
	/**
	 * Copies the tag, the text and the attribute map, shares the modifier, and leaves out the
	 * children. The result is a plain HElement even when this object is a subclass.
	 */
	public HElement topLvlClone()
	{
		HElement ret = new HElement(tagName, null);
		ret.text = text;
		ret.attributes = attributes.clone();
		ret.modder = modder;
		
		return ret;
	}
	
	/**
	 * Copies the whole subtree recursively into fresh attribute maps, filled entry by entry. The
	 * modifier is not copied.
	 */
	public HElement deepClone()
	{
		HElement ret = new HElement(tagName, null);
		ret.text = text;
		
		if(attributes != null)
		{
			ret.attributes = new SmallMap<String, String>();

			if(attributes.size() > 0)
			{
				for(Map.Entry<String, String> ss:attributes.entrySet())
				{
					ret.attributes.put(ss.getKey(), ss.getValue());
				}
			}
		}
		
		if(moreElements != null)
		{
			for(HElement e:moreElements)
			{
				ret.addHElements(e.deepClone());
			}
		}
		
		return ret;
	}
	
	/**
	 * The new tag name is not validated. The children are the same objects as this element's, so a
	 * change to a child shows in both trees.
	 */
	public HElement directCloneAs(String tagName)
	{
		HElement ret = new HElement(tagName, null);
		ret.text = text;
		
		if(attributes != null)
		{
			ret.attributes = attributes.clone();
		}
		
		if(moreElements != null)
		{
			ret.addHElements(moreElements.toArray(HElement.emptyhearr));
		}

		return ret;
	}
	
	public boolean hasMoreHElements()
	{
		if(moreElements != null)
			return moreElements.size() > 0;
		
		return false;
	}
	
	public enum SliderSelectType
	{
		value,
		range
	}
	
	public enum SliderOrientation
	{
		horizontal,
		vertical;
	}
	
	/**
	 * Overwrites any existing class with "EXEC" and encodes the enums by ordinal. For example, min
	 * 0, max 100, range, vertical, 10, 90 gives
	 * {'action':'regSlider','min':0,'max':100,'ori':1,'sel':1,'s1':10,'s2':90}, so reordering
	 * either enum changes the numbers emitted.
	 */
	public HElement slider(int min, int max, SliderSelectType seltype, SliderOrientation oritype, int start1, int start2)
	{
		if(seltype == null)
			throw new IllegalArgumentException("A kiválasztás típusa nem lehet null!");
		if(oritype == null)
			throw new IllegalArgumentException("A elrendezés típusa nem lehet null!");
		
		addAttribute("class", "EXEC");
		addAttribute("data-exec", "{'action':'regSlider','min':"+min+",'max':"+max+",'ori':"+oritype.ordinal()+",'sel':"+seltype.ordinal()+",'s1':"+start1+",'s2':"+start2+"}");
		return this;
	}
	
	/**
	 * Returns the live list, so changes made through it change this element.
	 */
	public List<HElement> getDirectSubelements()
	{
		return moreElements;
	}
	

	/**
	 * This and the two methods below replace the whole class attribute, so calling two of them
	 * keeps only the last marker class.
	 */
	public HElement draggable()
	{
		addAttribute("class", "LFDA");
		return this;
	}
	
	public HElement droppable()
	{
		addAttribute("class", "LFDO");
		return this;
	}
	
	public HElement sortable()
	{
		addAttribute("class", "SORT");
		return this;
	}
	
	private static final Iterator<HElement> nullIterator = new Iterator<HElement>()
	{
		@Override
		public boolean hasNext()
		{
			return false;
		}

		@Override
		public HElement next()
		{
			return null;
		}

		@Override
		public void remove() {}
	};
	
	@Override
	public Iterator<HElement> iterator()
	{
		if(moreElements == null)
			return nullIterator;
		
		// Reads by index from the live list and checks its size on every call, so children added
		// during iteration are seen. remove() steps the index back so that next() still returns
		// the following child. Calling next() past the end throws IndexOutOfBoundsException.
		return new Iterator<HElement>()
		{
			int it = 0;
			
			@Override
			public boolean hasNext()
			{
				return it < moreElements.size();
			}

			@Override
			public HElement next()
			{
				return moreElements.get(it++);
			}

			@Override
			public void remove()
			{
				moreElements.remove(--it);
			}
		};
	}

	public HElement getElementById(String id)
	{
		return HElementTools.findElementById(this,id);
	}

	/**
	 * Inserts at index 0, so this child renders before all existing ones.
	 */
	public void addFirstChild(HElement e)
	{
		if(null != e)
			moreElements.add(0, e);
	}

	/**
	 * Pre-order: the modifier sees a node before its children, so it may replace that node's own
	 * children before they are visited. If it changes a parent's child list while that parent's
	 * children are being visited, the ArrayList iterator throws ConcurrentModificationException.
	 */
	public void applyOnTree(SimplePublish1<HElement> modifier)
	{
		modifier.publish(this);
		for(HElement c:moreElements)
			c.applyOnTree(modifier);
	}
}

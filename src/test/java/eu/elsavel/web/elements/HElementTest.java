/*
 * Tests the HElement tree. It checks how elements render as indented markup, how a render modifier
 * leaves a subtree out, that a deep clone is independent of the original, lookup by id, removal
 * through the iterator, and ClonePageFactory finding a marked section in a cloned page.
 */
package eu.elsavel.web.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import eu.elsavel.interfaces.simple.publish.SimplePublish1;

import java.util.Iterator;

import org.junit.Test;

public class HElementTest
{
	@Test
	public void rendersIndentedTreeWithEscapedAttributesInOrder()
	{
		HElement div = new HElement("DIV").addAttribute("title", "a<b & \"c\"").addAttribute("class", "x")
			.addHElements(new HElement("p").setText("hi <b>"), new HElement("br"));
		// The tag DIV prints as div and attributes keep the order they were added in. Quotes, <
		// and & are escaped in attribute values but not in text, an element with no content closes
		// itself, and each child is indented by one tab.
		assertEquals("<div title=\"a&lt;b &amp; &quot;c&quot;\" class=\"x\">\n\t<p>hi <b></p>\n\t<br/>\n</div>\n", div.toString());
	}
	
	@Test
	public void modifierSkipsSubtreeAndClonesAreIndependent()
	{
		HElement hidden = new HElement("span").setText("secret");
		HElement root = new HElement("div").addHElements(new HElement("p").setText("shown"), hidden);
		// A modifier that returns false for the span leaves the span and its text out of the
		// output.
		hidden.setRenderModifier(new HElementRenderModifierSimple()
		{
			@Override
			public boolean modifiyMe(HElement e)
			{
				return false;
			}
		});
		assertEquals("<div>\n\t<p>shown</p>\n</div>\n", root.toString());
		
		// The clone renders the span, so the modifier is not carried into the clone.
		HElement clone = root.deepClone();
		clone.applyOnTree(new SimplePublish1<HElement>()
		{
			@Override
			public void publish(HElement e)
			{
				e.addAttribute("data-x", "1");
			}
		});
		assertEquals("<div data-x=\"1\">\n\t<p data-x=\"1\">shown</p>\n\t<span data-x=\"1\">secret</span>\n</div>\n", clone.toString());
		// Attributes added to the clone do not reach the original tree.
		assertNull(root.getAttribute("data-x"));
	}
	
	@Test
	public void getElementByIdFindsNestedElement()
	{
		HElement target = new HElement("b").addAttribute("id", "t");
		HElement root = new HElement("div").addHElements(new HElement("p").addAttribute("id", "p"), new HElement("p").addHElements(target));
		assertSame(target, root.getElementById("t"));
		// An id that no element has gives null.
		assertNull(root.getElementById("none"));
	}
	
	@Test
	public void iteratorRemovesEachChildItVisits()
	{
		HElement ul = new HElement("ul").addHElements(new HElement("li"), new HElement("li"), new HElement("li"));
		int visited = 0;
		// visited counts the loop passes; removing during the loop must not skip any child, so all
		// 3 are visited and none are left.
		for(Iterator<HElement> it = ul.iterator();it.hasNext();visited++)
		{
			it.next();
			it.remove();
		}
		assertEquals(3, visited);
		assertEquals(0, ul.getDirectSubelements().size());
	}
	
	@Test
	public void clonePageFactoryClonesPageAndFindsMarkedSection()
	{
		HElement item = new HElement("li").setText("item");
		// The anonymous subclass marks this div through isJelolo, and its text "list" is the name
		// that getByJel looks it up by.
		HElement marker = new HElement("div")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isJelolo()
			{
				return true;
			}
		}.setText("list").addHElements(new HElement("ul").addHElements(item));
		HElement page = new HElement("body").addHElements(new HElement("h1").setText("title"), marker);
		
		ClonedPage cloned = new ClonePageFactory(page).clone();
		HElement section = cloned.getByJel("list");
		// The element found renders as the marker's ul, with an li that is a new object.
		assertEquals("<ul>\n\t<li>item</li>\n</ul>\n", section.toString());
		assertNotSame(item, section.getDirectSubelements().get(0));
		// The found element is the one standing at the marker's position, index 1, under the
		// cloned root.
		assertSame(section, cloned.getRoot().getDirectSubelements().get(1));
		assertNull(cloned.getByJel("other"));
	}
}

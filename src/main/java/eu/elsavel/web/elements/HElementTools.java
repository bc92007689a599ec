package eu.elsavel.web.elements;

public class HElementTools
{
	/**
	 * The first element, root first and depth first, whose id attribute equals id; null when none.
	 */
	public static HElement findElementById(HElement root, String id)
	{
		if(null != id && id.equals(root.getAttribute("id")))
		{
			return root;
		}
		
		for(HElement e:root)
		{
			HElement ret = findElementById(e, id);
			if(null != ret)
			{
				return ret;
			}
		}
		return null;
	}
}

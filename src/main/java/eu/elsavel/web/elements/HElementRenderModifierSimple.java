package eu.elsavel.web.elements;

public abstract class HElementRenderModifierSimple implements HElementRenderModifier
{
	/**
	 * Returning false skips the element and its subtree. The other hooks do nothing.
	 */
	public abstract boolean modifiyMe(HElement e);
	
	@Override
	public boolean beforeStartTagAppend(HElement e, Appendable modder,String s1, String s2, String eol)
	{
		return modifiyMe(e);
	}

	@Override
	public void beforeTextAppend(HElement e, Appendable modder) {}

	@Override
	public void beforeSubelementsAppend(HElement e, Appendable modder) {}

	@Override
	public void beforeEndTagAppend(HElement e, Appendable modder) {}

	@Override
	public void afterCloseTagAppend(HElement e, Appendable modder) {}
}

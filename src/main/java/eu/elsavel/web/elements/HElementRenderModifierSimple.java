/*
 * Adapts HElementRenderModifier so that a subclass only decides, through modifiyMe, whether an
 * element is written. A false result suppresses the element and its children, and every other hook
 * does nothing.
 */
package eu.elsavel.web.elements;

public abstract class HElementRenderModifierSimple implements HElementRenderModifier
{
	public abstract boolean modifiyMe(HElement e);
	
	@Override
	public boolean beforeStartTagAppend(HElement e, Appendable app,String crnt, String lvl, String EOL)
	{
		return modifiyMe(e);
	}

	@Override
	public void beforeTextAppend(HElement e, Appendable app) {}

	@Override
	public void beforeSubelementsAppend(HElement e, Appendable app) {}

	@Override
	public void beforeEndTagAppend(HElement e, Appendable app) {}

	@Override
	public void afterCloseTagAppend(HElement e, Appendable app) {}
}

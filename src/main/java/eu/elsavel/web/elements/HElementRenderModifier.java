package eu.elsavel.web.elements;

/**
 * Hooks run in declaration order, and a self-closing element gets only the first.
 * beforeStartTagAppend receives the current indent, the per-level indent and the line end.
 */
public interface HElementRenderModifier
{
	/**
	 * Ha false-t ad vissza, az elem (és a gyerekei) nem kerül kiírásra.
	 */
	public  boolean beforeStartTagAppend(HElement e, Appendable app, String crnt, String lvl, String EOL);
	
	public void beforeTextAppend(HElement e, Appendable app);
	public void beforeSubelementsAppend(HElement e, Appendable app);
	
	public void beforeEndTagAppend(HElement e, Appendable app);
	
	public void afterCloseTagAppend(HElement e, Appendable app);
}

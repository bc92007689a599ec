package eu.elsavel.web.template;

public interface TemplateManager
{
	/**
	 * The template of that name, null when there is none.
	 */
	public Template getTemplate(String name);
}

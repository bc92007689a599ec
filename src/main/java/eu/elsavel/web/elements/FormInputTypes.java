/*
 * Lists HTML input type values. Each typeName is the constant's own name, except datetime_local,
 * whose argument supplies the hyphenated form that a Java identifier cannot hold.
 */
package eu.elsavel.web.elements;

public enum FormInputTypes 
{
	text,
	password,
	radio,
	checkbox,
	button,
	color,
	date,
	datetime,
	datetime_local("datetime-local"),
	email,
	month,
	number,
	range,
	search,
	tel,
	time,
	url,
	week,
	submit,
	reset,
	select;
	
	protected final String typeName;
	
	FormInputTypes(String typeName)
	{
		this.typeName = typeName;
	}
	
	FormInputTypes()
	{
		this.typeName = name();
	}
	
	public String getTypeName()
	{
		return typeName;
	}
}

/*
 * Takes one value of type A and returns nothing.
 */
package eu.elsavel.interfaces.simple.publish;

public interface SimplePublish1<A>
{
	public void publish(A a);
}

/*
 * Takes values of types A and B and returns nothing.
 */
package eu.elsavel.interfaces.simple.publish;

public interface SimplePublish2<A, B>
{
	public void publish(A a, B b);
}

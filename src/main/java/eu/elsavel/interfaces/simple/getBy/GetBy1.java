/*
 * A function from one argument of type A to a result R.
 */
package eu.elsavel.interfaces.simple.getBy;

public interface GetBy1<R, A>
{
	public R getBy(A a);
}

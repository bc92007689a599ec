/*
 * A function from arguments of types A and B to a result R.
 */
package eu.elsavel.interfaces.simple.getBy;

public interface GetBy2<R, A, B>
{
	public R getBy(A a, B b);
}

/*
 * A Step that carries a method name, such as "pkg.Class.inner".
 */
package valvadex.lang.step;

public class MethodStep extends Step {
	public String method;
}

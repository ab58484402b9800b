package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A weave class: merged into the class of the same name, or of {@link #name}, or of each class under {@link #prefix}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Weaving {
	/**
	 * Lowercased on read; the value ignore leaves the class out of its package.
	 */
	String match() default "class";

	/**
	 * Dots become slashes, so a.b.C targets a/b/C.
	 */
	String name() default "";

	String prefix() default "";
}

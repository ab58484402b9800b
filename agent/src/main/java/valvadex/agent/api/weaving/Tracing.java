package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The woven method runs as a transaction (tx "service" or "http"), or as a method step of one (no tx). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tracing {
	/**
	 * Matched without regard to case. Unset, or any value but http or service, makes a method
	 * step.
	 */
	String tx() default "";
}

/*
 * An annotation kept at runtime so reflection can read its string value, which defaults to empty.
 */
package app.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@RuntimeAnnotation
public @interface DefaultValue {
	String value() default "";
}

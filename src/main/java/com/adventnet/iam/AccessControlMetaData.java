package com.adventnet.iam;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Access-control marks of the user API, for the server's checks. The args codes give, per
 * parameter: -1 not checked, 1 a ZUID, 2 an org id, 3 a UserEmail, 4 an email id.
 */
public class AccessControlMetaData
{
	/** The API checks every method that carries no other mark as the user's own. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface userdefault {}

	/** An org admin may call it for the users of the org. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface useradmin
	{
		int[] args() default {};
	}

	/** Checked by the arguments marked in args. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface usercustom
	{
		int[] args() default {};
	}

	/** No access check. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface skipaccesscheck {}

	/** Only an IAM admin may call it. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface iamadmin {}
}

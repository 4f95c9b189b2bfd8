/*
 * Holds one class-map entry: the class name, its superclass name and a table of member flags keyed
 * by field name or by method name plus descriptor. ClassMap fills the table and find reads it.
 */
package blues;

import java.util.HashMap;

/** One class of the class map: its name, its superclass name and the flags of its members */
public class ClassInfo
{
	/** Class name */
	String name;
	/** Superclass name, empty for none */
	String superName;
	/** Member flags by key */
	HashMap<String, Integer> members = new HashMap<String, Integer>();

	/** Construct info of specified class */
	ClassInfo(String className, String superClassName)
	{
		name = className;
		superName = superClassName;
	}

	/**
	 * Get flags of a member. The key is a field name, or a method name with its descriptor, such
	 * as "foo(J[B)I". Flag 0x200 marks a trapped method with a glue method, flag 8 a static one.
	 * 
	 * @param key member key
	 * @return member flags, or 0 if the class has no such member
	 */
	public int find(String key)
	{
		Integer flags = members.get(key);
		// An absent key reads as 0, so callers can test flag bits without a null check.
		return (flags == null) ? 0 : flags.intValue();
	}
}

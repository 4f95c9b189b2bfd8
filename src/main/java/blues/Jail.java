package blues;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.SecureRandom;

/** Holder of class map and tester of visibility of class members */
public class Jail
{
	/**
	 * Null until setMap succeeds; a failed parse sets it back to null.
	 */
	private static ClassMap map;
	
	static private String cookie;

	/**
	 * Always 16 characters starting with 'f': the hex of a random long is padded with 'z' and cut.
	 * For example, hex "3a" gives "f3azzzzzzzzzzzzz". It is generated once per class load.
	 */
	static
	{
		SecureRandom rand = new SecureRandom();
		cookie = "f" + Long.toHexString(rand.nextLong()) + "zzzzzzzzzzzzzzz";
		cookie = cookie.substring(0, 16);
	}

	public static ClassMap map()
	{ return map; }
	
	public static String cookie()
	{ return cookie; }
	
	/** Set class map from union jar entry payload */
	public static void setMap(byte[] bytes)
	{
		// A fresh map is filled by readExternal. On any exception it becomes null rather than
		// staying partly filled.
		map = new ClassMap(0);
		InputStream in = new ByteArrayInputStream(bytes);
		
		try
		{
			ObjectInputStream obj = new ObjectInputStream(in);
			map.readExternal(obj);
			in.close();
		}
		catch (Exception e)
		{ map = null; }
	}

	/** Check if the specified class is visible in the context of remoting */
	private static boolean isVisiblePackage(String className)
	{
		// no class name is not visible
		if (className == null)
			return false;

		// opaque classes used in remoting
		if (className.startsWith("sun.reflect."))
			return true;

		return false;
	}

	/** Check if class member is visible in the context of remoting */
	public static boolean IsVisibleMember(ClassInfo clazz, String name)
	{
		// Follows map.getSuper until it returns null. A non-zero find result in the class or any
		// listed ancestor makes the member visible.
		ClassMap map = map();

		// test for member of class and for members of all base classes
		for (ClassInfo cls = clazz; cls != null; cls = map.getSuper(cls))
			if (cls.find(name) != 0)
				return true;

		return false;
	}

	/** Check if the specified class name belongs to array class. Subclasses
	 * are not tested. */
	private static boolean isArrayClass(String className)
	{
		if (className == null)
			return false;

		if (className.length() < 1)
			return false;

		if (className.charAt(0) != '[')
			return false;

		return true;
	}

	/** Get index of actual class name inside array class name,
	 * or -1 if className is not an array class. */
	private static int arrayClassIndex(String className)
	{
		if (!isArrayClass(className))
			return -1;

		// Skips all leading '[': for "[[Lfoo.Bar;" the index stops at 2 and 3 is returned.
		// Primitive arrays such as "[I", and "[L;" with an empty name, give -1.
		int index;
		for (index = 1; index < className.length(); ++index)
		{
			if (className.charAt(index) != '[')
				break;
		}

		if (index + 2 >= className.length())
			return -1;

		if (className.charAt(index) != 'L')
			return -1;

		if (className.charAt(className.length()-1) != ';')
			return -1;

		return index + 1;
	}

	/** Modify class name to include jail brand, unless the class
	 * is in class map or visible.
	 * 
	 * @param className input className
	 * @return className, or "jail."+className
	 */
	public static String classNameAddJail(String className)
	{
		if (className == null)
			return null;

		String nclass;

		int arrIdx = arrayClassIndex(className);
		// The element name between 'L' and the final ';' is jailed, while the brackets and ';' are
		// kept. "[Lfoo.Bar;" becomes "[Ljail.foo.Bar;" when foo.Bar is not in the map. Primitive
		// arrays pass unchanged.
		if (arrIdx > 0) // keep array as array
			nclass = className.substring(0, arrIdx) + classNameAddJail0(className.substring(arrIdx, className.length() - 1)) +";";
		else if (isArrayClass(className)) // class is array, but non replaceable
			nclass = className;
		else
			nclass = classNameAddJail0(className);

		Log.log(Log.LOG_JAIL, new String[] {"c->j ", className, " -> ", nclass});
		
		return nclass;
	}

	/**
	 * Not idempotent: an already jailed name that is absent from the map gets a second "jail."
	 * prefix.
	 */
	private static String classNameAddJail0(String className)
	{
		// classes in class map are not jailed
		if (map.findEntry(className) != null)
			return className;

		// visible classes are not jailed
		if (isVisiblePackage(className))
			return className;

		// non-visible classes are jailed
		return "jail." + className;
	}

	/** Modify class name to remove jail brand.
	 * 
	 * @param className input className
	 * @return className without leading "jail."
	 */
	public static String classNameRemoveJail(String className)
	{
		if (className == null)
			return null;

		String nclass;

		int arrIdx = arrayClassIndex(className);
		if (arrIdx > 0) // keep array as array
			nclass = className.substring(0, arrIdx) + classNameRemoveJail0(className.substring(arrIdx, className.length() - 1)) +";";
		else if (isArrayClass(className)) // class is array, but non replaceable
			nclass = className;
		else
			nclass = classNameRemoveJail0(className);
		
		Log.log(Log.LOG_JAIL, new String[] {"c<-j ", nclass, " <- ", className});
		
		return nclass;
	}

	/** Remove jail from class name */
	private static String classNameRemoveJail0(String className)
	{
		// Strips one "jail." prefix only; names without it are returned unchanged.
		String nclass = className;
		
		if (nclass.startsWith("jail."))
			nclass = nclass.substring(5);
		
		return nclass;
	}

	/** Check if specified class path is jailed */
	public static boolean classNameIsJail(String className)
	{
		if (className == null)
			return false;

		// Only the plain prefix counts, so array names such as "[Ljail.foo.Bar;" give false.
		if (className.startsWith("jail."))
			return true;

		return false;
	}

	/** Modify package name to include jailed brand */
	public static String packageNameAddJail(String packageName)
	{
		if (packageName == null)
			return null;
		
		String nname;
		
		// The default package, named by the empty string, becomes "jail".
		if (packageName.length() == 0)
			nname = "jail";
		else
			nname = "jail." + packageName;
		
		Log.log(Log.LOG_JAIL, new String[] {"p->j ", packageName, " -> ", nname});
		
		return nname;
	}

	/** Modify package name to remove jailed brand */
	public static String packageNameRemoveJail(String packageName)
	{
		if (packageName == null)
			return null;

		String nname;
		
		// The bare "jail" package maps back to null, not to the empty string.
		if (packageName.equals("jail"))
			nname = null;
		else
		{
			nname = packageName;
			if (nname.startsWith("jail."))
				nname = nname.substring(5);
		}
		
		Log.log(Log.LOG_JAIL, new String[] {"p<-j ", nname, " <- ", packageName});
		
		return nname;
	}

	/** Short alias of classNameRemoveJail */
	public static String rJ(String path)
	{ return classNameRemoveJail(path); }
}

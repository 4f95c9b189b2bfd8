package blues;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Reflection
{
	/** Trap methods for getTrapMethod reflection. Maps original method to glue methods */
	static HashMap<Method, Method> trapMethods = new HashMap<Method, Method>();

	/** Get glue method for original, or null if none */
	public synchronized static Method getTrapMethod(Method original)
	{
		// quick remap and check for trapping needs
		{
			// A cached value equal to the original marks a method that needs no trap. Missing glue
			// classes or methods are not cached, so they are looked up and logged again on every
			// call.
			Method trap = trapMethods.get(original);
			if (trap != null)
				return (trap != original ? trap : null);
		}

		// not in cache, must find out
        ClassInfo ci = getClassInfo(original.getDeclaringClass());
		if (ci == null)
		{
			trapMethods.put(original, original);
			return null;
		}

		// make type:name
		String jvmname = getMethodName(original);

		// check for need of trapping
		int flags = ci.find(jvmname);

		// Methods not listed for the class are cached as untrapped. Listed methods without bit
		// 0x200 return null and are not cached.
		if (flags == 0)
		{
			trapMethods.put(original, original);
			return null;
		}

		// get glue method
		if ((flags & 0x200) != 0)
		{
            // The glue class is loaded by name through Reflection's own class loader.
            String gluename = "glue." + original.getDeclaringClass().getName();

			Class<?> gcl;
			try
			{ gcl = Class.forName(gluename); }
			catch (ClassNotFoundException nf)
			{
				Log.log(Log.LOG_ERROR, new String[]
						{ "Glue class not found for ", original.getDeclaringClass().getName() });
				return null;
			}

			// find glue method conveniently by types, first param added
			Class<?>[] orgparams = original.getParameterTypes();
			Class<?>[] trapparams;

			// With bit 8 clear, the glue method takes the receiver as an extra leading Object
			// parameter, so foo(int) is looked up as foo(Object, int).
			if ((flags & 8) == 0)
			{ // object method, first param added
				trapparams = new Class<?>[orgparams.length + 1];
				trapparams[0] = Object.class;
				System.arraycopy(orgparams, 0, trapparams, 1, orgparams.length);
			}
			else
			{ // else original
				trapparams = orgparams;
			}

			// find glue method, and add to cache if found it
			try
			{
                Method trap = gcl.getMethod(original.getName(), trapparams);
				trapMethods.put(original, trap);
				return trap;
			}
			catch (Exception e)
			{ Log.log(Log.LOG_ERROR, new String[] { "Glue method not found for ", original.toString() }); }
		}

		return null;
	}

	/** Get class info from class by its name */
	private static ClassInfo getClassInfo(Class clazz)
	{
		// Requires Jail.setMap to have succeeded.
		ClassMap map = Jail.map();
        return map.findEntry(clazz.getName());
	}

    /** Construct glue method name from method object */
    private static String getMethodName(Method meth) {
		// make type:name
        Class<?>[] params = meth.getParameterTypes();

        // Builds the descriptor used as the ClassInfo key: int foo(long, byte[]) gives
        // "foo(J[B)I".
        StringBuilder sb = new StringBuilder(0x100);
        sb.append(meth.getName());
        sb.append('(');
        for (int i = 0; i < params.length; ++i)
            sb.append(getJvmType(params[i]));
        sb.append(')');
        sb.append(getJvmType(meth.getReturnType()));

        return sb.toString();
    }
    
    /** Get jvm-short type name */
    private static String getJvmType(Class<?> clazz) {
        if (clazz.isPrimitive()) {
            if (clazz.equals(byte.class))
                return "B";
            else if (clazz.equals(char.class))
                return "C";
            else if (clazz.equals(double.class))
                return "D";
            else if (clazz.equals(float.class))
                return "F";
            else if (clazz.equals(int.class))
                return "I";
            else if (clazz.equals(long.class))
                return "J";
            else if (clazz.equals(short.class))
                return "S";
            else if (clazz.equals(boolean.class))
                return "Z";
            else if (clazz.equals(void.class))
                return "V";
        }

        // Array names keep their form with '.' turned into '/' and are not jailed. Other classes
        // are jailed, so foo.Bar outside the map becomes "Ljail/foo/Bar;".
        return clazz.isArray()
            ? clazz.getName().replace('.', '/')
            : "L" + Jail.classNameAddJail(clazz.getName()).replace('.', '/') + ";";
    }
}

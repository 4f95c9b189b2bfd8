/*
 * Tests how Jail uses the class map and how Reflection finds glue methods for trapped methods.
 * mapPayload writes three classes in the host's format. The tests load it with Jail.setMap, then
 * check that class and package names gain or lose the jail prefix, check member visibility, and
 * check which methods get a glue method. dropMap clears the map and the trap methods after each
 * test, so the next test starts with neither.
 */
package blues;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: the class map, jailed names and trapped methods */
class JailTest
{
	@AfterEach
	void dropMap()
	{
		Jail.setMap(new byte[0]);
		Reflection.trapMethods.clear();
	}

	/** Class map payload as the host writes it */
	static byte[] mapPayload() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeInt(3);
			writeClass(out, "blues.Base", "", "size", 1);
			// Flags: 0x200 marks get and lost as trapped, 0x208 marks stop as trapped and static,
			// and plain has only flag 1; the superclass blues.Base holds field size.
			writeClass(out, "blues.Trapped", "blues.Base", "get(J[B)I", 0x200, "stop()V", 0x208, "plain()I", 1, "lost()V", 0x200);
			// Unglued has a trapped static method, but no glue class exists for it.
			writeClass(out, "blues.Unglued", "", "run()V", 0x208);
		}
		return bytes.toByteArray();
	}

	static void writeClass(ObjectOutputStream out, String name, String superName, Object... members) throws IOException
	{
		out.writeUTF(name);
		out.writeUTF(superName);
		// Members alternate key and flags, so the count is half the array length: the four pairs
		// for blues.Trapped give 4.
		out.writeInt(members.length / 2);
		for (int i = 0; i < members.length; i += 2)
		{
			out.writeUTF((String) members[i]);
			out.writeInt((Integer) members[i + 1]);
		}
	}

	@Test
	void namesAreJailedUnlessMappedOrVisible() throws IOException
	{
		Jail.setMap(mapPayload());
		// foo.Bar is not in the map, so it gets the prefix; blues.Base is mapped and
		// sun.reflect.Proxy is left as it is.
		assertEquals("jail.foo.Bar", Jail.classNameAddJail("foo.Bar"));
		assertEquals("blues.Base", Jail.classNameAddJail("blues.Base"));
		assertEquals("sun.reflect.Proxy", Jail.classNameAddJail("sun.reflect.Proxy"));
		assertEquals("[[Ljail.foo.Bar;", Jail.classNameAddJail("[[Lfoo.Bar;"));
		assertEquals("[I", Jail.classNameAddJail("[I"));
		assertEquals("[[Lfoo.Bar;", Jail.classNameRemoveJail("[[Ljail.foo.Bar;"));
		assertEquals("foo.Bar", Jail.rJ("jail.foo.Bar"));
		assertTrue(Jail.classNameIsJail("jail.foo.Bar"));
		// The empty default package becomes jail itself, and removing the prefix from jail gives
		// null rather than an empty name.
		assertEquals("jail", Jail.packageNameAddJail(""));
		assertEquals("jail.foo", Jail.packageNameAddJail("foo"));
		assertNull(Jail.packageNameRemoveJail("jail"));
		assertEquals("foo", Jail.packageNameRemoveJail("jail.foo"));
		// The cookie is f followed by 15 characters drawn from hex digits and z.
		assertTrue(Jail.cookie().matches("f[0-9a-fz]{15}"));

		ClassInfo trapped = Jail.map().findEntry("blues.Trapped");
		// size is declared only on blues.Base, so its visibility on blues.Trapped comes through
		// the superclass entry.
		assertTrue(Jail.IsVisibleMember(trapped, "size"));
		assertFalse(Jail.IsVisibleMember(trapped, "none"));
	}

	@Test
	void cutPayloadLeavesNoMap() throws IOException
	{
		byte[] payload = mapPayload();
		// Dropping the last three bytes makes reading fail, and setMap then leaves no map at all
		// rather than a partial one.
		Jail.setMap(Arrays.copyOf(payload, payload.length - 3));
		assertNull(Jail.map());
	}

	@Test
	void trappedMethodsGetTheirGlueMethod() throws Exception
	{
		Jail.setMap(mapPayload());
		Method get = Trapped.class.getDeclaredMethod("get", long.class, byte[].class);
		// An instance method's glue takes the receiver as an extra first Object parameter, ahead
		// of the original parameters.
		assertEquals(glue.blues.Trapped.class.getMethod("get", Object.class, long.class, byte[].class),
			Reflection.getTrapMethod(get));
		// static: no receiver parameter
		assertEquals(glue.blues.Trapped.class.getMethod("stop"),
			Reflection.getTrapMethod(Trapped.class.getDeclaredMethod("stop")));
		// listed without 0x200, not listed, class not in the map
		assertNull(Reflection.getTrapMethod(Trapped.class.getDeclaredMethod("plain")));
		assertNull(Reflection.getTrapMethod(Trapped.class.getDeclaredMethod("hidden")));
		assertNull(Reflection.getTrapMethod(Object.class.getMethod("hashCode")));
	}

	@Test
	void missingGlueGivesNoTrap() throws Exception
	{
		Jail.setMap(mapPayload());
		// Both methods carry 0x200, yet Unglued has no glue class and glue.blues.Trapped has no
		// lost method, so neither gets a trap.
		assertNull(Reflection.getTrapMethod(Unglued.class.getDeclaredMethod("run")));
		assertNull(Reflection.getTrapMethod(Trapped.class.getDeclaredMethod("lost")));
	}
}

/** Mapped class with trapped methods; its glue is glue.blues.Trapped */
class Trapped
{
	/**
	 * The tests only look these methods up by reflection; their bodies are never called.
	 */
	int get(long a, byte[] b) { return 0; }
	static void stop() { }
	int plain() { return 0; }
	void hidden() { }
	void lost() { }
}

/** Mapped class with a trapped method and no glue class */
class Unglued
{
	static void run() { }
}

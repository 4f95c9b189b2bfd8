/*
 * Checks that a security check made on a container thread goes to that container's own security
 * manager. An exit refused there turns into an exception response, while a second container with
 * no manager runs its action normally. The finally block clears the system security manager and
 * closes the server, so later tests run without either.
 */
package blues;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Permission;
import org.junit.jupiter.api.Test;

/** Job 12: checks on container threads go to the container's security manager */
class SManagerTest
{
	@Test
	void refusedExitInActionGivesExceptionResponse() throws Exception
	{
		ServerTest.compileDisc();
		SecurityManager refuseExit = new SecurityManager()
		{
			@Override
			public void checkPermission(Permission p)
			{ }

			@Override
			public void checkExit(int status)
			{ throw new SecurityException("exit refused"); }
		};
		SManager.init();
		try
		{
			Server.setLocal(ServerTest::serve);
			int guarded = Server.createContainer();
			int open = Server.createContainer();
			Server.getContainer(guarded).securityManager = refuseExit;

			Blob r = ServerTest.exec(guarded, "disc.Echo.exit", ServerTest.request(1));
			assertEquals(Server.ACTION_EXCEPTION, r.id);
			assertEquals("java.lang.SecurityException", r.strings[0]);
			// a container without a security manager passes unchecked
			assertEquals(0x10000002, ServerTest.exec(open, "disc.Echo.hi", ServerTest.request(2)).id);
		}
		finally
		{
			// the test thread is outside containers, so this passes unchecked
			System.setSecurityManager(null);
			new ServerTest().closeServer();
		}
	}
}

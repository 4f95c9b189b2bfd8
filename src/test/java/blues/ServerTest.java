/*
 * Tests the server with the test playing the native host. compileDisc builds the disc classes Echo
 * and Plain from source into a temp folder and keeps their bytes in classes. serve answers
 * find-class requests from that table, either installed as the local host or called by
 * hostDeflated on a thread that polls the request queue and sends compressed code. exec runs an
 * action and waits on a future for its response. closeServer stops the polling host and resets the
 * server and the local host after each test.
 */
package blues;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 7: the test plays the native host */
class ServerTest
{
	/** Disc classes, served by the host and never on the test class path */
	static final String ECHO = """
		package disc;
		import blues.*;
		public class Echo {
			public static Action getAction(String name) {
				if (name.equals("none")) return null;
				return b -> {
					if (name.equals("fail")) throw new IllegalStateException("boom");
					if (name.equals("exit")) System.exit(3);
					Container my = Container.my();
					Blob r = new Blob();
					r.strings = new String[] {"AAAA", "" + my.id(), "" + (Container.getContainer(Echo.class.getClassLoader()) == my)};
					return r;
				};
			}
		}
		""";
	/**
	 * Filled once by compileDisc and read by serve from any thread; keys are full class names such
	 * as disc.Echo.
	 */
	static Map<String, byte[]> classes = new HashMap<>();
	/** The queue host answers while set */
	static volatile boolean hosting;

	@BeforeAll
	static void compileDisc() throws Exception
	{
		Path dir = Files.createTempDirectory("disc");
		Path echo = Files.writeString(dir.resolve("Echo.java"), ECHO);
		Path plain = Files.writeString(dir.resolve("Plain.java"), "package disc; public class Plain {}");
		// The compile class path is the folder or jar that holds Action, so Echo compiles against
		// the blues classes.
		String cp = Path.of(Action.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", cp, "-d", dir.toString(), echo.toString(), plain.toString()));
		for (String name : new String[] {"Echo", "Plain"})
			classes.put("disc." + name, Files.readAllBytes(dir.resolve("disc/" + name + ".class")));
	}

	@AfterEach
	void closeServer()
	{
		// Clearing hosting first lets the polling thread leave its loop within one 20 ms wait.
		hosting = false;
		Server.close();
		Server.reset();
		Server.local = null;
	}

	/** Answer a find-class request with stored class code, or no data for an unknown class */
	static Blob serve(Blob request)
	{
		Blob response = new Blob(request.id);
		// An unknown name leaves data null, which the class loader turns into
		// ClassNotFoundException.
		response.data = classes.get(request.strings[0]);
		return response;
	}

	/** Answer find-class requests from the queue, as the native host does, with deflated code */
	static void hostDeflated()
	{
		hosting = true;
		Thread host = new Thread(() -> {
			while (hosting)
			{
				// With nothing pending, waitRequest gives null after 20 ms, so the loop checks
				// hosting again at that rate.
				Blob request = Server.waitRequest(20);
				if (request == null)
					continue;
				Blob response = serve(request);
				if (response.data != null)
				{
					// The args {8, original length} mark the data as compressed for
					// ClientClassLoader, which inflates it back to that size.
					response.args = new int[] {8, response.data.length};
					response.data = rawDeflate(response.data);
				}
				Server.submitRespone(response);
			}
		});
		host.setDaemon(true);
		host.start();
	}

	static byte[] rawDeflate(byte[] data)
	{
		// true selects raw deflate, without the zlib header and checksum.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		// One deflate call fills a buffer 64 bytes larger than the input, which is room enough for
		// the class files and text used here; n is the count written.
		byte[] buf = new byte[data.length + 64];
		int n = deflater.deflate(buf);
		deflater.end();
		return Arrays.copyOf(buf, n);
	}

	/** Execute action and wait for the response */
	static Blob exec(int containerId, String name, Blob request) throws Exception
	{
		CompletableFuture<Blob> response = new CompletableFuture<>();
		// The callback completes the future and returns null; the 10 second limit makes a lost
		// response fail the test instead of hanging it.
		Server.execAction(containerId, name, request, r -> { response.complete(r); return null; });
		return response.get(10, TimeUnit.SECONDS);
	}

	static Blob request(int id, int... args)
	{
		Blob b = new Blob(id);
		b.args = args;
		return b;
	}

	/** Run the echo action in a new container whose transformer rewrites the class constant */
	static void assertEchoRunsInNewContainer() throws Exception
	{
		int id = Server.createContainer();
		// ISO-8859-1 maps each byte to one character and back, so swapping AAAA for the
		// same-length BBBB leaves every other byte and all lengths in the class file unchanged.
		Server.getContainer(id).addTransformer("disc.Echo", code -> {
			String s = new String(code, StandardCharsets.ISO_8859_1);
			return s.replace("AAAA", "BBBB").getBytes(StandardCharsets.ISO_8859_1);
		});
		Blob r = exec(id, "disc.Echo.hi", request(0x12));
		// 0x10000012 is the request id 0x12 with 0x10000000 set.
		assertEquals(0x10000012, r.id);
		// "true" shows that Echo's own loader maps back to the container running it.
		assertArrayEquals(new String[] {"BBBB", "" + id, "true"}, r.strings);
	}

	@Test
	void actionRunsInContainerFromHostClassesStoredOrDeflated() throws Exception
	{
		Server.setLocal(ServerTest::serve);
		assertEchoRunsInNewContainer();

		// the queue host serves deflated code with args {8, size}
		Server.local = null;
		// Each check creates a new container, so Echo is loaded again through the queue instead of
		// coming from the first container's loader.
		hostDeflated();
		assertEchoRunsInNewContainer();
	}

	@Test
	void failingActionsGiveExceptionResponses() throws Exception
	{
		Server.setLocal(ServerTest::serve);
		int id = Server.createContainer();
		// Each case fails at a different step: the class is not served, the name has no dot to
		// split, Plain has no getAction, getAction returns null, or the action itself throws.
		String[][] cases = {
			{"disc.Missing.hi", "java.lang.ClassNotFoundException"},
			{"nodot", "java.lang.StringIndexOutOfBoundsException"},
			{"disc.Plain.hi", "java.lang.NoSuchMethodException"},
			{"disc.Echo.none", "java.lang.NullPointerException"},
			{"disc.Echo.fail", "java.lang.IllegalStateException"}};
		for (String[] c : cases)
		{
			Blob r = exec(id, c[0], request(0x34));
			assertEquals(Server.ACTION_EXCEPTION, r.id, c[0]);
			// The exception response carries the request id in args[0], the exception class name
			// in strings[0], and data ending in a 0 byte.
			assertEquals(0x34, r.args[0]);
			assertEquals(c[1], r.strings[0]);
			assertEquals(0, r.data[r.data.length - 1]);
		}
		// strings[1] holds the exception message.
		assertEquals("boom", exec(id, "disc.Echo.fail", request(1)).strings[1]);
	}

	@Test
	void destroyRunsCleanupsLastInFirstOutOnContainerThread() throws Exception
	{
		int id = Server.createContainer();
		Container c = Server.getContainer(id);
		// The list is synchronized because the cleanups run on the container thread while the test
		// thread reads the list.
		List<String> closed = Collections.synchronizedList(new ArrayList<>());
		for (String name : new String[] {"first", "second"})
			c.atExit(() -> closed.add(name + (Container.my() == c)));
		// a cleanup that throws stops neither the others nor the close
		c.atExit(() -> { throw new IllegalStateException("cleanup"); });

		// Container -5 does not exist, yet server action "-" with request id 1 destroys the
		// container named in args[0] and answers 0x10000001.
		assertEquals(0x10000001, exec(-5, "-", request(1, id)).id);
		// Registered first then second, the cleanups run second then first, and both report that
		// they ran inside c.
		assertEquals(List.of("secondtrue", "firsttrue"), closed);
		assertNull(Server.getContainer(id));
		// an unknown server action
		assertEquals(Server.ACTION_EXCEPTION, exec(0, "-", request(2, id)).id);
	}

	@Test
	void closeEndsLocalAndEveryContainerAndTempDir()
	{
		Server.setLocal(ServerTest::serve);
		int id = Server.createContainer();
		List<String> closed = Collections.synchronizedList(new ArrayList<>());
		// setLocal gives Container.local a cleanup list of its own, and close runs it before those
		// of the other containers.
		Container.local.atExit(() -> closed.add("local"));
		Server.getContainer(id).atExit(() -> closed.add("container"));
		File dir = new File(Container.getTempDir());

		Server.close();
		assertEquals(List.of("local", "container"), closed);
		assertNull(Container.local);
		assertNull(Server.getContainer(id));
		// close also removes the folder that getTempDir returned.
		assertFalse(dir.exists());
	}

	@Test
	void requestWaitsForHostResponse() throws Exception
	{
		Blob request = new Blob(7);
		// callRequest blocks on another thread until a response is submitted.
		CompletableFuture<Blob> answer = CompletableFuture.supplyAsync(() -> Server.callRequest(request));
		assertSame(request, Server.waitRequest(5000));
		// it stays at the head until answered
		assertSame(request, Server.pollRequest());
		Blob response = new Blob(8);
		Server.submitRespone(response);
		assertSame(response, answer.get(10, TimeUnit.SECONDS));
		// Submitting the response removes the answered request, so the queue is empty again.
		assertNull(Server.pollRequest());

		// a message that needs no answer is gone once taken
		Blob message = new Blob(9);
		// putActionResponse puts the message on the same queue the host polls.
		Server.getInstance().putActionResponse(message);
		assertSame(message, Server.pollRequest());
		assertNull(Server.pollRequest());
	}

	@Test
	void hostWithNothingPending()
	{
		// With the queue empty, waitRequest gives null after 20 ms, and submitting a response when
		// no request is waiting throws an Error.
		assertNull(Server.waitRequest(20));
		assertThrows(Error.class, () -> Server.submitRespone(new Blob()));
	}

	@Test
	void localHostAnswersInProcessForContainerMinusOne() throws Exception
	{
		Server.setLocal(ServerTest::serve);
		// The local host answers on this thread, so data is the very array stored in classes.
		assertSame(classes.get("disc.Plain"), Server.requestFindClass("disc.Plain").data);
		// Container -1 is the local container, and Echo reports its id as "-1".
		Blob r = exec(-1, "disc.Echo.hi", request(3));
		assertEquals(0x10000003, r.id);
		assertEquals("-1", r.strings[1]);
	}

	@Test
	void deflateInflatesRawAndGzip() throws Exception
	{
		byte[] plain = "blues ".repeat(2000).getBytes();
		// Flag 8 with the exact size inflates the raw data back to the 12000-byte input, "blues "
		// six characters long times 2000.
		assertArrayEquals(plain, Server.deflate(rawDeflate(plain), 8, plain.length));

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz))
		{ out.write(plain); }
		// the size comes from the gzip trailer
		assertArrayEquals(plain, Server.deflate(gz.toByteArray(), 8, 1));
	}

	@Test
	void deflateRefusesOtherFlagsAndWrongSize()
	{
		byte[] plain = "blues ".repeat(2000).getBytes();
		byte[] raw = rawDeflate(plain);
		// Flag 0 gives null, and so does a size one byte larger than the inflated length.
		assertNull(Server.deflate(raw, 0, plain.length));
		assertNull(Server.deflate(raw, 8, plain.length + 1));
	}

	@Test
	void tempNamesLieInTempDirUntilCleanup() throws Exception
	{
		File dir = new File(Container.getTempDir());
		assertTrue(dir.isDirectory());
		// The file keeps the extension after the last dot, .m2ts, and gets 8 hex digits in front
		// of it.
		File clip = Container.getTempName("http://disc/clip.m2ts");
		assertEquals(dir, clip.getParentFile());
		assertTrue(clip.getName().matches("[0-9a-f]{8}\\.m2ts"), clip.getName());
		// For ".profile" the name ends in .tmp instead.
		assertTrue(Container.getTempName(".profile").getName().matches("[0-9a-f]{8}\\.tmp"));
		// the last dot lies in the host, not in the file name
		assertEquals(dir, Container.getTempName("http://disc.local/menu").getParentFile());

		// cleanupTempDir removes the folder even with a file still in it.
		assertTrue(clip.createNewFile());
		Container.cleanupTempDir();
		assertFalse(dir.exists());
	}
}

/*
 * Runs one disc action from the command line in place of the native player. A local host action
 * answers find-class requests by reading class files from the disc folder. main then creates a
 * container, runs the named action with the remaining arguments as strings, destroys the container
 * through server action "-" and closes the server. run waits on a latch until the response is
 * printed, so each step ends before the next starts.
 */
import blues.Action;
import blues.Blob;
import blues.Server;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Example host: plays the native player's part for one action.
 * Arguments: folder of compiled disc classes, action name "pkg.Class.action", request strings.
 */
public class Host
{
	public static void main(String[] args) throws Exception
	{
		final Path discDir = Paths.get(args[0]);

		// find-class requests carry the class name in strings[0]; a missing file gets no data
		Server.setLocal(new Action()
		{
			public Blob action(Blob request) throws Exception
			{
				Blob response = new Blob(request.id);
				// A class name such as demo.Hello maps to demo/Hello.class under the disc folder.
				Path file = discDir.resolve(request.strings[0].replace('.', '/') + ".class");
				if (Files.isRegularFile(file))
					response.data = Files.readAllBytes(file);
				return response;
			}
		});

		int id = Server.createContainer();
		Blob request = new Blob(0x12);
		// With arguments "dir demo.Hello.greet World", strings becomes {"World"}.
		request.strings = Arrays.copyOfRange(args, 2, args.length);
		run(id, args[1], request);

		// destroy the container through the server action
		Blob destroy = new Blob(1);
		destroy.args = new int[] {id};
		run(id, "-", destroy);

		Server.close();
	}

	/** Execute action and wait for its response to be printed */
	static void run(int id, String name, Blob request) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		Server.execAction(id, name, request, new Action()
		{
			public Blob action(Blob response)
			{
				// An exception response carries the exception class name and message in its
				// strings.
				if (response.id == 0x1FFFFFF1)
					System.out.println("exception response: " + response.strings[0] + ": " + response.strings[1]);
				else
					System.out.println("response 0x" + Integer.toHexString(response.id) + ": " + Arrays.toString(response.strings));
				done.countDown();
				return null;
			}
		});
		done.await();
	}
}

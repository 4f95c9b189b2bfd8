/*
 * Disc class run inside a container: "greet" answers "Hello, " plus the request strings joined by
 * spaces and the running container's id, and any other name gets null.
 */
package demo;

import blues.Action;
import blues.Blob;
import blues.Container;

/** Example disc class: the host loads it into a container and runs its actions by name */
public class Hello
{
	/** Get action of specified name, or null for a name not known */
	public static Action getAction(String name)
	{
		if (!name.equals("greet"))
			return null;

		return new Action()
		{
			public Blob action(Blob request)
			{
				Blob response = new Blob();
				response.strings = new String[] {"Hello, " + String.join(" ", request.strings)
					+ ", from container " + Container.my().id()};
				return response;
			}
		};
	}
}

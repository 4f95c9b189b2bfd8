/*
 * Defines container classes from code the host sends. findClass runs only when the parent cannot
 * find a class; it asks the server for the bytes, inflates them when they are marked compressed,
 * applies the container's transformer for that name, and defines the result in this loader.
 */
package blues;

/** Container private class loader. Classes not found by the parent are requested from the host. */
class ClientClassLoader
	extends AccessibleClassLoader
{
	/** Container which owns this loader */
	Container container;

	/** Construct class loader of specified container */
	ClientClassLoader(Container owner)
	{
		// The parent loads the blues classes, so client code sees Action, Blob, Log and the rest.
		super(ClientClassLoader.class.getClassLoader());
		container = owner;
	}

	/** Request class code from the host, transform it and define the class */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		Blob response = Server.requestFindClass(name);
		if (response == null || response.data == null)
			throw new ClassNotFoundException(name);

		// args {8, size} mark raw deflate or gzip data of the given uncompressed size
		byte[] code = response.data;
		// Any other args, or none, leave the data as plain class bytes.
		if (response.args != null && response.args.length >= 2 && response.args[0] == 8)
			code = Server.deflate(code, 8, response.args[1]);
		// deflate gives null when inflating fails, as the deflate tests show for a wrong flag or
		// size.
		if (code == null)
			throw new ClassNotFoundException(name);

		ClassCodeTransformer transformer = container.getTransformer(name);
		if (transformer != null)
			code = transformer.transform(code);

		return defineClass(name, code, 0, code.length);
	}
}

package blues;

/** Public type of container class loader */
public abstract class AccessibleClassLoader
	extends ClassLoader
{
	/** Construct class loader delegating to specified parent */
	protected AccessibleClassLoader(ClassLoader parent)
	{ super(parent); }
}

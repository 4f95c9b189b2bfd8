/*
 * Parses the host's class map into ClassInfo entries keyed by class name, and answers lookups of a
 * class and of its superclass.
 */
package blues;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.HashMap;

/**
 * Class map supplied by the host. The payload, as an ObjectOutputStream writes it:
 * writeInt(class count); for each class writeUTF(name), writeUTF(superclass name, "" for none),
 * writeInt(member count); for each member writeUTF(key), writeInt(flags).
 */
public class ClassMap
{
	/** Classes by name */
	private HashMap<String, ClassInfo> classes;

	/** Construct empty map with specified initial capacity */
	public ClassMap(int capacity)
	{ classes = new HashMap<String, ClassInfo>(capacity); }

	/** Fill the map from the host payload. A cut payload throws. */
	public void readExternal(ObjectInput in) throws IOException
	{
		// A count of 0 leaves the map as it was; entries read before a cut payload throws stay in
		// the map.
		int count = in.readInt();
		for (int i = 0; i < count; ++i)
		{
			// Arguments are evaluated left to right, so the first readUTF is the name and the
			// second the superclass name, matching the payload order.
			ClassInfo ci = new ClassInfo(in.readUTF(), in.readUTF());
			int members = in.readInt();
			for (int j = 0; j < members; ++j)
				ci.members.put(in.readUTF(), in.readInt());
			// A class name read twice replaces the earlier entry.
			classes.put(ci.name, ci);
		}
	}

	/** Get entry of specified class, or null if the class is not in the map */
	public ClassInfo findEntry(String className)
	{ return classes.get(className); }

	/** Get entry of superclass of specified class, or null if the superclass is not in the map */
	public ClassInfo getSuper(ClassInfo clazz)
	{ return findEntry(clazz.superName); }
}

package blues;

/** Transformer of class code applied by the container class loader before a class is defined */
public interface ClassCodeTransformer
{
	/**
	 * Transform class code.
	 * 
	 * @param classCode class file bytes as received from the host
	 * @return class file bytes to define
	 */
	byte[] transform(byte[] classCode);
}

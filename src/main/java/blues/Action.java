package blues;

/** Action answering a message: a client action, a response handler or a local host */
public interface Action
{
	/** Answer the specified message */
	Blob action(Blob blob) throws Exception;
}

package blues;

/** Message passed between the host and the containers */
public class Blob
{
	/** Message ID */
	public int id;
	/** Integer arguments */
	public int[] args;
	/** String arguments */
	public String[] strings;
	/** Binary payload */
	public byte[] data;

	/** Construct empty message with ID 0 */
	public Blob()
	{ }

	/** Construct empty message with specified ID */
	public Blob(int id)
	{ this.id = id; }
}

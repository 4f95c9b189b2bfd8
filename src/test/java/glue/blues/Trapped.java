/*
 * Glue methods matching blues.Trapped: get takes the receiver first, and the static stop takes
 * none.
 */
package glue.blues;

/** Glue of blues.Trapped for the Reflection tests */
public class Trapped
{
	public static int get(Object self, long a, byte[] b) { return 0; }
	public static void stop() { }
}

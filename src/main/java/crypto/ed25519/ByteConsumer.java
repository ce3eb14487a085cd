/*
 * Abstract callback whose one method, accept, receives a byte array.
 */
package crypto.ed25519;

public abstract class ByteConsumer {
	
	public abstract void accept(byte[] b);
	
}

package no.dravivio.common.db.support;

/**
 *
 * Interface that resources may implement
 * for supporting digest information.
 */
public interface DigestProvider {
	/**
	 * Returns the digest for the BinaryResource implementing this
	 * interface.
	 * 
	 * @return byte[] The digest for this resource.
	 */
	byte[] getDigest(String algorithm);
	
	/**
	 * Returns the digest algorithm (such as CRC32) associated with 
	 * this resource. May be null.
	 * 
	 * @return The algorithm used for computing the digest
	 * for this resource.
	 */
	String getDigestAlgorithm();
} //interface DigestProvider

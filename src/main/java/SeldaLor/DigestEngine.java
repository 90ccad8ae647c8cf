package SeldaLor;

/** The digest a DigestBase computes its MAC with. */
public class DigestEngine extends DigestAlgorithm {
	/**
	 * This adds nothing to DigestAlgorithm and accepts the same algorithm names.
	 */
	public DigestEngine(String algorithm) throws ODataDriverException {
		super(algorithm);
	}
}

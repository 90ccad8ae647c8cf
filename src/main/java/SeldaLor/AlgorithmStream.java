package SeldaLor;

class AlgorithmStream extends CryptoStream
{

	protected DataBuffer buffer = new DataBuffer();
	
	public AlgorithmStream(
			Object inStream,
			Object outStream)
	{
		super(
				inStream,
				outStream);
	}

	/**
	 * If encryption algorithm is AES of any key length, with or without GCM
	 * 
	 * @return true if algorithm is AES of any key length, with or without GCM
	 */
	protected boolean isAes()
	{
		// Compares the algorithm name held in buffer. The GCM variants also count as AES.
		return nameMatches(
				buffer.asString(),
				"AES128")
				|| 
				nameMatches(
						buffer.asString(),
						"AES192")
				|| nameMatches(buffer.asString(), "AES256")
				|| isAesGcm();
	}

	/**
	 * If encryption algorithm is AES GCM of any key length
	 * 
	 * @return true if algorithm is AES GCM of any key length
	 */
	protected boolean isAesGcm()
	{
		// Matches only the three GCM names, one for each key length.
		return nameMatches(buffer.asString(), "AES128GCM")
				|| nameMatches(buffer.asString(), "AES192GCM")
				|| nameMatches(buffer.asString(), "AES256GCM");
	}
}

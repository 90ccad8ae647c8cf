/*
 * Models a secret-key packet: the public fields written by the superclass, then an S2K usage byte,
 * a symmetric algorithm, an S2K specifier and the secret material. decodeBody keeps everything
 * after the protection header as one opaque encryptedData blob; decrypt checks its checksum or
 * digest and parses it into the MPI buffers, and encrypt serializes those buffers back into
 * encryptedData, which encodeBody writes out. getKeyPacket and setKeyPacket move the private
 * values between these buffers and algorithm-specific key objects. Version 3 packets (RSA only)
 * take a separate path in which each MPI is encrypted on its own with a chained IV.
 */
package SeldaLor;

import java.math.BigInteger;

/**
 * A secret-key packet: the public-key material of a key packet followed by
 * the secret-key material, which may be encrypted with a passphrase.
 */
public class SecretKeyPacket extends KeyPacket
{
	//	S2K usage 
	private int			s2kUsage;

	//	Symmetric encryption algorithm 
	private int	symmetricAlgorithm;

	//	String-to-key specifier. 
	private S2k		s2k					= new S2k();

	//	Encrypted secret-key data. 
	private DataBuffer	encryptedData		= new DataBuffer();
	
	//	d (if RSA public-key algorithm) 
	private DataBuffer mpiD = new DataBuffer();

    // u 
    private DataBuffer mpiU = new DataBuffer();

    // x (if DSA or ElGamal) 
    private DataBuffer mpiX = new DataBuffer();
    
    // Secret value of EC keys 
    private DataBuffer mpiSecret = new DataBuffer();
    
    // Length of the packet body up to the secret-key fields.
    private int encodedLength;
    
	
	/**
	 * Construct an empty secret-key packet (packet tag 5).
	 */
	public SecretKeyPacket()
	{
		// Defaults are S2K usage 254 and symmetric algorithm 3, so encrypt with a non-empty
		// passphrase on a new packet uses the S2K-derived key and the 20-byte digest trailer.
		setTag(5);
		// Length of the packet body up to the secret-key fields.
		encodedLength = 0;
		// S2K usage 
		s2kUsage = 254;
		// Symmetric encryption algorithm 
		symmetricAlgorithm = 3;
	}

	/**
	 * ensureDecoded runs first, so a packet read from input has its fields parsed before any of
	 * them is returned; every getter below follows this pattern.
	 */
	public int getS2kUsage()
	{
		ensureDecoded();
		return s2kUsage; 
	}

	/**
	 * Only a real change marks the packet modified; setting the value it already has leaves the
	 * packet untouched.
	 */
	public void setS2kUsage( int s2kUsage )
	{
		if(this.s2kUsage != s2kUsage)
		{
			this.s2kUsage = s2kUsage;
			markModified();
		}
	}

	public int getSymmetricAlgorithm()
	{
		ensureDecoded();
		return symmetricAlgorithm; 
	}

	public void setSymmetricAlgorithm( int symmetricAlgorithm )
	{
		if(this.symmetricAlgorithm != symmetricAlgorithm)
		{
			this.symmetricAlgorithm = symmetricAlgorithm;
			markModified();
		}
	}

	public S2k getS2k()
	{
		ensureDecoded();
		return s2k; 
	}

	public byte[] getMpiD()
	{
		ensureDecoded();
		return mpiD.getBytes();
	}

	public int getMpiDLength()
	{
		ensureDecoded();
		return mpiD.length(); 
	}

	/**
	 * Stores the first len bytes of data; unlike the scalar setters, the MPI setters always mark
	 * the packet modified, even when the value is the same.
	 */
	public void setMpiD( byte data[], int len )
	{
		mpiD.set(data, len);
		markModified();
	}

	public byte[] getMpiU()
	{
		ensureDecoded();
		return mpiU.getBytes();
	}

	public int getMpiULength()
	{
		ensureDecoded();
		return mpiU.length(); 
	}

	public void setMpiU( byte data[], int len )
	{
		mpiU.set(data, len);
		markModified();
	} 
	
	public byte[] getMpiX()
	{
		ensureDecoded();
		return mpiX.getBytes();
	}

	public int getMpiXLength()
	{
		ensureDecoded();
		return mpiX.length(); 
	}

	public void setMpiX( byte data[], int len )
	{
		mpiX.set(data, len);
		markModified();
	} 

	public byte[] getMpiSecret()
	{
		ensureDecoded();
		return mpiSecret.getBytes();
	}

	public int getMpiSecretLength()
	{
		ensureDecoded();
		return mpiSecret.length(); 
	}

	public void setMpiSecret( byte data[], int len )
	{
		mpiSecret.set(data, len);
		markModified();
	} 

	/**
	 * Encoding runs before decoding so encodedLength is refreshed from the current fields; the
	 * value is the size of the body the superclass wrote before the S2K usage byte.
	 */
	@Override
	public int getEncodedLength()
	{
		ensureEncoded();
		ensureDecoded();
		
		return encodedLength;
	}

	/**
	 * Is private key data valid?
	 * 
	 * @return Whether the secret key is successfully decrypted.
	 */
	public boolean isDecrypted()
	{
		// RSA material counts only when both d and u are present, while x or the EC secret count
		// on their own; for a freshly decoded packet all are empty until decrypt fills them.
		return (getMpiDLength() > 0 && getMpiULength() > 0 || 
				getMpiXLength() > 0 ||
				getMpiSecretLength() > 0
			   );
	}
	
    /**
     * Get the key object of this secret key with its private fields set.
     * 
     * @param passphrase  It is used to decrypt the private key data in the secret part.
     * @return The key object of the public-key algorithm.
     */
    public Object getKeyPacket(String passphrase)
    {
    	// The superclass builds the algorithm-specific key object with its public fields; the
    	// switch below casts it by algorithm and adds the private values.
    	Object keyPacket = super.buildKeyPacket();
    	
    	// Decrypt;
    	if(!(this.isDecrypted()))
    	{
    		// Decryption runs only when no private material is loaded yet; a wrong passphrase
    		// makes decrypt throw, so the switch never fills a key from a failed attempt.
    		decrypt(passphrase);
    	}
    	
    	Object privateKey = null;
    	
    	checkVersion(getVersion());
    	
		switch(this.getAlgorithm())
	    {
		    // Algorithms 1, 2 and 3 all map to RsaKey; only d, p and q are copied into the key
		    // object, u is not.
		    case 1:
		    case 2:
		    case 3:
		    {	
		    	RsaKey rsaKey = (RsaKey)keyPacket;
                rsaKey.privateExponent = this.getMpiD();
                rsaKey.primeP = this.getMpiP();
                rsaKey.primeQ = this.getMpiQ();
    	        privateKey = rsaKey;
		        break;
		    }
		    case 17:
		    {
		    	DsaKey dsaKey = (DsaKey)keyPacket;
		    	dsaKey.x = this.getMpiX();
		        privateKey = dsaKey;
		        break;
		    }
		    case 18:
		    {
                EcKey ecKey = (EcKey)keyPacket;
                
                if ( ecKey.isOctetEncoded() )
                {
                	// If secret key is encoded as OCT, its byte order is reversed
                    byte[] raw = this.getMpiSecret();
                    // The reversal is done on a copy, so the bytes held in mpiSecret keep the
                    // packet's stored order.
                    ecKey.rawSecret = ByteArrays.copyOf(raw);
                    ByteArrays.reverse(ecKey.rawSecret);
                }
                else
                {
                	// If secret key is encoded as MPI
                    ecKey.secret = this.getMpiSecret();
                }
                
                privateKey = ecKey;
		        break;
		    }
		    case 19:
		    {
		    	EcKey ecKey = (EcKey)keyPacket;
                ecKey.secret = this.getMpiSecret();
                privateKey = ecKey;
	    		break;
		    }
		    case 22:
		    {
		    	EcKey eddsaKey = (EcKey)keyPacket;
                // The MPI drops leading zero octets; the Ed25519 secret is 32 octets.
                byte[] mpi = this.getMpiSecret();
                // The array is at least 32 bytes and the MPI is right-aligned in it. Example: a
                // 31-byte MPI is copied at offset 1, leaving one leading zero byte; a 33-byte MPI
                // gives a 33-byte array copied at offset 0.
                eddsaKey.rawSecret = new byte[Math.max(32, mpi.length)];
                System.arraycopy(mpi, 0, eddsaKey.rawSecret, eddsaKey.rawSecret.length - mpi.length, mpi.length);
                privateKey = eddsaKey;
    			break;
		    }
		    case 16:
		    {
		    	ElGamalKey elgKey = (ElGamalKey)keyPacket;
		        elgKey.x = this.getMpiX();
                privateKey = elgKey;
		        break;
		    }
		    default:
		    {
				// Any other algorithm number ends in error 109 naming the algorithm.
				DataBuffer desc = new DataBuffer();
				desc.set("Unsupport public-key algorithms: ");
				desc.append(PgpUtil.getPublicKeyAlgorithmName(this.getAlgorithm()));
		        throw new PgpException(
		        		109, 
		        		desc.asString()); 
		    }
	    }
		
		return privateKey;
    }

    /**
     * Set the key object as the key of this secret key, including its
     * private fields.
     * 
     * @param privateKey  the key object.
     */
    @Override
    public void setKeyPacket(Object privateKey)
    {
		// The superclass stores the public fields first; the branches below add the private
		// material and set the algorithm number.
		super.setKeyPacket(privateKey);
		
		if(privateKey instanceof RsaKey)
		{
			RsaKey privateKeyPacket = (RsaKey)privateKey;
            DataBuffer privateKeyData = new DataBuffer();
            
			// Set the private material.
    		this.setMpiD(privateKeyPacket.privateExponent, privateKeyPacket.privateExponent.length);
    		// p and q must be set before computeInverse, which reads mpiP and mpiQ directly rather
    		// than the key object.
    		this.setMpiP(privateKeyPacket.primeP, privateKeyPacket.primeP.length);
    		this.setMpiQ(privateKeyPacket.primeQ, privateKeyPacket.primeQ.length);
    		
    		// Compute u = p^-1 mod q.
    		computeInverse(
    				mpiP, 
    				mpiQ, 
    				privateKeyData);
    		// Example: p = 3 and q = 11 give u = 4, since 3 × 4 = 12 ≡ 1 (mod 11). If p has no
    		// inverse modulo q, modInverse throws ArithmeticException, which this method does not
    		// catch.
    		this.setMpiU(privateKeyData.getBytes(), privateKeyData.length());
    		
    		// Set the public-key algorithm.
	        this.setAlgorithm((byte) 1);
		}
		else if(privateKey instanceof DsaKey)
		{
    		// Set the private material.
			DsaKey privateKeyPacket = (DsaKey)privateKey;
    		this.setMpiX(privateKeyPacket.x, privateKeyPacket.x.length);
    		
    		// Set the public-key algorithm.
	        this.setAlgorithm((byte) 17);
		}
		else if(privateKey instanceof ElGamalKey)
		{
    		// Set the private material.
            ElGamalKey privateKeyPacket = (ElGamalKey)privateKey;
    		this.setMpiX(privateKeyPacket.x, privateKeyPacket.x.length);
    		
    		// Set the public-key algorithm.
	        this.setAlgorithm((byte) 16);
		}
		else if(privateKey instanceof EcKey)
		{
            EcKey privateKeyPacket = (EcKey)privateKey;
    		
		    // EdDSA keys store rawSecret unchanged under algorithm 22; octet-encoded keys store it
		    // byte-reversed under 18; the rest store the MPI secret under 19. getKeyPacket undoes
		    // each of these cases.
		    if( privateKeyPacket.isEdDsa() ) {
		        this.setMpiSecret(privateKeyPacket.rawSecret, privateKeyPacket.rawSecret.length);
		        this.setAlgorithm((byte) 22);
            }
            else if( privateKeyPacket.isOctetEncoded() )
            {
                // Reversing a copy leaves the caller's rawSecret unchanged; getKeyPacket reverses
                // again, so a round trip restores the original order.
                byte[] raw = ByteArrays.copyOf(privateKeyPacket.rawSecret);
                ByteArrays.reverse(raw);
                this.setMpiSecret(raw, raw.length);
                this.setAlgorithm((byte) 18);
            }
            else
            {
                this.setMpiSecret(privateKeyPacket.secret, privateKeyPacket.secret.length);
                this.setAlgorithm((byte) 19);
            }
		}
		else
		{
			// The message names the algorithm currently stored in the packet, because the key
			// object's type was not recognised.
			DataBuffer desc = new DataBuffer();
			desc.set("Unsupport public-key algorithms: ");
			desc.append(PgpUtil.getPublicKeyAlgorithmName(this.getAlgorithm()));
	        throw new PgpException(
	        		109, 
	        		desc.asString()); 
		}
    }
	
	/**
	 * Encrypt secret key data, protected by a SHA-1 hash or a two-octet
	 * checksum, or left unencrypted for an empty passphrase.
	 * 
	 * @param passphrase  It can be an empty string.
	 */
	public void encrypt(String passphrase) 
	{		
    	// Only versions 3 and 4 continue; the private MPIs are then serialized, given a trailer,
    	// optionally encrypted, and stored in encryptedData.
    	checkVersion(getVersion());
		
		// encrypt reads the MPI fields, so a packet whose secret part is still protected must be
		// decrypted first; otherwise error 508.
		if(!isDecrypted())
		{
			throw new PgpException(
					508,
					"Have not decrypted, should not happen!");
		}
		
		// Version 3 keys with an empty passphrase are only accepted when they are already
		// unprotected; they then stay unprotected (plain MPIs and a checksum, below).
		if(getVersion() == 3)
		{
			// A version 3 key with an empty passphrase is accepted only if its usage is already 0;
			// it then falls through to the general path and is written as plain MPIs with a 2-byte
			// checksum.
			if(PgpUtil.isNullOrEmpty(passphrase))
			{
				if(this.getS2kUsage() != 0)
				{
					throw new PgpException(
							122, 
							PgpUtil.getErrorMessage(
									122));
				}
			}
			else
			{
				if(this.getSymmetricAlgorithm() == 0)
				{
					// A missing symmetric algorithm defaults to 3 before encryptV3, which also
					// copies it into the S2K usage.
					setSymmetricAlgorithm(3);
				}
				encryptV3(passphrase);
				return;
			}
		}
		
		// Protection for the general path: an empty passphrase forces usage 0 (plain MPIs and a
		// checksum); a non-empty one switches usage 0 to 254; usage 254, 255 or any other non-zero
		// value is kept as it is.
		if(PgpUtil.isNullOrEmpty(passphrase))
		{
			setS2kUsage(0);
		}
		else if(this.getS2kUsage() == 0)
		{
			setS2kUsage(254);
			if(this.getSymmetricAlgorithm() == 0)
			{
				setSymmetricAlgorithm(3);
			}
		}		
		
		DataBuffer data = new DataBuffer();
		
		try
		{
			switch(this.getAlgorithm())
		    {
			    case 1:
			    case 2:
			    case 3:
			    {
			    	// RSA material is written as d, then both primes, then u.
			    	writeMpi(data, getMpiD(), getMpiDLength());
			    	
					// The smaller prime is always written first, with u recomputed as its inverse
					// modulo the larger. Example: p = 11 and q = 3 write 3, 11 and u = 3⁻¹ mod 11
					// = 4; the mpiP and mpiQ fields themselves are not swapped.
					if(isPLessThanQ())
					{
				    	writeMpi(data, getMpiP(), getMpiPLength());
				    	writeMpi(data, getMpiQ(), getMpiQLength());
				    	writeMpi(data, getMpiU(), getMpiULength());
					}
					else
					{
						DataBuffer u = new DataBuffer();
						
				    	writeMpi(data, getMpiQ(), getMpiQLength());
				    	writeMpi(data, getMpiP(), getMpiPLength());
				    	
						computeInverse(mpiQ, mpiP, u);
						
				    	writeMpi(data, u.getBytes(), u.length());
					}
			        break;
			    }
			    case 16:
				case 17:
		        {
			    	writeMpi(data, getMpiX(), getMpiXLength());
			        break;
			    }
			    case 18:
				case 19:
				case 22:
		        {
			    	writeMpi(data, getMpiSecret(), getMpiSecretLength());
			        break;
			    }
			    default:
			    {
					DataBuffer desc = new DataBuffer();
					desc.set("Unsupport public-key algorithms: ");
					desc.append(PgpUtil.getPublicKeyAlgorithmName(this.getAlgorithm()));
			        throw new PgpException(
			        		109, 
			        		desc.asString()); 
			    }
		    }

			// Usage 254 appends the digest of the serialized MPIs, which decrypt expects as a
			// 20-byte trailer; every other usage, including 0 and 255, appends the 2-byte
			// checksum. The trailer is appended before encryption so that it is encrypted along
			// with the MPIs.
			if (this.getS2kUsage() == 254)
		    {
				Digest dig = PgpUtil.createDigest(2);
				PgpUtil.updateDigest(dig, data.getBytes(), data.length());
				PgpUtil.finishDigest(dig, data);
		    }
		    else
		    {
				PgpUtil.computeChecksum(
						data.getBytes(), 
						data.length(), 
						data);
		    }
			
			// Encrypt unless the key is unprotected.
			if(getS2kUsage() != 0)
			{
				SymmetricCipher encryptor = PgpUtil.createCipher(this.getSymmetricAlgorithm());
				
				DataBuffer digestKey = new DataBuffer();

				// Usages 254 and 255 derive the key from the S2K specifier, sized to the cipher's
				// key length; any other non-zero usage hashes the encoded passphrase directly with
				// digest 1, as decrypt does.
				if(this.getS2kUsage() == 254	|| 
				   this.getS2kUsage() == 255)
				{
					this.getS2k().generateKey(
							digestKey, 
							passphrase, 
							PgpUtil.getKeySize(
									this.getSymmetricAlgorithm()));
				}
				else
				{
					DataBuffer passphraseKey = new DataBuffer();
					PgpUtil.encodePassphrase(
							passphraseKey, 
							passphrase);
					Digest digest = PgpUtil.createDigest(
							1);
					PgpUtil.updateDigest(
							digest, 
							passphraseKey.getBytes(), 
							passphraseKey.length());
					PgpUtil.finishDigest(digest, digestKey);
				}
				
				// The mode and padding codes must match the ones decrypt sets, or the blob will
				// not decrypt.
				PgpUtil.setMode(
						encryptor, 
						4);
				PgpUtil.setPadding(encryptor, 1);

				DataBuffer iv = new DataBuffer();
				
				// The IV is one random cipher block; a 128-bit block gives 16 bytes.
				PgpUtil.randomBytes(
						iv, 
						PgpUtil.getBlockBits(encryptor) / 8);
				
				CipherOperation cbc = 
				encryptor.createEncryptor(
						digestKey.getBytes(),
						iv.getBytes()
						);
				
				DataBuffer encryptedData = new DataBuffer();
				encryptedData.set(
						cbc.process(
								data.getBytes(), 
								0, 
								data.length()));
				// data is replaced by the IV followed by the ciphertext; decrypt takes its IV from
				// the first block.
				data.clear();
				data.append(iv.getBytes(), iv.length());
				data.append(encryptedData.getBytes(), encryptedData.length());
			}
		    
		    // Protected or not, the result becomes encryptedData for encodeBody; the MPI fields
		    // stay filled, so isDecrypted remains true.
		    this.encryptedData.set(data.getBytes(), data.length());
		    markModified();
		}
		catch (Exception e)
		{
			// Every failure, including the PgpExceptions thrown above, is rethrown as error 123
			// that wraps the cause.
			throw new PgpException(e,
					123,
					PgpUtil.formatErrorMessage(
							123, 
							PgpException.describe(e)));
		}
	}
	
	/**
	 * Decrypt encrypted secret key data be set when decode key body.
	 * Get the private fields of the private key for the secret key.
	 * 
	 * @param passphrase  It is used to decrypt the private key data in the
	 * secret part. It can be empty if the key is not protected.
	 */
	public void decrypt(String passphrase) 
	{
		checkVersion(getVersion());
		
		// There must be a blob from decodeBody or encrypt (else error 508), and an empty
		// passphrase is accepted only when the usage is 0.
		if(encryptedData.length() <= 0)
		{
			throw new PgpException(
					508,
					"No secret key data, should not happen!");
		}
		else if(PgpUtil.isNullOrEmpty(passphrase)
				&& this.getS2kUsage() != 0)
		{
			throw new PgpException(
					122,
					PgpUtil.getErrorMessage(
							122));
		}
		
    	// Protected version 3 data uses its own layout; an unprotected version 3 key takes the
    	// plain path below.
    	if(getVersion() == 3 && getS2kUsage() != 0)
    	{
    		decryptV3(passphrase);
    		return;
    	}
		
		DataBuffer checkSumBytes = new DataBuffer();
		DataBuffer data = new DataBuffer();
		
		try
		{
		    if (getS2kUsage() == 0)
		    {
		    	// Usage 0 stores plain MPIs followed by a 2-byte checksum. Example: a 130-byte
		    	// blob gives 128 bytes of MPIs and 2 checksum bytes; a blob under 2 bytes gives a
		    	// negative length, and the resulting exception becomes error 122.
		    	data.set(
		    			this.encryptedData.getBytes(), 
		    			this.encryptedData.length() - 2);
		    	checkSumBytes.set(
		    			this.encryptedData.getBytesFrom(this.encryptedData.length() - 2),
		    			2);
		    }
		    else
		    {
		    	SymmetricCipher cipher = PgpUtil.createCipher(getSymmetricAlgorithm());
				
				DataBuffer digestKey = new DataBuffer();

				if(this.getS2kUsage() == 254	|| 
				   this.getS2kUsage() == 255)
				{
					this.getS2k().generateKey(
							digestKey, 
							passphrase, 
							PgpUtil.getKeySize(
									this.getSymmetricAlgorithm()));
				}
				else
				{
					DataBuffer passphraseKey = new DataBuffer();
					PgpUtil.encodePassphrase(
							passphraseKey, 
							passphrase);
					Digest digest = PgpUtil.createDigest(
							1);
					PgpUtil.updateDigest(
							digest, 
							passphraseKey.getBytes(), 
							passphraseKey.length());
					PgpUtil.finishDigest(digest, digestKey);
				}

		        PgpUtil.setMode(
		        		cipher, 
		        		4);
		        PgpUtil.setPadding(
		        		cipher, 
		        		1);

		        // The first cipher block of the blob is the IV and the rest is decrypted. Example:
		        // with a 16-byte block and a 100-byte blob, bytes 0 to 15 are the IV and the
		        // remaining 84 bytes are decrypted.
		        data.set(
		        		cipher.createDecryptor(
		        				digestKey.getBytes(),
		        				ByteArrays.subArray(
		        						this.encryptedData.getBytes(), 
		        						0, 
		        						PgpUtil.getBlockBits(cipher) / 8)
		        				).process(
		        						this.encryptedData.getBytes(), 
		        						PgpUtil.getBlockBits(cipher) / 8, 
		        						this.encryptedData.length() - PgpUtil.getBlockBits(cipher) / 8)
		                );
		        // The trailer is 20 bytes for usage 254 and 2 otherwise, matching encrypt;
		        // continuing the example, 84 decrypted bytes with usage 254 leave 64 bytes of
		        // MPIs.
		        checkSumBytes.set(
		        		data.getBytesFrom(
		                		data.length() - (getS2kUsage() == 254 ? 20 : 2)),
		        		getS2kUsage() == 254 ? 20 : 2);
		        data.setLength(data.length() - checkSumBytes.length());
		    }
			
			// The trailer length picks the check: 2 bytes means the checksum, 20 means the digest.
			if (checkSumBytes.length() == 2)
		    {
		    	DataBuffer check = new DataBuffer();
		    	PgpUtil.computeChecksum(
				data.getBytes(), 
						data.length(),
						check);
				if(!checkSumBytes.contentEquals(
						check.getBytes(), 
						check.length()))
				{
					throw new PgpException(122,
							PgpUtil.getErrorMessage(
									122));
				}
		    }
		    else
		    {
				Digest dig = PgpUtil.createDigest(
						2);
				PgpUtil.updateDigest(
						dig, 
						data.getBytes(), 
						data.length());
				DataBuffer check = new DataBuffer();
				PgpUtil.finishDigest(
						dig, 
						check);
				if(!check.contentEquals(
						checkSumBytes.getBytes(), 
						checkSumBytes.length()))
				{
					throw new PgpException(122,
							PgpUtil.getErrorMessage(
									122));
				}
		    }
		    
			// The MPIs are parsed in the order encrypt wrote them; each target is cleared first so
			// that old values are not mixed with new ones.
			PgpPacket in = new PgpPacket();
			in.setInput(
					data.getBytes(), 
					data.length());
			
	    	switch (this.getAlgorithm())
		    {
			    case 1:
			    case 2:
			    case 3:
			    {
			    	// After encrypt, the stored primes are in ascending order, so mpiP receives
			    	// the smaller prime even if the key was set with p larger than q.
			    	mpiD.clear();
			    	
			    	mpiP.clear();
			    	mpiQ.clear();
			    	mpiU.clear();

			    	in.readMpi(mpiD);
		            in.readMpi(mpiP);
		            in.readMpi(mpiQ);
		            in.readMpi(mpiU);
			        break;
			    }
			    case 16:
				case 17:
		        {
			    	
			    	mpiX.clear();

			    	in.readMpi(mpiX);
		            break;
			    }
			    case 18:
				case 19:
				case 22:
		        {
			    	mpiSecret.clear();

			    	in.readMpi(mpiSecret);
		            break;
			    }
			    default:
			    {
					DataBuffer desc = new DataBuffer();
					desc.set("Unsupport public-key algorithms: ");
					desc.append(PgpUtil.getPublicKeyAlgorithmName(this.getAlgorithm()));
			        throw new PgpException(
			        		109, 
			        		desc.asString()); 
			    }
		    }
		}
		catch (Exception e)
		{
			// Every failure, a checksum or digest mismatch included, is reported as error 122 with
			// the cause attached.
			throw new PgpException(e,
					122,
					PgpUtil.getErrorMessage(
							122));
		}
	}
	
	/**
	 * Version 3 RSA blobs hold an IV, the four MPIs each encrypted separately, and a 2-byte
	 * checksum over the plaintext MPIs.
	 */
	private void decryptV3(String passphrase)
	{		
		// V3 only support RSA algorithm.
		if(this.getAlgorithm() != 1)
		{
	        throw new PgpException(
	        		109, 
	        		"Version 3 key packet only support RSA public-key algorithm."); 
		}
		
		try
		{
	    	SymmetricCipher decrypt = PgpUtil.createCipher(getSymmetricAlgorithm());
	    	
	    	DataBuffer iv = new DataBuffer();
	    	DataBuffer mmm = new DataBuffer();
	    	DataBuffer check = new DataBuffer();
	    	
	    	// Example: a 300-byte blob with an 8-byte block splits into an 8-byte IV, a 290-byte
	    	// MPI section and a 2-byte checksum.
	    	iv.set(
					encryptedData.getBytes(), 
					PgpUtil.getBlockBits(decrypt) / 8);
	    	mmm.set(
					encryptedData.getBytesFrom(iv.length()), 
					encryptedData.length() - iv.length() - 2);
	    	check.set(
    				encryptedData.getBytesFrom(iv.length() + mmm.length()), 
    				2);

	    	PgpPacket in = new PgpPacket();
	    	in.setInput(
					mmm.getBytes(), 
					mmm.length());

	    	DataBuffer bb = new DataBuffer();
	    	DataBuffer aa = new DataBuffer();
	    	DataBuffer ee = new DataBuffer();
	    	DataBuffer dd = new DataBuffer();
	    	DataBuffer out = new DataBuffer();
		    
			// The four MPIs d, p, q and u are read into bb, aa, ee and dd in that order; their
			// bodies are still ciphertext at this point.
			in.readMpiData(
			        bb, 
			        false);
			in.readMpiData(
			        aa, 
			        false);
			in.readMpiData(
			        ee, 
			        false);
			in.readMpiData(
			        dd, 
			        false);

		
			DataBuffer key = new DataBuffer();
			DataBuffer passphraseKey = new DataBuffer();
			
			PgpUtil.encodePassphrase(
					passphraseKey, 
					passphrase);
			Digest digest = PgpUtil.createDigest(
					1);
			PgpUtil.updateDigest(
					digest, 
					passphraseKey.getBytes(), 
					passphraseKey.length());
			// The version 3 key is the digest of the encoded passphrase; no S2K specifier is
			// involved.
			PgpUtil.finishDigest(digest, key);
			
	    	PgpUtil.setMode(
	    			decrypt, 
	    			4);
	    	PgpUtil.setPadding(decrypt, 1);
	    	
	    	PgpUtil.setKey(
	    			decrypt, 
					key.getBytes(),
					key.length());
	    	
	    	PgpUtil.setIv(
					decrypt, 
					iv.getBytes(), 
					iv.length());
	    	
	    	// Each MPI is decrypted separately; the next IV is the last
	    	// encrypted block of the previous MPI.
	    	CipherOperation decryptorD = 
				decrypt.getDecryptor();
	    	out.clear();
	    	out.set(decryptorD
        			.process(
    					bb.getBytes(), 
    					0, 
    					bb.length()));
	    	// The next IV is taken from bb before bb is overwritten with plaintext; doing it after
	    	// the copy would chain the plaintext instead of the ciphertext.
	    	PgpUtil.setIv(decrypt,
    				bb.getBytesFrom(bb.length() - iv.length()),
    				iv.length());
			bb.copyFrom(out);
	    	
	    	CipherOperation decryptorP = 
			decrypt.getDecryptor();
	    	out.clear();
	    	out.set(decryptorP
        			.process(
    					aa.getBytes(), 
    					0, 
    					aa.length()));
        	PgpUtil.setIv(decrypt,
        			aa.getBytesFrom(aa.length() - iv.length()),
        			iv.length());
			aa.copyFrom(out);
        	
	    	CipherOperation decryptorQ = 
			decrypt.getDecryptor();
	    	out.clear();
	    	out.set(decryptorQ
        			.process(
    					ee.getBytes(), 
    					0, 
    					ee.length()));
        	PgpUtil.setIv(decrypt,
        			ee.getBytesFrom(ee.length() - iv.length()),
        			iv.length());
			ee.copyFrom(out);
        	
	    	CipherOperation decryptorU = 
			decrypt.getDecryptor();
	    	out.clear();
	    	out.set(decryptorU
        			.process(
    					dd.getBytes(), 
    					0, 
    					dd.length()));
			// u is the last MPI, so no IV is needed after it.
			dd.copyFrom(out);
    		

			// mmm is rebuilt from the plaintext MPIs so the checksum covers the same bytes that
			// encryptV3 summed.
			mmm.clear();
			writeMpi(
			mmm,
		    	bb.getBytes(),
		    	bb.length());
			writeMpi(
			mmm,
		    	aa.getBytes(),
		    	aa.length());
			writeMpi(
			mmm,
		    	ee.getBytes(),
		    	ee.length());
			writeMpi(
			mmm,
			    dd.getBytes(),
			    dd.length());
			
			DataBuffer digestChallenge = new DataBuffer();
			
			PgpUtil.computeChecksum(
					mmm.getBytes(), 
					mmm.length(), 
					digestChallenge);
	    	if(check.contentEquals(
	    			digestChallenge.getBytes(), 
	    			digestChallenge.length()) == false)
	    	{
	    		// On a checksum mismatch only d is kept, and only if it
	    		// still works with the public key.
	    		if (bb.length() % 8 == 0
                        || !isValidRsaKey(bb.getBytes()))
                {
                    throw new PgpException(122,
                            PgpUtil.getErrorMessage(122));
                }
	    		
	    		aa.clear();
	    		ee.clear();
	    		dd.clear();
	    	}
	    	
	    	// The fields are assigned only at the end, so an exception earlier leaves the previous
	    	// material in place; after a mismatch only d is set, leaving p, q and u empty.
	    	mpiP.copyFrom(aa);
	    	mpiQ.copyFrom(ee);
	    	mpiU.copyFrom(dd);
	    	
	    	mpiD.copyFrom(bb);
		}
		catch (Exception e)
		{
			// Failures are rethrown as error 122 with the cause attached.
			throw new PgpException(e,
					122,
					PgpUtil.getErrorMessage(
							122));
		}
	}

    // Checks that the private exponent matches the public key by a round trip of a test message.
    private boolean isValidRsaKey(byte[] bi)
    {
        // The candidate exponent is combined with the packet's modulus and public exponent, and a
        // fixed message must survive encrypt then decrypt.
        try {
            RsaEngine rsa = (RsaEngine)AlgorithmRegistry.getInstance("RSA");

            RsaKey rsaKeyPara = 
            		new RsaKey();
            rsaKeyPara.privateExponent = bi;
            rsaKeyPara.modulus = getMpiN();
            rsaKeyPara.publicExponent = getMpiE();

            rsa.setKey(rsaKeyPara);

            DataBuffer in = new DataBuffer();
            in.set("Hello Kitty");
            // Only an exact match counts; an AlgorithmException gives false, while other
            // exceptions propagate to decryptV3, which reports them as error 122.
            if(in.matches(rsa.decrypt(rsa.encrypt(in.getBytes())))) {
                return true;
            } else {
                return false;
            }
        } catch( AlgorithmException e) {
            return false;
        }
    }

	/**
	 * Builds the version 3 blob that decryptV3 reads: a random IV, each MPI encrypted separately
	 * with a chained IV, and a plaintext checksum.
	 */
	private void encryptV3(String passphrase)
	{		
		// V3 only support RSA algorithm.
		if(this.getAlgorithm() != 1)
		{
	        throw new PgpException(
	        		109, 
	        		"Version 3 key packet only support RSA public-key algorithm."); 
		}
	    
	    // Version 3 keys store the symmetric algorithm as the S2K usage.
	    setS2kUsage(getSymmetricAlgorithm());
		
		try
		{
			// Key derivation matches decryptV3: one digest of the encoded passphrase.
			DataBuffer key = new DataBuffer();
			DataBuffer passphraseKey = new DataBuffer();
			PgpUtil.encodePassphrase(
					passphraseKey, 
					passphrase);

			Digest digest = PgpUtil.createDigest(
					1);
			PgpUtil.updateDigest(
					digest, 
					passphraseKey.getBytes(), 
					passphraseKey.length());
			PgpUtil.finishDigest(digest, key);

    		DataBuffer iv = new DataBuffer();
	    	SymmetricCipher encrypt = PgpUtil.createCipher(getSymmetricAlgorithm());
    		PgpUtil.randomBytes(
    				iv, 
	    			PgpUtil.getBlockBits(encrypt) / 8);
	    	PgpUtil.setMode(
	    			encrypt, 
	    			4);
	    	PgpUtil.setPadding(
	    			encrypt, 
	    			1);
	    	
	    	PgpUtil.setKey(
	    			encrypt, 
					key.getBytes(),
					key.length());
	    	PgpUtil.setIv(
					encrypt, 
					iv.getBytes(), 
					iv.length());

	    	DataBuffer bb = new DataBuffer();
	    	DataBuffer aa = new DataBuffer();
	    	DataBuffer ee = new DataBuffer();
	    	DataBuffer dd = new DataBuffer();
		    
	    	CipherOperation encryptorD = 
	    			encrypt.getEncryptor();
			bb.set(encryptorD
        			.process(
    					getMpiD(), 
    					0, 
    					getMpiDLength()));
        	// The next IV is the last block of this MPI's ciphertext, the same chaining decryptV3
        	// reproduces.
        	PgpUtil.setIv(encrypt,
    				bb.getBytesFrom(
    						bb.length() - iv.length()),
    				iv.length());
	    	
	    	CipherOperation encryptorP = 
	    			encrypt.getEncryptor();
			aa.set(encryptorP
        			.process(
    					getMpiP(), 
    					0, 
    					getMpiPLength()));
    		
        	PgpUtil.setIv(encrypt,
    				aa.getBytesFrom(
    						aa.length() - iv.length()),
    				iv.length());
        	
	    	CipherOperation encryptorQ = 
	    			encrypt.getEncryptor();
			ee.set(encryptorQ
        			.process(
    					getMpiQ(), 
    					0, 
    					getMpiQLength()));
        	PgpUtil.setIv(encrypt,
    				ee.getBytesFrom(
    						ee.length() - iv.length()),
    				iv.length());
        	
	    	CipherOperation encryptorU = 
	    			encrypt.getEncryptor();
			dd.set(encryptorU
        			.process(
    					getMpiU(), 
    					0, 
    					getMpiULength()));

			// The layout is the IV, then for each MPI its length header computed from the
			// plaintext value followed by its encrypted bytes.
			encryptedData.clear();
			
			encryptedData.append(
					iv.getBytes(), 
					iv.length());

			writeMpiLength(
					encryptedData, 
			    	this.getMpiD(), 
			    	this.getMpiDLength());
			encryptedData.append(
					bb.getBytes(), 
					bb.length());
			writeMpiLength(
					encryptedData, 
					getMpiP(), 
					getMpiPLength());
			encryptedData.append(
					aa.getBytes(), 
					aa.length());
			writeMpiLength(
					encryptedData, 
					getMpiQ(), 
					getMpiQLength());
			encryptedData.append(
					ee.getBytes(), 
					ee.length());
			writeMpiLength( 
					encryptedData,
					getMpiU(), 
					getMpiULength()
					);
			encryptedData.append(
					dd.getBytes(), 
					dd.length());

			
			// The checksum covers the plaintext MPIs and is appended last, giving the 2 trailing
			// bytes that decryptV3 splits off.
			DataBuffer checkData = new DataBuffer();
			writeMpi(
					checkData,
			    	this.getMpiD(), 
			    	this.getMpiDLength());
			writeMpi(
					checkData,
					getMpiP(), 
					getMpiPLength());
			writeMpi(
					checkData,
					getMpiQ(), 
					getMpiQLength());
			writeMpi(
					checkData, 
					getMpiU(),
					getMpiULength());
			PgpUtil.computeChecksum(
					checkData.getBytes(), 
					checkData.length(), 
					encryptedData);
			markModified();
		}
		catch (Exception e)
		{
			// Failures are rethrown as error 123 with the cause attached.
			throw new PgpException(
					e,
					123,
					PgpUtil.getErrorMessage(
							123));
		}
	}
	
	/**
	 * Only versions 3 and 4 are accepted; any other version throws error 108 naming it.
	 */
	private void checkVersion(int version)
	{
    	if(version != 3
    		&& version != 4) 
    	{
			DataBuffer desc = new DataBuffer();
    		desc.set("Do not support version ");
    		desc.append(version);
    		desc.append(" secret key or secret-subkey packet");
           throw new PgpException(
        		   108,
        		   desc.asString());
    	}
	}
	
	// Whether p < q, both read as unsigned integers.
	private boolean isPLessThanQ()
	{
		// Signum 1 reads each buffer as unsigned, so a set top bit does not make the prime
		// negative.
		BigInteger p = new BigInteger(
				1, 
				mpiP.getBytes());
		BigInteger q = new BigInteger(
				1, 
				mpiQ.getBytes());
		
		return p.compareTo(q) < 0;
	}
	
	// out = a1^-1 mod a2
	private void computeInverse(
			DataBuffer a1,
			DataBuffer a2,
			DataBuffer out
	)
	{
		// Both values are read as unsigned. An empty or zero modulus, or a value with no inverse,
		// makes modInverse throw ArithmeticException.
		BigInteger mA1 = new BigInteger(
				1, 
				a1.getBytes());
        BigInteger mA2 = new BigInteger(
				1, 
				a2.getBytes());
        
        // The inverse is stored as unsigned bytes, without the sign byte BigInteger may add.
        out.set(
        		PgpUtil.toUnsignedBytes(
        				mA1.modInverse(mA2))
				);
	}
	
	@Override
	protected void encodeBody(DataBuffer bOut) throws PgpException
	{
		super.encodeBody(bOut);
		
	    // Recorded after the superclass's fields, so it is the offset where the secret part
	    // begins.
	    this.encodedLength = bOut.length();
		
	    // S2K usage
	    if(this.s2kUsage == 0)
	    {
		    // Usage 0 writes only the usage byte; 254 and 255 add the symmetric algorithm and the
		    // S2K specifier; any other usage writes only the symmetric algorithm byte, which
		    // decodeBody reads back as the usage. The two are equal after encryptV3.
		    writeInt(bOut, this.s2kUsage, 1);
	    }
	    else if(this.s2kUsage == 254		|| 
	    		this.s2kUsage == 255)
	    {
		    writeInt(
		    		bOut, 
		    		this.s2kUsage, 
		    		1);
		    writeInt(
		    		bOut, 
		    		this.symmetricAlgorithm, 
		    		1);
			writeS2k(bOut,	this.s2k);
	    }
	    else
	    {
		    writeInt(
		    		bOut, 
		    		this.symmetricAlgorithm, 
		    		1);
	    }			
		
		//	encrypted secret data
	    if(this.encryptedData.length() <= 0) 
		{
			// Setting MPIs does not fill encryptedData; encrypt must run, or a blob must have been
			// decoded, before the packet can be encoded, or error 113 is thrown.
			throw new PgpException(113,
					PgpUtil.getErrorMessage(113));
		}
	    bOut.append(
	    		this.encryptedData.getBytes(), 
	    		this.encryptedData.length());
	}

	@Override
	protected void decodeBody() throws PgpException 
	{
		super.decodeBody();
		
	    // The read position after the superclass's fields marks where the secret part starts,
	    // mirroring encodeBody.
	    this.encodedLength = getReadPosition();
		
	    // S2K usage
	    this.s2kUsage = readInt(1);
	    
	    if(this.s2kUsage == 0)
	    {
	        // Usage 0 means unprotected, so the symmetric algorithm is recorded as 0.
	        this.symmetricAlgorithm = 0;
	    }
	    else if(this.s2kUsage == 254		|| 
	    		this.s2kUsage == 255)
	    {
	        this.symmetricAlgorithm = readInt(1);
	        readS2k(s2k);
	    }
	    else
	    {
	        // Any other usage value is itself the symmetric algorithm, matching how encodeBody
	        // writes it.
	        this.symmetricAlgorithm = this.s2kUsage;
	    }			
		
		//	encrypted secret data, up to the end of the body
	    encryptedData.clear();
	    readBytes(
	    		encryptedData, 
	    		-1);
	}

	@Override
	public String toString()
	{
		// The superclass call writes its fields into parser; its return value is not used, and
		// this method appends to the same buffer.
		super.toString();
		
		parser.append("\r\n\tS2K Usage: ");
		parser.append(getS2kUsage());
		parser.append("\r\n\tSecret-Key Encryption: ");
		if(getS2kUsage() == 0)
		{
			parser.append("Unencrypted");
		}
		else if(getS2kUsage() == 254	|| 
				getS2kUsage() == 255)
		{
			parser.append("\r\n\t\tSymmetric Alg: ");
			parser.append(PgpUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
			parser.append("\r\n\t\tS2K: ");
			parser.append(s2k.toString());
		}
		else
		{

			parser.append("\r\n\t\tSymmetric Alg: ");
			parser.append(PgpUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
		}

		// Secret values are printed in hex only once they are decrypted; otherwise only the blob
		// length is shown.
		if(isDecrypted())	
		{
		    switch (this.getAlgorithm())
		    {
			    case 1:
			    case 2:
			    case 3:
		        {
				    parser.append("\r\n\td: ");
				    PgpUtil.appendHex(
						    getMpiD(), 
						    getMpiDLength(), 
						    parser);
				    parser.append("\r\n\tp: ");
				    PgpUtil.appendHex(
						    getMpiP(), 
						    getMpiPLength(), 
						    parser);
					parser.append("\r\n\tq: ");
				    PgpUtil.appendHex(
						    getMpiQ(), 
						    getMpiQLength(), 
						    parser);
					parser.append("\r\n\tu: ");
				    PgpUtil.appendHex(
						    getMpiU(), 
						    getMpiULength(), 
						    parser);
				    break;
		        }
			    case 16:
				case 17:
		        {
			    	parser.append("\r\n\tx: ");
				    PgpUtil.appendHex(
						    getMpiX(), 
						    getMpiXLength(), 
						    parser);
				    break;
		        }
			    case 18:
				case 19:
				case 22:
		        {
			    	parser.append("\r\n\tsk: ");
				    PgpUtil.appendHex(
						    getMpiSecret(), 
						    getMpiSecretLength(), 
						    parser);
				    break;
		        }
			    default:
			    {
					// Unknown algorithms print a notice instead of values.
					parser.append("\r\n\tUnsupported public-key algorithm!!!");
			    }
		    }		
		}
		else
		{
			parser.append("\r\n\t[Encrypted Data] len: ");
			parser.append(encryptedData.length());
		}
		return parser.asString();
	}
}

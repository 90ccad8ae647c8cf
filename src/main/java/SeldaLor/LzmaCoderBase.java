/*
 * Holds the adaptive probability tables and repeat-distance slots shared by an LZMA coder. The
 * state tables are indexed by 12 states, with 16 columns for isMatch and isRep0Long. It also holds
 * the distance-slot, distance-bit and align tables and the literal position mask. reset() sets the
 * four rep distances to 0 and passes every table to Probabilities.init. The inner LiteralCoder and
 * LenCoder carry the literal and length tables with their own resets.
 */
package SeldaLor;

abstract class LzmaCoderBase {
	final int[] reps;
	final CoderState lenDecoder;

	// states
  final short[][] isMatch;
  final short[] isRep;
  final short[] isRepG0;
  final short[] isRepG1;
  final short[] isRepG2;
  final short[][] isRep0Long;

  // literals
  final int mask;


  // distances
  final short[][] posSlot; // 4 pieces of posSlot, each one is sized 64
  final short[][] posDecoders; // 10 pieces, altogether 124 items [2+2+4+4+8+8+16+16+32+32]
  final short[] alignDecoder;

	/**
	 * Maps a match length to one of the 4 posSlot tables. Lengths 2 to 5 give 0 to 3 and any
	 * longer length gives 3, so 4 gives 2 and 9 gives 3. The result is a valid index only for len
	 * >= 2.
	 */
	static final int getLenToPosState(int len) {
		if (len < 6) return (len - 2);
  		return (3);
  }

	/**
	 * zabits sets mask to its low zabits bits; for example, 2 gives mask 3.
	 */
	LzmaCoderBase(int zabits){
		reps = new int[4];
		lenDecoder = new CoderState();

		  // states
		isMatch = new short[12][16];
		isRep = new short[12];
		  isRepG0 = new short[12];
		  isRepG1 = new short[12];
		  isRepG2 = new short[12];
		  isRep0Long = new short[12][16];

		  // literals
		  mask = (1 << zabits) - 1;

		  // distances
		posSlot = new short[4][64];
		posDecoders = new short[10][];
		posDecoders[0] = new short[2];
		posDecoders[1] = new short[2];
		posDecoders[2] = new short[4];
		posDecoders[3] = new short[4];
		posDecoders[4] = new short[8];
		posDecoders[5] = new short[8];
		posDecoders[6] = new short[16];
		posDecoders[7] = new short[16];
		posDecoders[8] = new short[32];
		posDecoders[9] = new short[32];
		  alignDecoder = new short[16];
  }

	void reset() {
	    reps[0] = 0;
	    reps[1] = 0;
	    reps[2] = 0;
	    reps[3] = 0;
	    lenDecoder.reset();

	    for (int i=0; i<isMatch.length; i++)
	      Probabilities.init(isMatch[i]);
	    Probabilities.init(isRep);
	    Probabilities.init(isRepG0);
	    Probabilities.init(isRepG1);
	    Probabilities.init(isRepG2);
	    for (int i=0; i<isRep0Long.length; i++)
	      Probabilities.init(isRep0Long[i]);
	    for (int i=0; i<posSlot.length; i++)
	      Probabilities.init(posSlot[i]);
	    for (int i=0; i<posDecoders.length; i++)
	      Probabilities.init(posDecoders[i]);
	    Probabilities.init(alignDecoder);
  }

	abstract class LiteralCoder {
		private final int literalContextBits;
		private final int literalPosMask;

		LiteralCoder(int literalContextBits, int literalPosBits){
			this.literalContextBits = literalContextBits;
			// Keeps the low literalPosBits bits of a position; literalPosBits 0 gives mask 0.
			literalPosMask = (1 << literalPosBits) - 1;
		}

		abstract class LiteralProbs {
			/**
			 * Each literal table has 0x300 = 768 entries.
			 */
			final short[] probs = new short[0x300];

			void reset() {
				Probabilities.init(probs);
			}
		}

		/**
		 * Places the top literalContextBits bits of the previous byte below the masked position
		 * bits. With 3 context bits and 2 position bits, prevByte 229 gives 229 >> 5 = 7 and pos 6
		 * gives (6 & 3) << 3 = 16, so the index is 23.
		 */
		final int getSubcoderIndex(int prevByte, int pos) {
			int a = (prevByte >> (8 - literalContextBits));
			return (a + ((pos & literalPosMask) << literalContextBits));
		}
	}

	abstract class LenCoder {
		final short[] choice = new short[2];
		  final short[][] lowCoder = new short[16][8];
		  final short[][] midCoder = new short[16][8];
		  final short[] highCoder = new short[256];

		void reset() {
			Probabilities.init(choice);
		    for (int i=0; i<lowCoder.length; i++)
		      Probabilities.init(lowCoder[i]);
		    // This loop uses lowCoder.length to bound the midCoder rows; both are 16 long, so
		    // every midCoder row is reset.
		    for (int i=0; i<lowCoder.length; i++)
		      Probabilities.init(midCoder[i]);
		    Probabilities.init(highCoder);

		    }
	}
}

package com.obnevo.worldpuzzlefull.util;

/**
 * A fixed number of bits kept in 32-bit words; bits[0] holds bits 0 to 31.
 */
public class BitArray {
	public int[] bits;

	public BitArray(int size) {
		bits = new int[(size + 31) / 32];
	}

	/** Sets a whole word at once. */
	public void setBulk(int word, int value) {
		bits[word] = value;
	}

	public boolean get(int bit) {
		return (bits[bit >> 5] & (1 << (bit & 31))) != 0;
	}

	public void flip(int bit) {
		bits[bit >> 5] ^= 1 << (bit & 31);
	}

	public void xor(BitArray other) {
		for (int i = 0; i < bits.length; i++)
			bits[i] ^= other.bits[i];
	}

	public BitArray copy() {
		BitArray copy = new BitArray(bits.length * 32);
		copy.bits = bits.clone();
		return copy;
	}
}

package com.wireguard.crypto

import java.util.Arrays

/**
 * X25519 scalar multiplication (RFC 7748) over GF(2^255 - 19).
 * <p>
 * Field elements are 10 limbs of 26 bits, least significant first. Every operation leaves its
 * result fully reduced below p, so the limbs pack directly into canonical bytes. The caller sets
 * up [x_1], [x_2], [z_2], [x_3] and [z_3], runs [evalCurve], and reads the projective result
 * from [x_2] and [z_2].
 */
class Curve25519 {
    internal val x_1 = IntArray(10)
    internal val x_2 = IntArray(10)
    internal val x_3 = IntArray(10)
    internal val z_2 = IntArray(10)
    internal val z_3 = IntArray(10)
    private val a = IntArray(10)
    private val aa = IntArray(10)
    private val b = IntArray(10)
    private val bb = IntArray(10)
    private val c = IntArray(10)
    private val d = IntArray(10)
    private val e = IntArray(10)
    private val t = LongArray(20)

    /**
     * Run the Montgomery ladder for the clamped scalar over bits 254..0.
     */
    internal fun evalCurve(scalar: ByteArray) {
        var swap = 0
        for (i in 254 downTo 0) {
            // Clamping: bit 254 is set, bits 255 and 0..2 are clear.
            val bit = when {
                i == 254 -> 1
                i < 3 -> 0
                else -> (scalar[i shr 3].toInt() shr (i and 7)) and 1
            }
            swap = swap xor bit
            cswap(swap, x_2, x_3)
            cswap(swap, z_2, z_3)
            swap = bit
            add(a, x_2, z_2)
            mul(aa, a, a)
            sub(b, x_2, z_2)
            mul(bb, b, b)
            sub(e, aa, bb)
            add(c, x_3, z_3)
            sub(d, x_3, z_3)
            mul(d, d, a) // DA
            mul(c, c, b) // CB
            add(x_3, d, c)
            mul(x_3, x_3, x_3)
            sub(z_3, d, c)
            mul(z_3, z_3, z_3)
            mul(z_3, z_3, x_1)
            mul(x_2, aa, bb)
            mul(z_2, e, A24)
            add(z_2, z_2, aa)
            mul(z_2, z_2, e)
        }
        cswap(swap, x_2, x_3)
        cswap(swap, z_2, z_3)
    }

    /** result = x^(p - 2), the inverse of x (0 stays 0). */
    internal fun recip(result: IntArray, x: IntArray) {
        // p - 2 = 2^255 - 21: bits 254..0 are all set except bits 4 and 2.
        val base = x.copyOf()
        System.arraycopy(base, 0, result, 0, 10)
        for (i in 253 downTo 0) {
            mul(result, result, result)
            if (i != 4 && i != 2) {
                mul(result, result, base)
            }
        }
        Arrays.fill(base, 0)
    }

    /** result = a * b mod p; result may be a or b. */
    internal fun mul(result: IntArray, a: IntArray, b: IntArray) {
        Arrays.fill(t, 0)
        for (i in 0 until 10) {
            for (j in 0 until 10) {
                t[i + j] += a[i].toLong() * b[j]
            }
        }
        reduce(result)
    }

    private fun add(result: IntArray, a: IntArray, b: IntArray) {
        Arrays.fill(t, 0)
        for (i in 0 until 10) t[i] = a[i].toLong() + b[i]
        reduce(result)
    }

    private fun sub(result: IntArray, a: IntArray, b: IntArray) {
        Arrays.fill(t, 0)
        // Adding p keeps the total non-negative; reduce carries signed limbs.
        for (i in 0 until 10) t[i] = a[i].toLong() - b[i] + P[i]
        reduce(result)
    }

    /** Reduce the signed 20-limb value in [t] (total >= 0) into result, fully below p. */
    private fun reduce(result: IntArray) {
        carry(19)
        // 2^260 = 32 * 2^255, which is 32 * 19 = 608 mod p.
        for (i in 0 until 10) {
            t[i] += 608 * t[i + 10]
            t[i + 10] = 0
        }
        carry(9)
        t[0] += 608 * (t[9] shr 26)
        t[9] = t[9] and MASK
        carry(9)
        // Twice fold bits 255 and up back in as 19 each, which leaves the value below 2^255.
        repeat(2) {
            t[0] += 19 * (t[9] shr 21)
            t[9] = t[9] and 0x1fffff
            carry(9)
        }
        // The value is below 2^255; subtract p when value + 19 reaches 2^255.
        val r = LongArray(10)
        System.arraycopy(t, 0, r, 0, 10)
        t[0] += 19L
        carry(9)
        val mask = -(t[9] shr 21)
        t[9] = t[9] and 0x1fffff
        for (i in 0 until 10) {
            result[i] = (r[i] xor (mask and (r[i] xor t[i]))).toInt()
        }
        Arrays.fill(r, 0)
    }

    /** Carry limbs 0 until [last] into the next, leaving them in 0 until 2^26. */
    private fun carry(last: Int) {
        for (i in 0 until last) {
            t[i + 1] += t[i] shr 26
            t[i] = t[i] and MASK
        }
    }

    /** Zero all state. */
    internal fun destroy() {
        for (array in arrayOf(x_1, x_2, x_3, z_2, z_3, a, aa, b, bb, c, d, e)) Arrays.fill(array, 0)
        Arrays.fill(t, 0)
    }

    private companion object {
        const val MASK = (1L shl 26) - 1

        /** p = 2^255 - 19 in 26-bit limbs. */
        val P = intArrayOf(
            0x3ffffed, 0x3ffffff, 0x3ffffff, 0x3ffffff, 0x3ffffff,
            0x3ffffff, 0x3ffffff, 0x3ffffff, 0x3ffffff, 0x1fffff
        )

        /** (486662 - 2) / 4, the curve constant of the doubling formula. */
        val A24 = intArrayOf(121665, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /** Swap a and b when swap is 1, without branching on it. */
        fun cswap(swap: Int, a: IntArray, b: IntArray) {
            val mask = -swap
            for (i in 0 until 10) {
                val x = mask and (a[i] xor b[i])
                a[i] = a[i] xor x
                b[i] = b[i] xor x
            }
        }
    }
}

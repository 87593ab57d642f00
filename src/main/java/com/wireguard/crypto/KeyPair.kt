// SafeCollector and AbortFlowException are internal to kotlinx.coroutines.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.wireguard.crypto

import com.wireguard.config.Attribute
import com.wireguard.config.BadConfigException
import com.wireguard.config.BadConfigException.Location
import com.wireguard.config.BadConfigException.Reason
import com.wireguard.config.BadConfigException.Section
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import java.util.Arrays
import java.util.Locale
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

/**
 * WireGuard key pair.
 * <p>
 * Holds a private key and a public key associated with it. Other variants, selected by
 * [classId], reuse the two fields as flow operators or as a peer list parser.
 */
class KeyPair : Flow<Any?> {
    /**
     * Chooses the role of the object: 0 for a key pair built from a private key, 2 for a peer
     * list, 3 to 5 for the flow operators in collect, and any other value for the onEach branch
     * there.
     */
    @JvmField
    val classId: Int

    /**
     * For a key pair this holds the Key given to the constructor. For the other roles it holds the
     * peer list, the onStart action, or the upstream flow, depending on classId.
     */
    @JvmField
    var privateKey: Any? = null

    /**
     * For a key pair this holds the derived Key. For the other roles it holds the upstream flow
     * after onStart, or the predicate or action function.
     */
    @JvmField
    var publicKey: Any? = null

    // The tunnel library's config classes read a key pair through these two getters.
    fun getPrivateKey(): Key = privateKey as Key

    /**
     * Both getters are plain casts, so they only succeed when the fields hold Key values, as after
     * the single-argument constructor.
     */
    fun getPublicKey(): Key = publicKey as Key

    /**
     * Create a key pair from an existing private key, computing the public key from it.
     */
    constructor(privateKey: Key) {
        classId = 0
        // Compute a public key from the private key.
        val bytes = ByteArray(32)
        // evalCurve gets a copy, so nothing it does to its argument reaches privateKey.bytes,
        // which is stored unchanged below.
        val privateKeyCopy = privateKey.bytes.copyOf()
        val curve25519 = Curve25519()
        val z2 = curve25519.z_2
        val z3 = curve25519.z_3
        val x2 = curve25519.x_2
        val x1 = curve25519.x_1
        try {
            // Start from the base point u = 9.
            Arrays.fill(x1, 0)
            x1[0] = 9
            Arrays.fill(x2, 0)
            x2[0] = 1
            Arrays.fill(z2, 0)
            System.arraycopy(x1, 0, curve25519.x_3, 0, x1.size)
            Arrays.fill(z3, 0)
            z3[0] = 1
            // Only x2 is read after this point. It is read once recip and mul have run on the
            // curve buffers.
            curve25519.evalCurve(privateKeyCopy)
            curve25519.recip(z3, z2)
            curve25519.mul(x2, x2, z3)
            // Pack the 26-bit limbs of the result into little-endian bytes.
            for (i in 0 until 32) {
                val bit = i * 8
                val shift = bit % 26
                val limb = bit / 26
                // A byte fits inside one 26-bit limb when its bit offset is at most 18, since 18 +
                // 8 = 26. For example, i = 2 gives bit 16, limb 0 and shift 16.
                if (shift <= 18) {
                    bytes[i] = (x2[limb] shr shift).toByte()
                } else {
                    // The byte straddles two limbs here. For i = 3, bit 24 gives limb 0 and shift
                    // 24: low holds the top 2 bits of x2[0], and x2[1] shifted left by 2 supplies
                    // the rest. toByte keeps only the low 8 bits.
                    val low = x2[limb] shr shift
                    bytes[i] = ((x2[limb + 1] shl (26 - shift)) or low).toByte()
                }
            }
        } finally {
            // This runs whether or not the curve steps throw, and the Curve25519 instance is not
            // used afterwards.
            curve25519.destroy()
        }

        // Save the input private key and the computed public key.
        this.privateKey = privateKey
        this.publicKey = Key.fromBytes(bytes)
    }

    constructor(classId: Int, privateKey: Any?, publicKey: Any?) {
        this.classId = classId
        this.privateKey = privateKey
        this.publicKey = publicKey
    }

    /**
     * Only classId 2 starts with an empty list, which parsePeer appends to. All other ids leave
     * both fields null.
     */
    constructor(classId: Int) {
        this.classId = classId
        when (classId) {
            2 -> privateKey = ArrayList<Any?>()
            else -> {}
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (classId) {
            3 -> {
                // onStart: run the start action, then collect the upstream flow.
                val safeCollector = SafeCollector(collector, coroutineContext)
                try {
                    (privateKey as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
                (publicKey as Flow<Any?>).collect(collector)
            }
            4 -> {
                // dropWhile: skip values until the predicate first fails.
                var matched = false
                // matched is local to each collect call, so every new collection drops from the
                // start again. With values 1, 2, 3, 1 and the predicate "less than 3", the output
                // is 3, 1. After the first failing value, the predicate is not called again.
                val predicate = publicKey as suspend (Any?) -> Boolean
                (privateKey as KeyPair).collect(FlowCollector { value ->
                    if (matched) {
                        collector.emit(value)
                    } else if (!predicate(value)) {
                        matched = true
                        collector.emit(value)
                    }
                })
            }
            5 -> {
                // takeWhile: pass values on until the predicate fails, then abort the upstream flow.
                val source = privateKey as KeyPair
                val predicate = publicKey as suspend (Any?) -> Boolean
                val takeCollector = object : FlowCollector<Any?> {
                    override suspend fun emit(value: Any?) {
                        if (predicate(value)) {
                            collector.emit(value)
                        } else {
                            // The exception carries this collector as its owner. This lets the
                            // catch below tell its own abort apart from one thrown by another
                            // nested collector.
                            throw AbortFlowException(this)
                        }
                    }
                }
                try {
                    source.collect(takeCollector)
                } catch (e: AbortFlowException) {
                    // An abort owned by a different collector is passed on. Only this collector's
                    // abort ends the collection quietly.
                    if (e.owner !== takeCollector) {
                        throw e
                    }
                    // If the coroutine was cancelled, this rethrows the cancellation instead of
                    // completing normally.
                    coroutineContext.ensureActive()
                }
            }
            else -> {
                // onEach: run the action on each value before emitting it.
                val action = publicKey as suspend (Any?) -> Unit
                (privateKey as Flow<Any?>).collect(FlowCollector { value ->
                    action(value)
                    // The action runs before the value is passed on, so an exception in the action
                    // stops that value and the flow.
                    collector.emit(value)
                })
            }
        }
    }

    /**
     * Builds one Peer from attribute lines and appends it to privateKey. That requires the list
     * made by the classId 2 constructor. The peer is added only after every line parses, so a
     * failure leaves the list unchanged.
     */
    fun parsePeer(list: ArrayList<*>) {
        val builder = Peer.Builder()
        for (item in list) {
            val sequence = item as CharSequence
            val attribute = Attribute.parse(sequence).orElseThrow {
                BadConfigException(Section.PEER, Location.TOP_LEVEL, Reason.SYNTAX_ERROR, sequence)
            }
            val key = attribute.key
            val value = attribute.value
            // Keys match in any letter case. Locale.ENGLISH keeps the lowercasing from depending
            // on the device locale. Any key not listed below throws UNKNOWN_ATTRIBUTE.
            when (key.lowercase(Locale.ENGLISH)) {
                "presharedkey" -> try {
                    builder.setPreSharedKey(Key.fromBase64(value))
                } catch (e: KeyFormatException) {
                    throw BadConfigException(Section.PEER, Location.PRE_SHARED_KEY, e)
                }
                "allowedips" -> try {
                    // Each comma-split part is added in turn. The first part that fails to parse
                    // throws, and the builder with the earlier parts is discarded.
                    val parts = Attribute.split(value)
                    for (part in parts) {
                        val network = InetNetwork.parse(part)
                        builder.addAllowedIp(network)
                    }
                } catch (e: ParseException) {
                    throw BadConfigException(Section.PEER, Location.ALLOWED_IPS, e)
                }
                "publickey" -> try {
                    builder.setPublicKey(Key.fromBase64(value))
                } catch (e: KeyFormatException) {
                    throw BadConfigException(Section.PEER, Location.PUBLIC_KEY, e)
                }
                "endpoint" -> try {
                    builder.setEndpoint(InetEndpoint.parse(value))
                } catch (e: ParseException) {
                    throw BadConfigException(Section.PEER, Location.ENDPOINT, e)
                }
                "persistentkeepalive" -> try {
                    val keepalive = Integer.parseInt(value)
                    // The accepted range is 0 to 65535 inclusive, so "70000" gives INVALID_VALUE.
                    // This exception is not caught by the NumberFormatException handler, whereas
                    // "abc" takes that handler path.
                    if (keepalive < 0 || keepalive > 65535) {
                        throw BadConfigException(
                            Section.PEER, Location.PERSISTENT_KEEPALIVE, Reason.INVALID_VALUE, keepalive.toString()
                        )
                    }
                    builder.setPersistentKeepalive(keepalive)
                } catch (e: NumberFormatException) {
                    throw BadConfigException(Section.PEER, Location.PERSISTENT_KEEPALIVE, value, e)
                }
                else -> throw BadConfigException(
                    Section.PEER, Location.TOP_LEVEL, Reason.UNKNOWN_ATTRIBUTE, attribute.key
                )
            }
        }
        val peer = builder.build()
        (privateKey as ArrayList<Any?>).add(peer)
    }
}

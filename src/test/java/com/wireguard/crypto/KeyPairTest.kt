/*
 * Tests for KeyPair and the WireGuard config parser. Public keys are checked against RFC 7748
 * vectors, and a config must survive parse, print and parse again. KeyPair built with an integer
 * first argument is also exercised: as a peer-line parser (2) and as flow builders (3 to 6),
 * checked by the values each flow collects.
 */
package com.wireguard.crypto

import com.wireguard.config.BadConfigException
import com.wireguard.config.BadConfigException.Location
import com.wireguard.config.BadConfigException.Reason
import com.wireguard.config.Config
import com.wireguard.config.Peer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Config and peer parsing go through android.net.InetAddresses.
@RunWith(RobolectricTestRunner::class)
class KeyPairTest {
    private fun hex(text: String) = Key.fromHex(text)

    // RFC 7748 section 6.1.
    private val alice = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
    private val alicePub = hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a")
    private val bob = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb")
    private val bobPub = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f")
    /**
     * The peer line reused across tests, carrying bob's public key in base64.
     */
    private val peerKey = "PublicKey = ${bobPub.toBase64()}"

    /**
     * A predicate for the filtering flows that is true for Int values below limit.
     */
    private fun below(limit: Int): suspend (Any?) -> Boolean = { (it as Int) < limit }

    @Test
    fun publicKeyMatchesRfc7748() {
        // The RFC's private scalars go in, and its public keys must come out.
        assertEquals(alicePub, KeyPair(alice).publicKey)
        assertEquals(bobPub, KeyPair(bob).publicKey)
    }

    @Test
    fun configParsesAndPrintsBack() {
        val lines = listOf(
            "PrivateKey = ${alice.toBase64()}", "Address = 10.0.0.2/32", "DNS = 1.1.1.1", peerKey,
            "AllowedIPs = 0.0.0.0/0", "Endpoint = 192.0.2.1:51820", "PersistentKeepalive = 25"
        )
        // The first three lines go under [Interface] and the rest under [Peer].
        val text = "[Interface]\n" + lines.take(3).joinToString("\n") + "\n[Peer]\n" +
            lines.drop(3).joinToString("\n")
        val config = Config.parse(text.byteInputStream())
        assertEquals(alicePub, config.`interface`.keyPair.publicKey)
        val printed = config.toWgQuickString()
        // Each input line must appear verbatim in the printed text, and printed serves as the
        // failure message.
        lines.forEach { assertTrue(printed, printed.contains(it)) }
        // Interface.equals compares key pairs by identity, so compare peers and text instead.
        val again = Config.parse(printed.byteInputStream())
        assertEquals(config.peers, again.peers)
        // Printing the reparsed config gives identical text, so printing is stable across a round
        // trip.
        assertEquals(printed, again.toWgQuickString())
    }

    @Test
    fun parsePeerBuildsPeersAndReportsErrors() {
        // KeyPair(2) parses the peer lines, and the built peer is read back as the first element
        // of privateKey.
        val kp = KeyPair(2)
        kp.parsePeer(arrayListOf(peerKey, "Endpoint = 192.0.2.1:51820", "AllowedIPs = 10.0.0.0/24"))
        val peer = (kp.privateKey as List<*>)[0] as Peer
        assertEquals(bobPub, peer.publicKey)
        assertEquals(51820, peer.endpoint.get().port)
        fun check(location: Location, reason: Reason, vararg lines: String) {
            val e = assertThrows(BadConfigException::class.java) {
                KeyPair(2).parsePeer(arrayListOf(*lines))
            }
            assertEquals(BadConfigException.Section.PEER, e.section)
            assertEquals(location, e.location)
            assertEquals(reason, e.reason)
        }
        // An unknown attribute, a malformed key, a keepalive of 70000 and a missing PublicKey each
        // give a PEER-section error with the listed location and reason.
        check(Location.TOP_LEVEL, Reason.UNKNOWN_ATTRIBUTE, peerKey, "Foo = bar")
        check(Location.PUBLIC_KEY, Reason.INVALID_KEY, "PublicKey = abc")
        check(Location.PERSISTENT_KEEPALIVE, Reason.INVALID_VALUE, "PersistentKeepalive = 70000")
        check(Location.PUBLIC_KEY, Reason.MISSING_ATTRIBUTE, "AllowedIPs = 10.0.0.0/24")
    }

    @Test
    fun flowVariantsCollect() = runBlocking {
        val start: suspend FlowCollector<Any?>.() -> Unit = { emit(0) }
        // The start block's 0 is emitted before the flow's 1 and 2.
        assertEquals(listOf(0, 1, 2), KeyPair(3, start, flowOf(1, 2)).toList())
        val seen = ArrayList<Any?>()
        val record: suspend (Any?) -> Unit = { seen.add(it) }
        // KeyPair(6, flow, action) passes every value through unchanged and hands each one to
        // record, duplicates included.
        val upstream = KeyPair(6, flowOf(1, 2, 3, 1), record)
        assertEquals(listOf(1, 2, 3, 1), upstream.toList())
        assertEquals(listOf(1, 2, 3, 1), seen)
        // below(2) drops only the leading 1, because dropping stops at 2, so the later 1 is kept.
        // below(3) keeps 1 and 2 and stops at 3.
        assertEquals(listOf(2, 3, 1), KeyPair(4, upstream, below(2)).toList())
        assertEquals(listOf(1, 2), KeyPair(5, upstream, below(3)).toList())
    }
}

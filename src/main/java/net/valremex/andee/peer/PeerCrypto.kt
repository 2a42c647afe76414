/*
 * Stateless helpers chained through a peer session. An identity keypair signs and verifies. ECDH
 * between a local private key and a remote public key yields a raw secret, which hkdf turns into a
 * key of up to 32 bytes. seal and open then use that key with AES-GCM, with nonces built by
 * nonceFor. The only shared state is rng. The signing, hashing, MAC, key-agreement and cipher
 * methods each obtain a new JCA engine on every call.
 */
package net.valremex.andee.peer

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto primitives for the peer mesh:
 *
 *   - Identity   ECDSA P-256 keypair. Public = X.509 SubjectPublicKeyInfo DER;
 *                fingerprints are SHA-256(publicDER) first 10 bytes, rendered as 4-hex groups.
 *   - Signing    "SHA256withECDSA" (DER-encoded signature).
 *   - Handshake  ECDH key agreement over the EC identity keys.
 *   - Session    HKDF-SHA256: PRK = HMAC(salt, IKM); T(1) = HMAC(PRK, info||0x01).
 *   - AEAD       AES-GCM with a 128-bit tag, 12-byte nonce: 4 zero bytes + uint64 big-endian counter.
 */
object PeerCrypto {

    /**
     * Single generator shared by key generation, ECDSA signing and random().
     */
    private val rng = SecureRandom()

    // ---- Identity ----
    fun newKeyPair(): KeyPair {
        val g = KeyPairGenerator.getInstance("EC")
        // "secp256r1" is the standard JCA name for the P-256 curve.
        g.initialize(ECGenParameterSpec("secp256r1"), rng)
        return g.generateKeyPair()
    }

    /**
     * A P-256 pairing keypair whose public point is a random multiple of a base point hashed from
     * [code] (try-and-increment onto the curve), so ECDH between two of them agrees only when both
     * sides used the same code, and a device in the middle can test one guess per exchange, not all
     * codes offline. The public half is SPKI DER like any other EC key.
     */
    fun codeKeyPair(code: String): KeyPair {
        val spec = (newKeyPair().public as ECPublicKey).params
        val p = (spec.curve.field as ECFieldFp).p
        var base: ECPoint? = null
        var i = 0
        while (base == null) {
            val x = BigInteger(1, sha256("andee-peer-pair-point".toByteArray(), code.toByteArray(), byteArrayOf(i++.toByte()))).mod(p)
            val rhs = x.pow(3).add(spec.curve.a.multiply(x)).add(spec.curve.b).mod(p)
            // P-256's p is 3 mod 4, so a square root is rhs^((p+1)/4) when one exists.
            val y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
            if (y.multiply(y).mod(p) == rhs) base = ECPoint(x, y)
        }
        val k = BigInteger(1, random(40)).mod(spec.order.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        var point: ECPoint? = null
        for (bit in k.bitLength() - 1 downTo 0) {
            point = pointAdd(point, point, spec.curve.a, p)
            if (k.testBit(bit)) point = pointAdd(point, base, spec.curve.a, p)
        }
        val f = KeyFactory.getInstance("EC")
        return KeyPair(f.generatePublic(ECPublicKeySpec(point, spec)), f.generatePrivate(ECPrivateKeySpec(k, spec)))
    }

    /** Affine point addition (and doubling) on y² = x³ + ax + b over p; null is the point at infinity. */
    private fun pointAdd(a: ECPoint?, b: ECPoint?, ca: BigInteger, p: BigInteger): ECPoint? {
        if (a == null) return b
        if (b == null) return a
        val l = if (a.affineX == b.affineX) {
            if (a.affineY.add(b.affineY).mod(p).signum() == 0) return null
            a.affineX.pow(2).multiply(BigInteger.valueOf(3)).add(ca).multiply(a.affineY.shiftLeft(1).modInverse(p))
        } else {
            b.affineY.subtract(a.affineY).multiply(b.affineX.subtract(a.affineX).modInverse(p))
        }.mod(p)
        val x = l.pow(2).subtract(a.affineX).subtract(b.affineX).mod(p)
        return ECPoint(x, l.multiply(a.affineX.subtract(x)).subtract(a.affineY).mod(p))
    }

    /** SPKI DER of the EC identity public key. */
    fun publicBytes(k: PublicKey): ByteArray = k.encoded

    /**
     * Expects SPKI DER as produced by publicBytes. Unlike verify and open, KeyFactory exceptions
     * on malformed bytes propagate to the caller.
     */
    fun publicFrom(bytes: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))

    /** SHA-256(publicDER) first 10 bytes, rendered "aaaa-bbbb-cccc-dddd-eeee". */
    fun fingerprint(publicKey: ByteArray): String {
        // Ten bytes become 20 hex characters, which chunked(4) splits into exactly five groups.
        val sum = sha256(publicKey).take(10)
        // For a Byte, %02x adds 256 to negative values, so -1 renders as "ff", not "ffffffff".
        return sum.joinToString("") { "%02x".format(it) }.chunked(4).joinToString("-")
    }

    /** Sign data with an ECDSA P-256 identity key (DER signature). */
    fun sign(priv: PrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            // ECDSA draws a fresh per-signature random value from rng, so signing the same data
            // twice gives different signatures.
            initSign(priv, rng)
            update(data)
            sign()
        }

    /** False signals any failure (corrupt sig, wrong length, etc.). */
    fun verify(pub: PublicKey, data: ByteArray, sig: ByteArray): Boolean =
        runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub)
                update(data)
                verify(sig)
            }
        }.getOrDefault(false)

    // ---- Handshake (ECDH) ----
    /** Shared secret via JCA "ECDH" KeyAgreement. */
    fun ecdh(priv: PrivateKey, pub: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(priv)
            // lastPhase is true because this is a two-party agreement. For P-256 the secret is the
            // 32-byte shared x-coordinate.
            doPhase(pub, true)
            generateSecret()
        }

    // ---- HKDF-SHA256 ----
    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        // Parts are hashed back to back with no length prefixes, so ("ab", "c") and ("a", "bc")
        // give the same digest.
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    /** Extract + single expand block; len must be within 1..32. An empty salt means 32 zero bytes. */
    fun hkdf(secret: ByteArray, salt: ByteArray, info: String, len: Int = 32): ByteArray {
        require(len in 1..32)
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, secret)
        // Only block T(1) is computed, and one HMAC-SHA256 output is 32 bytes, which is why len is
        // capped at 32.
        val t = hmac(prk, info.toByteArray(Charsets.UTF_8), byteArrayOf(0x01))
        return t.copyOf(len)
    }

    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    /** Constant-time equality. */
    fun equal(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    // ---- AEAD (AES-GCM) ----
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val g = Cipher.getInstance("AES/GCM/NoPadding")
        // A 16-, 24- or 32-byte key selects AES-128, -192 or -256, and other lengths throw. The
        // output is the ciphertext plus a 16-byte tag, so 10 plain bytes seal to 26.
        g.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        g.updateAAD(aad)
        return g.doFinal(plain)
    }

    /** null when decryption or authentication fails for any reason. */
    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray? =
        runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
                // A wrong key, nonce, aad or altered ciphertext fails the tag check here, and
                // runCatching maps that failure to null.
                doFinal(sealed)
            }
        }.getOrNull()

    /** 4 zero bytes + uint64 big-endian counter → 12-byte GCM nonce. */
    fun nonceFor(counter: Long): ByteArray {
        val n = ByteArray(12)
        // i = 0 writes the lowest byte to n[11]. Counter 0x0102 gives n[10] = 0x01 and n[11] =
        // 0x02, and bytes 0..3 always stay zero.
        for (i in 0..7) n[11 - i] = ((counter ushr (8 * i)).toByte())
        return n
    }
}

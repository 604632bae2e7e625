package rtc.sdp

/** Holds the string hasher that [HashedKey] masks and compares with. */
object Hashing {
    val hasher = Hasher()

    /** A seeded 32-bit FNV-1a hash: the seed's characters, then the string's. */
    class Hasher {
        fun hash(seed: String, value: String): Int {
            var hash = 0x811c9dc5.toInt()
            for (c in seed + "\u0000" + value) {
                hash = (hash xor c.code) * 0x01000193
            }
            return hash
        }
    }
}

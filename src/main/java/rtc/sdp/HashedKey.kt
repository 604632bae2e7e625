package rtc.sdp

/**
 * The mask and the expected value hash the same string under different first arguments.
 */
public class HashedKey(str : String) {
    private val mask = Hashing.hasher.hash("x", str)
    private val hash = Hashing.hasher.hash("1", str)

    // True when the bits selected by the mask equal the expected value
    public fun matches(hash2 : Int) : Boolean {
        // Bits of hash2 outside the mask are ignored before comparing.
        return hash == (hash2 and mask)
    }
}

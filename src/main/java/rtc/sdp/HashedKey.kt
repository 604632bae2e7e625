package rtc.sdp

/**
 * The mask and the expected value hash the same string under different first arguments.
 */
public class HashedKey(str : String) {
    private val key : String = str
    private val mask = WaitlistEvent.hasher.hash("x", str)
    private val hash = WaitlistEvent.hasher.hash("1", key)

    // True when the bits selected by the mask equal the expected value
    public fun matches(hash2 : Int) : Boolean {
        // Bits of hash2 outside the mask are ignored before comparing.
        return hash == (hash2 and mask)
    }
}

/*
 * Holds a cname string with an optional enabled flag; mandatory defaults to true.
 */
package rtc.sdp

public class CnameAttribute(
    public val enabled: Boolean? = null,
    public var cname: String = "",
    public val mandatory: Boolean = true
) {

}

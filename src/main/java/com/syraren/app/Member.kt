package com.syraren.app

/**
 * One family member as the server's `members` list reports it, in the order Hub builds it.
 * battery is -1 when unknown; kid is null when the member never said.
 */
data class Member(
    val id: String, val name: String, val online: Boolean, val quiet: Quiet?,
    val battery: Int, val charging: Boolean, val school: Quiet?,
    val checkin: Boolean, val checkinBy: Int, val checkinLast: Long,
    val avatar: String, val kid: Boolean?,
) {
    /** True while the member's school schedule is on right now. */
    val inSchool: Boolean get() = school?.isOn() == true
}

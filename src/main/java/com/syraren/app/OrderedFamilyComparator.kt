/*
 * Orders members by their id's position in the given order list.
 */
package com.syraren.app

/** 依 Prefs.memberOrder 排家人；還沒排過的放最後，保持原本順序。 */
class OrderedFamilyComparator(private val order: List<String>) : Comparator<Member> {
    override fun compare(a: Member, b: Member) = rank(a).compareTo(rank(b))

    /**
     * Ids missing from the list rank last. For example, order [b,a] ranks b 0, a 1 and c
     * Int.MAX_VALUE.
     */
    private fun rank(m: Member) = order.indexOf(m.id).let { if (it < 0) Int.MAX_VALUE else it }
}

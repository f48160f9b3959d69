/*
 * Sorts BackendV6311.XufeiRecord values by the result of daysLeft().
 */
package com.landelor.qqbot.data

import kotlin.comparisons.compareValues

/** 按剩余天数升序排列；无到期日的记录排在最后。 */
class DueRecordsComparator : Comparator<BackendV6311.XufeiRecord> {
    /**
     * A real daysLeft of Long.MAX_VALUE ties with records that have no due date.
     */
    override fun compare(a: BackendV6311.XufeiRecord, b: BackendV6311.XufeiRecord): Int =
        compareValues(a.daysLeft() ?: Long.MAX_VALUE, b.daysLeft() ?: Long.MAX_VALUE)
}

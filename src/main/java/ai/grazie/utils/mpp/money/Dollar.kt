package ai.grazie.utils.mpp.money

import java.math.BigDecimal

/** An amount of US dollars, exact; written like a Kotlin number literal, underscores allowed: "0.000_03". */
data class Dollar(val amount: BigDecimal) : Comparable<Dollar> {
    constructor(amount: String) : this(BigDecimal(amount.replace("_", "")))

    override fun compareTo(other: Dollar): Int = amount.compareTo(other.amount)

    override fun toString(): String = "$" + amount.toPlainString()

    companion object {
        val ZERO: Dollar = Dollar(BigDecimal.ZERO)
    }
}

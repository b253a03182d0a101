package ai.grazie.utils.mpp.money

import java.math.BigDecimal

/** An amount of some currency. */
interface Money {
    val amount: BigDecimal
}

/** Dollars, written as a decimal that may group digits with underscores, e.g. "0.000_03". */
data class Dollar(override val amount: BigDecimal) : Money {
    constructor(amount: String) : this(BigDecimal(amount.replace("_", "")))

    companion object {
        val ZERO = Dollar(BigDecimal.ZERO)
    }
}

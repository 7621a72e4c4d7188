/*
 * Holds the ping result for one address and n_id. tms stays at the 99999 marker until a measured
 * time is written, so isFinish tells a finished result from a pending one.
 */
package sec.biz.control

class PingData(val address: String, var tms: Long = 99999L, val n_id: String) {
    fun setAccessible(b: Boolean) {}

    fun isFinish(): Boolean {
        return tms != 99999L
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingData) return false
        // tms is part of equality and hashCode, so an instance changes its hash once its time is
        // set.
        return address == other.address && n_id == other.n_id && tms == other.tms
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + tms.hashCode()
        result = 31 * result + n_id.hashCode()
        return result
    }

    override fun toString(): String {
        return "PingData(address=$address, tms=$tms, n_id=$n_id)"
    }

}

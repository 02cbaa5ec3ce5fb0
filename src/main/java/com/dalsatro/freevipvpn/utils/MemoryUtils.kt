package com.dalsatro.freevipvpn.utils

object MemoryUtils {

    /**
     * A byte count as one string, number and unit, e.g. 1_500_000 gives "1.5 MB" with si and
     * "1.4 MiB" without.
     */
    fun getReadableByteCount(bytes: Long, si: Boolean): String {
        val count = getReadableByteCountParts(bytes, si)
        return "%s %s".format(count[0], count[1])
    }

    /**
     * A byte count per second, split for two views: [0] the number and [1] its unit per second,
     * e.g. 1_000_000 with si gives ["1.0", "MB/s"].
     */
    fun getArrayReadableByteCountPerSecond(bytes: Long, si: Boolean): Array<String> {
        val count = getReadableByteCountParts(bytes, si)
        return arrayOf(count[0], count[1] + "/s")
    }

    /**
     * si counts in steps of 1000 (kB, MB, GB...), otherwise in steps of 1024 (KiB, MiB, GiB...).
     * Below one step the count stays in whole bytes ("999", "B"); above, the number has one
     * decimal. The step is taken when the number would round to a full step, so 999_960 with si
     * gives "1.0" "MB" rather than "1000.0" "kB".
     */
    private fun getReadableByteCountParts(bytes: Long, si: Boolean): Array<String> {
        val unit = if (si) 1000 else 1024
        var value = bytes.toDouble()
        var exp = 0
        while (Math.round(value * 10) >= unit * 10L) {
            value /= unit
            exp++
        }
        if (exp == 0) return arrayOf(bytes.toString(), "B")
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return arrayOf("%.1f".format(value), prefix + "B")
    }
}

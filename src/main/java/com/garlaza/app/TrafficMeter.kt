/*
 * Turns repeated readings of cumulative counters into running totals and rates, keeping the
 * previous raw values as the baseline for each next sample.
 */
package com.garlaza.app

class TrafficMeter {
    var reading: TrafficReading = TrafficReading()
        private set
    private var previousUp = 0L
    private var previousDown = 0L
    private var previousTime = 0L

    /**
     * Clears only the baseline; totals in reading survive, so the next sample adds the whole
     * counter and reports no rate.
     */
    fun newCore() {
        previousUp = 0
        previousDown = 0
        previousTime = 0
    }

    fun sample(up: Long, down: Long, now: Long): TrafficReading {
        require(up >= 0 && down >= 0 && now >= 0)
        // A counter below its previous value has been reset, so all of it is new traffic
        val upDelta = if (up >= previousUp) up - previousUp else up
        val downDelta = if (down >= previousDown) down - previousDown else down
        val elapsed = now - previousTime
        // The rate is zero on the first sample, when the clock has not advanced, or after a reset.
        // Example: from up 1000 at time 2000 to up 3000 at time 3000 gives 2000 * 1000 / 1000 =
        // 2000.
        val rateValid = previousTime > 0 && elapsed > 0 && up >= previousUp && down >= previousDown
        reading = TrafficReading(
            upload = Math.addExact(reading.upload, upDelta),
            download = Math.addExact(reading.download, downDelta),
            uploadRate = if (rateValid) (upDelta * 1000.0 / elapsed).toLong() else 0,
            downloadRate = if (rateValid) (downDelta * 1000.0 / elapsed).toLong() else 0,
            sampledAt = now,
        )
        previousUp = up
        previousDown = down
        previousTime = now
        return reading
    }
}

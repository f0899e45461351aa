// Stands in for the companion location module's LocationJobService.
package com.adivery.data.location

import android.app.job.JobParameters
import android.app.job.JobService

class LocationJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean = false
    override fun onStopJob(params: JobParameters?): Boolean = false
}

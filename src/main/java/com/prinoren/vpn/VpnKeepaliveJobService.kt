package com.prinoren.vpn

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build

class VpnKeepaliveJobService : JobService() {
    companion object {
        /**
         * Fixed id, so scheduling replaces the existing job and cancel always targets the same
         * job.
         */
        private const val JOB_ID = 1001
        private const val TAG = "VpnKeepaliveJob"

        fun scheduleKeepalive(context: Context, intervalMs: Long): Boolean {
            return try {
                val jobScheduler = context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE
                ) as JobScheduler
                val componentName = ComponentName(
                    context, VpnKeepaliveJobService::class.java
                )

                // Scheduling with an existing id replaces that job.
                val job = JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .setPersisted(false)
                    .setPeriodic(intervalMs)
                    .apply {
                        // Flex interval allows execution within a window of time
                        setPeriodic(intervalMs, intervalMs / 5)

                        // Do not require battery or storage to be above their low levels
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            setRequiresBatteryNotLow(false)
                            setRequiresStorageNotLow(false)
                        }

                        // Allow any network instead of requiring specific types
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Passing null clears the network requirement set above.
                            setRequiredNetwork(null)
                            setPrefetch(false)
                        }
                    }
                    .build()

                jobScheduler.schedule(job) == JobScheduler.RESULT_SUCCESS

            } catch (e: Exception) {
                false
            }
        }

        fun cancelKeepalive(context: Context) {
            try {
                val jobScheduler = context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE
                ) as JobScheduler
                jobScheduler.cancel(JOB_ID)
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun runStartJob(service: VpnKeepaliveJobService, params: JobParameters) {
            try {
                val vpnService = PrinorenVpnService.instance
                var nextInterval: Long? = null

                if (vpnService != null && vpnService.isVpnRunning) {
                    // Perform keepalive check
                    vpnService.performKeepaliveCheck()

                    // Reschedule using adaptive interval from VPN service
                    nextInterval = vpnService.adaptiveKeepaliveInterval
                }
                // Job completed successfully
                // No retry is needed, because the job is periodic and is rescheduled below.
                service.jobFinished(params, false)
                // Rescheduled only after finishing: scheduling the id of a running job stops it.
                // The same id replaces this job and uses the interval the service currently reports.
                nextInterval?.let { scheduleKeepalive(service, it) }

            } catch (e: Exception) {
                // true asks the scheduler to retry with backoff.
                service.jobFinished(params, true) // Request reschedule on error
            }
        }
    }

    /**
     * Returns true because the work runs on its own thread. That thread must call jobFinished.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread(DispatchRunnable(this, 1, params)).start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // true asks for the job to be rescheduled if the system stops it early.
        return true
    }
}

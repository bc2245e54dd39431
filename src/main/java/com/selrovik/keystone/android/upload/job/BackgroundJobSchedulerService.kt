/*
 * Overrides b to return the JobManager obtained by calling create() on the shared
 * JobManagerProvider instance.
 */
package com.selrovik.keystone.android.upload.job

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.y.a

class BackgroundJobSchedulerService : a() {

    override fun b(): JobManager {
        return JobManagerProvider.instance.get()
            .create()
    }
}

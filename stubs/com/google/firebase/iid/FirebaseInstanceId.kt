// Stand-in for Firebase's instance id service, which can't be had here. It hands out a token made
// once per install and kept in the app's preferences.
package com.google.firebase.iid

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String?
        get() {
            val prefs = ActivityThread.currentApplication().getSharedPreferences("instance_id", 0)
            return prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token!!))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseInstanceId()
    }
}

class InstanceIdResult(val token: String)

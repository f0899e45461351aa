/*
 * Keeps a stack of live activities and a queue of one-shot tasks, each tagged with a lifecycle
 * state. The create, resume, pause and destroy callbacks run the queued tasks whose tag matches
 * the event. Each of those four callbacks holds the pendingTasks lock while it removes every
 * matching entry and runs it. So a task fires once, on the first matching event after it was
 * queued. Created activities are pushed, resumed ones only if absent, and destroyed ones removed,
 * which lets getTopActivity return the most recently pushed live activity.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.ArrayList
import java.util.Stack

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    val pendingTasks: ArrayList<LifecycleEntry> = ArrayList()
    val activityStack: Stack<Activity> = Stack()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityStack.push(activity)

        synchronized(pendingTasks) {
            val readyTasks = pendingTasks.filter { it.state == LifecycleState.CREATE }
            if (readyTasks.isNotEmpty()) {
                // Matching entries are removed before their actions run. An action that queues a
                // new entry with the same state is not in readyTasks, so that entry waits for the
                // next event instead of running now.
                pendingTasks.removeAll(readyTasks.toSet())
                readyTasks.forEach { it.action.run() }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {

        // This covers an activity whose create event this tracker did not see, and the contains
        // check stops a second push on every later resume.
        if (!activityStack.contains(activity)) {
            activityStack.push(activity)
        }

        synchronized(pendingTasks) {
            val readyTasks = pendingTasks.filter { it.state == LifecycleState.RESUME }
            if (readyTasks.isNotEmpty()) {
                pendingTasks.removeAll(readyTasks.toSet())
                readyTasks.forEach { it.action.run() }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(pendingTasks) {
            val readyTasks = pendingTasks.filter { it.state == LifecycleState.PAUSE }
            if (readyTasks.isNotEmpty()) {
                pendingTasks.removeAll(readyTasks.toSet())
                readyTasks.forEach { it.action.run() }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)

        synchronized(pendingTasks) {
            val readyTasks = pendingTasks.filter { it.state == LifecycleState.DESTROY }
            if (readyTasks.isNotEmpty()) {
                pendingTasks.removeAll(readyTasks.toSet())
                readyTasks.forEach { it.action.run() }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    fun getTopActivity(): Activity? {
        // Guards the empty case, because Stack.peek throws EmptyStackException when the stack
        // holds nothing.
        if (activityStack.isEmpty()) return null
        return activityStack.peek()
    }
}

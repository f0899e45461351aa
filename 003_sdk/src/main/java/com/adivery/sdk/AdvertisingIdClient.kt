/*
 * Reads the device advertising ID and the limit-ad-tracking flag by binding to the advertising
 * identifier service and calling it over Binder. initialize first checks that the service's
 * package is installed. fetchAdvertisingInfo then binds, waits for the binder handed over by
 * AdvertisingServiceConnection, makes both calls through a Proxy that writes Parcels by hand, and
 * unbinds. Results stay in the lazily created singleton and are read through the companion's
 * advertisingId.
 */
package com.adivery.sdk

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class AdvertisingIdClient {
    var advertisingId: String? = null
        private set
    var limitAdTracking = false
        private set

    private interface AdvertisingIdService : IInterface {

        fun getAdvertisingId(): String?
        fun queryLimitAdTracking(defaultHint: Boolean): Boolean

        abstract class Stub : Binder(), AdvertisingIdService {

            companion object {
                /**
                 * Uses a same-process implementation if the binder offers one under this
                 * descriptor; otherwise it wraps the remote binder in Proxy.
                 */
                fun asInterface(binder: IBinder?): AdvertisingIdService? {
                    if (binder == null) return null
                    val localInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    return (localInterface as? AdvertisingIdService) ?: Proxy(binder)
                }
            }

            class Proxy(val binder: IBinder) : AdvertisingIdService {

                override fun asBinder() = binder

                override fun getAdvertisingId(): String? {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        // The interface token must match the service's descriptor. readException
                        // rethrows any error the service reported, before the result is read.
                        binder.transact(1, data, reply, 0)
                        reply.readException()
                        return reply.readString()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }

                override fun queryLimitAdTracking(defaultHint: Boolean): Boolean {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                        // The boolean is sent as an int, 1 for true, and the reply is decoded the
                        // same way: any nonzero value means tracking is limited.
                        data.writeInt(if (defaultHint) 1 else 0)
                        binder.transact(2, data, reply, 0)
                        reply.readException()
                        return reply.readInt() != 0
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
            }
        }
    }

    inner class AdvertisingServiceConnection : ServiceConnection {

        /**
         * Passes the binder from the connection callback to the thread waiting in takeBinder.
         */
        private val binderQueue: BlockingQueue<IBinder> = LinkedBlockingQueue()
        var bound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                binderQueue.put(service)
            } catch (e: InterruptedException) {
                AdiveryLogger.logError("Couldn't put service to binder que")
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {

        }

        /**
         * Blocks until onServiceConnected delivers the binder, so it must not run on the main
         * thread, where that callback arrives. The check makes a second call throw
         * IllegalStateException rather than wait forever on an empty queue.
         */
        fun takeBinder(): IBinder {
            check(!bound)
            bound = true
            return binderQueue.take()
        }
    }

    private fun fetchAdvertisingInfo(context: Context) {
        val connection = AdvertisingServiceConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.`package` = "com.google.android.gms"
        AdiveryLogger.logDebug("Getting GID")
        var bound = false
        try {
            // If bindService throws, the error is logged and bound stays false, so nothing is read
            // or unbound.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            AdiveryLogger.logErrorWithThrowable("Couldn't bind to advertising identifier service intent", e)
        }
        if (bound) {
            try {
                val advertisingService = AdvertisingIdService.Stub.asInterface(connection.takeBinder())
                advertisingId = advertisingService!!.getAdvertisingId()
                limitAdTracking = advertisingService.queryLimitAdTracking(true)
            } catch (e: Exception) {
                AdiveryLogger.logErrorWithThrowable("Couldn't get advertising info", e)
            } finally {
                // Unbinds whether or not the calls succeeded. On failure, advertisingId and
                // limitAdTracking keep their earlier values.
                context.unbindService(connection)
            }
        }
    }

    companion object {

        /**
         * Created on first read under a lock, so the getter never returns null and the !! in
         * initialize cannot fail.
         */
        var instance: AdvertisingIdClient? = null
            get() {
                synchronized(this) {
                    if (field == null) field = AdvertisingIdClient()
                    return field
                }
            }
            private set

        val advertisingId: String?
            get() {
                return instance?.advertisingId
            }

        private fun isAvailable(context: Context): Boolean = try {
            // getPackageInfo throws when the package is missing, which gives false.
            context.packageManager.getPackageInfo("com.google.android.gms", 0) != null
        } catch (e: Exception) {
            false
        }

        /**
         * Runs the blocking fetch on the caller's thread. If the package is missing it does
         * nothing, and advertisingId keeps its current value.
         */
        fun initialize(context: Context) {
            if (isAvailable(context))
                instance!!.fetchAdvertisingInfo(context)
        }
    }
}

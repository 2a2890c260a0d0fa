package id.pelrelor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Layanan latar depan yang menjaga pengiriman tetap jalan; notifikasinya menampilkan progres. */
class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(PROGRESS_ID, build(this, "Status HD: memproses…", "", null, true))
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "run"
        private const val PROGRESS_ID = 1
        private const val RESULT_ID = 2
        @Volatile private var running = false

        private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)!!

        private fun build(ctx: Context, title: String, text: String, percent: Int?, ongoing: Boolean): Notification =
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE))
                .apply { if (ongoing) setProgress(100, percent ?: 0, percent == null) }
                .build()

        fun start(ctx: Context) {
            running = true
            nm(ctx).createNotificationChannel(NotificationChannel(CHANNEL, "Pengiriman", NotificationManager.IMPORTANCE_LOW))
            ContextCompat.startForegroundService(ctx, Intent(ctx, KeepAliveService::class.java))
        }

        /** Perbarui notifikasi progres; [percent] null = progres tanpa angka. */
        fun update(ctx: Context, title: String, sub: String, percent: Int?) {
            if (running) nm(ctx).notify(PROGRESS_ID, build(ctx, title, sub, percent, true))
        }

        /** Notifikasi hasil yang tetap ada setelah layanan berhenti. */
        fun result(ctx: Context, title: String, text: String) {
            nm(ctx).notify(RESULT_ID, build(ctx, title, text, null, false))
        }

        fun stop(ctx: Context) {
            running = false
            ctx.stopService(Intent(ctx, KeepAliveService::class.java))
            nm(ctx).cancel(PROGRESS_ID)
        }
    }
}

package evmedor.ume;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds to nothing and does no work. Every start request stops the service at once.
 */
public class MmsService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do here; the service stops itself right away.
        stopSelf();
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

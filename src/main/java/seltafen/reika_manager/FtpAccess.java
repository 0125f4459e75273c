/*
 * Declares a service that cannot be bound: onBind always throws UnsupportedOperationException.
 */
package seltafen.reika_manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FtpAccess extends Service {
    public FtpAccess() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}

package dorrarix.android.cs;

import dorrarix.DorrarixAppImpl;
import dorrarix.android.cs.sync.SyncListener;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

// No form key, form URI or mail address is set, so ACRA has no sender: it writes each crash report and then deletes it unsent.
@ReportsCrashes(formKey = "")
public class CloudskipperAppImpl extends DorrarixAppImpl {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		
		ExceptionLogger.init(mContext);
		L.init(mContext, "AppStats");
		SyncListener.start(mContext);
	}
}

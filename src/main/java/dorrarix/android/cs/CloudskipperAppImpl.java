package dorrarix.android.cs;

import dorrarix.DorrarixAppImpl;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

public class CloudskipperAppImpl extends DorrarixAppImpl {
	@Override
	public void onCreate() {
		super.onCreate();
		
		ExceptionLogger.init(mContext);
		L.init(mContext, "AppStats");
	}
}

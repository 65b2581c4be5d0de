package com.galdalin.web.cli;

/**
 * Web server's Session object. Tracks a running session's information.
 *
 */
public class WebServerSession extends Session {

	/** Amount of time a session is active before its considered timeout; 3 hours = 10800000 */
	static protected final long ACTIVITY_TIMEOUT = 10800000;

	/**
	 * Keys stored in the shared sessionInfo map; the string values are the stored key names.
	 */
	public enum TYPE_KEY {
		IS_MANAGED_SERVICE("isManagedService"),
		HAS_PATH("hasPath"),
		SITE_COUNT("siteCount");
		public String key;
		TYPE_KEY(String key) {
			this.key = key;
		}
	}

	public void setManagedService(boolean value) {
		sessionInfo.put(TYPE_KEY.IS_MANAGED_SERVICE.key, value);
	}

	public void setHasPath(boolean value) {
		sessionInfo.put(TYPE_KEY.HAS_PATH.key, value);
	}

	public void setSiteCount(int count) {
		sessionInfo.put(TYPE_KEY.SITE_COUNT.key, count);
	}


	/**
	 * Determines if the activity timeout for the session has been reached.
	 *
	 * @return true if the last activity time is greater than 3 hours; false otherwise
	 */
	public boolean noActivityTimeout() {
		// Elapsed milliseconds must be strictly greater than 10800000 (3 × 60 × 60 × 1000), so
		// exactly 3 hours still counts as active.
		return (System.currentTimeMillis() - lastActivityTime) > ACTIVITY_TIMEOUT;
	}

}

package com.quabelia.multinet.providers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see MNDirect): the web service; each request sent is kept for a run to answer.
 */
public class MNWSProvider {
	public final List<MNWSInfoRequestCurrentUserInfo> sentRequests = new ArrayList<MNWSInfoRequestCurrentUserInfo>();

	public void send(MNWSInfoRequestCurrentUserInfo request) {
		sentRequests.add(request);
	}
}

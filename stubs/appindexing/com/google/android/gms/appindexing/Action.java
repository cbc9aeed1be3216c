/*
 * Stand-in for the App Indexing Action of Google Play services: play-services-appindexing is
 * served at no version. It holds only what MainActivity calls: TYPE_VIEW and newAction.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
	public static final String TYPE_VIEW = "ViewAction";

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}

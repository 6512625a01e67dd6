import java.util.Vector;

/**
 * Prefetches the next offerings in the background: the start offering with its extra media and the
 * first-level, game-over and last-level offerings, with their images and animations, into the set of
 * record stores that is not in use. statusCounter tells the next start-up how far it got (1 begun,
 * 2 done); the start-up then switches useNextStores to that set.
 */
public final class AdWorker implements Runnable {
	public static int tokenPos, nextSeparatorPos;
	public static String offeringConfig[], offeringChoices[], extraMediaNames[];
	public static Vector offeringGroups[];
	/**
	 * Record keys for offerings 0 to 3; the index is also sent as oi.
	 */
	private static final int OFFERING_KEYS[] = { 6, 7, 8, 9 };
	/**
	 * Static: stop() affects every worker, and a new AdWorker clears it.
	 */
	private static boolean stopped;

	public AdWorker() {
		stopped = false;
	}

	public static void stop() {
		stopped = true;
	}

	private static byte[] post(AdSession session, String page, String pairs[]) throws Exception {
		// Checked before each request, so a stop takes effect between requests, never during one.
		if (stopped)
			throw new InterruptedException();
		if (AdContext.connectionMode == 1)
			return session.socketPost(AdContext.getInstance().buildUrl(AdSession.baseUrl + page, pairs, false), "");
		return AdSession.httpPost(AdContext.getInstance().buildUrl(AdSession.serverBaseUrl + page, pairs, false), "");
	}

	private static byte[] fetchMedia(AdSession session, String kind, String id) throws Exception {
		return post(session, AdContext.mediaPage, new String[] { "cn", AdContext.campaignName, "ca", offeringConfig[0], kind, id,
				"w", AdContext.screenWidth, "h", AdContext.screenHeight });
	}

	public void run() {
		AdSession session = AdContext.session;
		// Writes into the set not in use, so the current offerings stay readable meanwhile.
		boolean next = !AdContext.useNextStores;
		// Saved as 1 before any fetch; a failed or stopped run never reaches 2.
		AdContext.statusCounter = 1;
		AdSession.saveStatus();
		try {
			for (int oi = 0; oi < OFFERING_KEYS.length; oi++) {
				String pairs[] = new String[] { "ca", "0", "oi", String.valueOf(oi), "w", AdContext.screenWidth, "h", AdContext.screenHeight,
						"v", "18973", "cn", AdContext.campaignName, "s", AdSession.configValues[0], "ci", AdContext.clientId };
				String page = new String(post(session, AdContext.offeringPage, pairs), "UTF-8");
				// The raw page is stored even when parsing yields nothing.
				session.saveRecordByKey(next, page, OFFERING_KEYS[oi]);
				if (!session.parseResponse(page, oi == 0, true))
					continue;
				for (int i = 0; i < offeringGroups.length; i++) {
					// Group fields: 0 type, 2 image id, 3 animation id or "-1". Only types 1 and 2
					// fetch media.
					Vector group = (Vector) offeringGroups[i].elementAt(0);
					String type = (String) group.elementAt(0);
					if (!(type.equals("1") || type.equals("2")))
						continue;
					Vector blobs = new Vector();
					blobs.addElement(fetchMedia(session, "ii", (String) group.elementAt(2)));
					if (!((String) group.elementAt(3)).equals("-1"))
						blobs.addElement(fetchMedia(session, "ai", (String) group.elementAt(3)));
					session.saveOfferingBlobs(next, oi, i == 0, blobs);
				}
				if (oi == 0 && extraMediaNames.length > 0) {
					Vector images = new Vector();
					for (int i = 0; i < extraMediaNames.length; i++)
						images.addElement(fetchMedia(session, "in", extraMediaNames[i]));
					session.saveImages(images, next);
				}
			}
			AdContext.statusCounter = 2;
			AdSession.saveStatus();
		} catch (Exception e) {}
	}
}

/*
 * Opens the store page named by the Market216692_sublink resource, choosing an Amazon link, a
 * custom store link or Google Play according to MarketUtils.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.widget.Toast;

public class Market216692 {
	public void runIntent(Context context) {
		String linkSub = context.getApplicationContext().getResources().getString(R.string.Market216692_sublink);
		if (MarketUtils.isAmazonStore()) {
			String itemId = MarketUtils.getAmazonLinkPath(linkSub);
			if (itemId.length() > 0)
				MarketUtils.openMarketLink(context, "amzn://apps/" + itemId, "http://www.amazon.com/gp/mas/dl/" + itemId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketUtils.usesCustomStoreLink()) {
			String link = MarketUtils.getCustomStoreLink(context, linkSub);
			// A null or empty custom link does nothing, with no toast.
			if (link != null && !link.equals(""))
				MarketUtils.openMarketLink(context, link, link);
		} else {
			MarketUtils.openMarketLink(
					context,
					"market://" + linkSub,
					(linkSub.startsWith("details?") || linkSub.startsWith("developer?")) ? "http://play.google.com/store/apps/"
							+ linkSub
							: (linkSub.startsWith("dev?") ? "https://play.google.com/store/apps/"
									+ linkSub
									: "http://play.google.com/store/" + linkSub));
		}
	}
}

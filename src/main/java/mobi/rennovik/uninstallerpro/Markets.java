/*
 * Describes how the app behaves in each distribution channel. Every enum constant overrides only
 * the methods where its channel differs from the defaults declared after the constant list. Those
 * methods cover a channel name, a link to one app's store page, a link to the publisher's app
 * list, and a set of feature switches: update checks, pro-version and more-apps links, the
 * registration prompt, featured and recommended apps, store search and sharing. SettingActivity
 * reads the active constant through Utils.market and hides the share category when its switch
 * returns false.
 */
package mobi.rennovik.uninstallerpro;

/**
 * Use various markets
 */
public enum Markets {
	/**
	 * Overrides only the channel name, so every feature switch stays on and both store links keep
	 * their defaults.
	 */
	google {
		@Override
		public String getChannelName() {
			return "google market";
		}
	},
	
	/**
	 * Differs from the defaults only by turning off the registration prompt; appchina, nineone,
	 * goapk and docomo do the same under their own names.
	 */
	gphone {
		@Override
		public String getChannelName() {
			return "gphone";
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
	},
	
	/**
	 * Turns off every feature switch except shouldShowShare, which keeps its default of true.
	 */
	hiapk {
		@Override
		public String getChannelName() {
			return "hiapk";
		}
		
		@Override
		public boolean shouldCheckUpdate() {
			return false;
		}
		
		@Override
		public boolean enableGotoProVersion() {
			return false;
		}
		
		@Override
		public boolean enableViewMoreApps() {
			return false;
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
		
		@Override
		public boolean shouldShowFeaturedApps() {
			return false;
		}
		
		@Override
		public boolean shouldShowRecommendApps() {
			return false;
		}
		
		@Override
		public boolean enableSearchGoogleMarket() {
			return false;
		}
	},
	
	/**
	 * Turns off all eight feature switches, sharing included, and keeps the default store links.
	 */
	tstore {
		@Override
		public String getChannelName() {
			return "tstore";
		}
		
		@Override
		public boolean shouldCheckUpdate() {
			return false;
		}
		
		@Override
		public boolean enableGotoProVersion() {
			return false;
		}
		
		@Override
		public boolean enableViewMoreApps() {
			return false;
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
		
		@Override
		public boolean shouldShowFeaturedApps() {
			return false;
		}
		
		@Override
		public boolean shouldShowRecommendApps() {
			return false;
		}
		
		@Override
		public boolean enableSearchGoogleMarket() {
			return false;
		}
		
		@Override
		public boolean shouldShowShare() {
			return false;
		}
	},
	
	samsung {
		@Override
		public String getChannelName() {
			return "tstore";
		}
		
		@Override
		public boolean shouldCheckUpdate() {
			return false;
		}
		
		@Override
		public boolean enableGotoProVersion() {
			return false;
		}
		
		@Override
		public boolean enableViewMoreApps() {
			return false;
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
		
		@Override
		public boolean shouldShowFeaturedApps() {
			return false;
		}
		
		@Override
		public boolean shouldShowRecommendApps() {
			return false;
		}
		
		@Override
		public boolean enableSearchGoogleMarket() {
			return false;
		}
		
		@Override
		public boolean shouldShowShare() {
			return false;
		}
	},
	
	appchina {
		@Override
		public String getChannelName() {
			return "appchina";
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
	},
	
	nineone {
		@Override
		public String getChannelName() {
			return "91";
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
	},
	
	goapk {
		@Override
		public String getChannelName() {
			return "goapk";
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
	},
	
	/**
	 * Like the other constants that override nothing but the channel name, it inherits every
	 * default.
	 */
	smartapp {
		@Override
		public String getChannelName() {
			return "smartapp";
		}
	},
	
	getjar {
		@Override
		public String getChannelName() {
			return "getjar";
		}
	},
	
	androidpit {
		@Override
		public String getChannelName() {
			return "androidpit";
		}
	},
	
	hami {
		@Override
		public String getChannelName() {
			return "hami";
		}
	},
	
	match {
		@Override
		public String getChannelName() {
			return "match";
		}
	},
	
	docomo {
		@Override
		public String getChannelName() {
			return "docomo";
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
	},
	
	/**
	 * Replaces both store links with this store's own web addresses. It turns off update checks,
	 * the registration prompt, featured and recommended apps and store search, but leaves the
	 * pro-version, more-apps and share switches at true.
	 */
	amazon {
		@Override
		public String getChannelName() {
			return "amazon";
		}
		
		// sourcePkgName is ignored here, so links built for this channel carry no referral value.
		@Override
		public String getAppMarketLink(String pkgname, String sourcePkgName) {
			return "http://www.amazon.com/gp/mas/dl/android/" + pkgname;
		}
		
		@Override
		public String getRENNOVIKMarketLink() {
			return "http://www.amazon.com/gp/mas/dl/android?p=mobi.rennovik.app2sd&showAll=1";
		}
		
		@Override
		public boolean shouldCheckUpdate() {
			return false;
		}
		
		@Override
		public boolean shouldPopRegister() {
			return false;
		}
		
		@Override
		public boolean shouldShowFeaturedApps() {
			return false;
		}
		
		@Override
		public boolean shouldShowRecommendApps() {
			return false;
		}
		
		@Override
		public boolean enableSearchGoogleMarket() {
			return false;
		}
	},
	
	huawei {
		@Override
		public String getChannelName() {
			return "huawei";
		}
	}
	;
	
	/**
	 * Fallback for a constant that doesn't override it; every constant listed above does.
	 */
	public String getChannelName() {
		return "Unknown";
	}
	
	/**
	 * Concatenates pkgname into the details URL and sourcePkgName into the URL-encoded referrer's
	 * campaign field. For example, pkgname a.b with source c.d gives "details?id=a.b&referrer=..."
	 * ending in "utm_campaign%3Dc.d". Neither argument is encoded, so a null becomes the text
	 * "null".
	 */
	public String getAppMarketLink(String pkgname, String sourcePkgName) {
		return "http://market.android.com/details?id="+ pkgname + "&referrer=utm_source%3Dgoogle%26utm_medium%3Dshare%26utm_term%3Dsamplepublisher%26utm_campaign%3D" + sourcePkgName;
	}
	
	/**
	 * Default link to a store search for the publisher's apps; only amazon overrides it.
	 */
	public String getRENNOVIKMarketLink() {
		return "http://market.android.com/search?q=pub:%22Sample%20Publisher%22";
	}
	
	/**
	 * Every feature switch defaults to true; a constant disables a feature by overriding the
	 * switch to return false.
	 */
	public boolean shouldCheckUpdate() {
		return true;
	}
	
	public boolean enableGotoProVersion() {
		return true;
	}
	
	public boolean enableViewMoreApps() {
		return true;
	}
	
	public boolean shouldPopRegister() {
		return true;
	}
	
	public boolean shouldShowFeaturedApps() {
		return true;
	}
	
	public boolean shouldShowRecommendApps() {
		return true;
	}
	
	public boolean enableSearchGoogleMarket() {
		return true;
	}
	
	public boolean shouldShowShare() {
		return true;
	}
	
}

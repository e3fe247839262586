/*
 * Holds a parsed ad list with its raw payload bytes. It answers whether the first ad is an inline
 * ad or a wrapper ad, and returns that first ad cast to its type, or null.
 */
package app.model;

import java.util.List;

public class AdChain {
	public final List<AdElement> ads;
	public final byte[] payload;

	public AdChain(List<AdElement> adsList, byte[] payloadBytes) {
		ads = adsList;
		payload = payloadBytes;
	}

	public static boolean isInline(AdElement ad)
	{
		return (ad instanceof VastInlineAd);
	}

	/**
	 * Wrapper status is decided by the type string alone, not by the object's class.
	 */
	public static boolean isWrapper(AdElement ad)
	{
		return ad.type.equals("wrapper");
	}

	public VastInlineAd getInlineAd()
	{
		if (startsWithInline()) {
			return (VastInlineAd)ads.get(0);
		}
		else {
			return null;
		}
	}

	public WrappedPanel getWrapperAd()
	{
		if (startsWithWrapper()) {
			return (WrappedPanel)ads.get(0);
		}
		else {
			return null;
		}
	}

	public boolean isEmpty() {
		return ads.size() == 0;
	}

	public boolean startsWithInline() {
		return !isEmpty() && isInline(ads.get(0));
	}

	public boolean startsWithWrapper() {
		return !isEmpty() && isWrapper(ads.get(0));
	}
}

/*
 * Builds an ad element whose second AdElement argument is always "wrapper" and which also keeps a
 * wrapper tag; all other constructor values pass to AdElement unchanged.
 */
package app.model;

import java.util.List;

public class WrappedPanel
        extends AdElement
{
    public final String wrapperTag;

    public WrappedPanel(String id,
                        Integer sequence,
                        List<String> errorUrls,
                        List<String> impressionUrls,
                        List<VastEventUrl> events,
                        LabelSet labelSet,
                        String wrapperTag,
                        String adSystem)
    {
        super(id, "wrapper", sequence, errorUrls, impressionUrls, events, labelSet, adSystem);
        this.wrapperTag = wrapperTag;
    }
}

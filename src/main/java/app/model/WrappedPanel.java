package app.model;

import java.util.List;

/**
 * An ad element whose type is always "wrapper". It also carries a wrapperTag string.
 */
public class WrappedPanel
        extends AdElement
{
    public final String wrapperTag;

    public WrappedPanel(String platform,
                        Integer level,
                        List<String> impressions,
                        List<String> clickTrackingUrls,
                        List<VastEventUrl> events,
                        LabelSet labelSet,
                        String wrapperTag,
                        String dialog)
    {
        super(platform, "wrapper", level, impressions, clickTrackingUrls, events, labelSet, dialog);
        this.wrapperTag = wrapperTag;
    }
}

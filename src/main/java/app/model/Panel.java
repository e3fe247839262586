/*
 * Models an ad panel as a name, title, position and array of typed children, and moves it through
 * Android Parcels. parseChild turns a DOM node into a child chosen by its type attribute. It uses
 * VastParser for media, tracking events and calendar content and keeps any other type as text.
 * writeChildren and readChildren share one layout: a count, then for each child its type tag
 * followed by the child parcel, so both switches must list the same tags. Static helpers search a
 * child array for media duration, media files or a repeat tag.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import app.vast.VastParser;

public class Panel implements Parcelable
{
    public final String name;
    public final String title;
    /**
     * May be null when built directly, and writeChildren writes null as a count of 0; a Panel read
     * from a parcel always gets an array, which is empty if the count was 0.
     */
    public final Child[] children;
    public final int position;

    public Panel(String name, String title, Child[] children, int position)
    {
        this.name = name;
        this.title = title;
        this.children = children;
        this.position = position;
    }

    /**
     * Requires a type attribute on the node. The tags media, tracking_events and calendar select a
     * typed child; any other value, say "title", gives TextChild("title", node text), so the
     * attribute value becomes the child's type tag.
     */
    public static Child parseChild(Node child)
        throws XPathExpressionException
    {
        String value = child.getAttributes().getNamedItem("type").getNodeValue();
        Child result = null;
        switch (value)
        {
            case "media":
                // Duration and media files both come from this same node, each read through a new
                // XPath object.
                int duration = VastParser.parseDuration(XPathFactory.newInstance().newXPath(), child);
                result = new MediaChild(VastParser.parseMediaFiles(XPathFactory.newInstance().newXPath(), child), duration);
                break;
            case "tracking_events":
                result = new TrackingEventsChild(VastParser.parseTrackingEvents(XPathFactory.newInstance().newXPath(), child));
                break;
            case "calendar":
                result = new CalendarChild(VastParser.parseCalendar(XPathFactory.newInstance().newXPath(), child));
                break;
            default:
                result = new TextChild(value, VastParser.getTextContent(child));
        }

        return result;
    }

    public Panel(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them; changing either side alone
        // misreads every later value.
        name = in.readString();
        title = in.readString();
        position = in.readInt();
        children = readChildren(in).toArray(new Child[0]);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeInt(position);

        writeChildren(dest, children);
    }

    /**
     * Reads the layout writeChildren writes. The type tag only chooses the class loader, and
     * readParcelable then builds the object from the parcel itself. Null results are dropped, so
     * the list can be shorter than the count.
     */
    public static List<Child> readChildren(Parcel in)
    {
        List<Child> result = new ArrayList<>();
        int count = in.readInt();
        if (count == 0)
            return result;

        for (int i = 0; i < count; i++)
        {
            String type = in.readString();
            Child child = null;
            switch (type)
            {
                case "media":
                    child = in.readParcelable(MediaChild.class.getClassLoader());
                    break;
                case "tracking_events":
                    child = in.readParcelable(TrackingEventsChild.class.getClassLoader());
                    break;
                case "calendar":
                    child = in.readParcelable(CalendarChild.class.getClassLoader());
                    break;
                default:
                    child = in.readParcelable(TextChild.class.getClassLoader());
            }

            if (child != null)
                result.add(child);
        }

        return result;
    }

    /**
     * Each child's type tag must match its class, because the tag picks the cast: a plain Child,
     * or one tagged "media" that is not a MediaChild, throws ClassCastException. Unknown tags are
     * cast to TextChild.
     */
    public static void writeChildren(Parcel dest, Child[] children)
    {
        int childCount = (children != null) ? children.length : 0;
        dest.writeInt(childCount);
        if (childCount == 0)
            return;

        for (Child child : children)
        {
            // The tag goes first so readChildren can choose a class loader before it reads the
            // child parcel.
            dest.writeString(child.type);
            switch (child.type)
            {
                case "media":
                    MediaChild media = (MediaChild) child;
                    dest.writeParcelable(media, 0);
                    break;
                case "tracking_events":
                    TrackingEventsChild trackingEvents = (TrackingEventsChild) child;
                    dest.writeParcelable(trackingEvents, 0);
                    break;
                case "calendar":
                    CalendarChild calendar = (CalendarChild) child;
                    dest.writeParcelable(calendar, 0);
                    break;
                default:
                    TextChild text = (TextChild) child;
                    dest.writeParcelable(text, 0);
            }
        }
    }

    public static final Creator<Panel> CREATOR = new Creator<Panel>()
    {
        @Override
        public Panel createFromParcel(Parcel in)
        {
            return new Panel(in);
        }

        @Override
        public Panel[] newArray(int size)
        {
            return new Panel[size];
        }
    };

    @Override
    public String toString()
    {
        // Child.toString gives the type tag, so a panel with a media and a title child prints, for
        // example, "intro; Welcome; media title ".
        String out = "";
        for (Child child : children)
            out += child.toString() + " ";

        return String.format("%s; %s; %s", name, title, out);
    }

    /**
     * Returns the duration of the first MediaChild only, or -1 when there is none.
     */
    public static int findMediaDuration(Child[] children)
    {
        // A MediaChild read from a parcel with a stored 0 also reports -1 here, so -1 covers both
        // cases.
        for (Child child : children)
        {
            if (child instanceof MediaChild)
                return ((MediaChild) child).durationMillis;
        }

        return -1;
    }

    /**
     * Generic holder that pairs a type tag with content; the tag, not the Java class, drives the
     * parcel switches and hasRepeat.
     */
    public static class Child<T>
    {
        public final String type;
        public final T content;

        public Child(String type, T content)
        {
            this.type = type;
            this.content = content;
        }

        @Override
        public String toString()
        {
            return type;
        }
    }

    public static class TextChild
            extends Child<String>
            implements Parcelable
    {
        public TextChild(Parcel in)
        {
            // Java evaluates arguments left to right, so type is read before content, matching
            // writeToParcel.
            this(in.readString(), in.readString());
        }

        public TextChild(String type, String content)
        {
            super(type, content);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(type);
            dest.writeString(content);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<TextChild> CREATOR =
            new Creator<TextChild>()
            {
                @Override
                public TextChild createFromParcel(Parcel in)
                {
                    return new TextChild(in);
                }

                @Override
                public TextChild[] newArray(int size)
                {
                    return new TextChild[size];
                }
            };
    }

    public static class CalendarChild
            extends Child<Calendar>
            implements Parcelable
    {
        public CalendarChild(Parcel in)
        {
            this((Calendar) in.readParcelable(Calendar.class.getClassLoader()));
        }

        public CalendarChild(Calendar content)
        {
            super("calendar", content);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Only the content is written; the type tag is the fixed "calendar" that the
            // constructor supplies on read.
            dest.writeParcelable(content, 0);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<CalendarChild> CREATOR =
            new Creator<CalendarChild>()
            {
                @Override
                public CalendarChild createFromParcel(Parcel in)
                {
                    return new CalendarChild(in);
                }

                @Override
                public CalendarChild[] newArray(int size)
                {
                    return new CalendarChild[size];
                }
            };
    }

    public static class TrackingEventsChild
            extends Child<List<VastEventUrl>>
            implements Parcelable
    {
        public TrackingEventsChild(Parcel in)
        {
            // Reads the list that writeToParcel writes with writeList, resolving entries with the
            // VastEventUrl class loader.
            this(in.readArrayList(VastEventUrl.class.getClassLoader()));
        }

        public TrackingEventsChild(List<VastEventUrl> content)
        {
            super("tracking_events", content);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeList(content);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<TrackingEventsChild> CREATOR =
            new Creator<TrackingEventsChild>()
            {
                @Override
                public TrackingEventsChild createFromParcel(Parcel in)
                {
                    return new TrackingEventsChild(in);
                }

                @Override
                public TrackingEventsChild[] newArray(int size)
                {
                    return new TrackingEventsChild[size];
                }
            };
    }

    public static class MediaChild
            extends Child<List<VastMediaFile>>
            implements Parcelable
    {
        /**
         * -1 marks no duration: the parcel constructor turns a stored 0 into -1, and
         * findMediaDuration returns -1 when there is no media child.
         */
        public final int durationMillis;

        /**
         * Reads the list before the duration, the order writeToParcel writes them.
         */
        public MediaChild(Parcel in)
        {
            this(in.readArrayList(VastMediaFile.class.getClassLoader()),
                 toDuration(in.readInt()));
        }

        public MediaChild(List<VastMediaFile> content, int durationMillis)
        {
            super("media", content);

            this.durationMillis = durationMillis;
        }

        // A stored duration of 0 is read back as -1
        private static Integer toDuration(int durationMillis)
        {
            return (durationMillis == 0) ? -1 : durationMillis;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeList(content);
            dest.writeInt(durationMillis);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public static final Creator<MediaChild> CREATOR =
            new Creator<MediaChild>()
            {
                @Override
                public MediaChild createFromParcel(Parcel in)
                {
                    return new MediaChild(in);
                }

                @Override
                public MediaChild[] newArray(int size)
                {
                    return new MediaChild[size];
                }
            };
    }

    /**
     * Compares case-insensitively through toLowerCase, so "Dialog_Video" matches; a compareTo
     * result of 0 means equal strings, and a null value throws.
     */
    public static final boolean isDialogVideo(String value)
    {
        return value.toLowerCase().compareTo("dialog_video") == 0;
    }

    /**
     * Unlike findMediaDuration, gathers the files of every MediaChild, in array order, into one
     * new list, which is empty if there are none.
     */
    public static List<VastMediaFile> collectMediaItems(Child[] children)
    {
        List<VastMediaFile> list = new ArrayList<>();
        for (Child child : children)
        {
            if (child instanceof MediaChild)
                list.addAll(((MediaChild) child).content);
        }

        return list;
    }

    /**
     * Matches on the type tag, so it finds a child parsed from a node with type "repeat", which
     * parseChild turns into a TextChild.
     */
    public boolean hasRepeat()
    {
        for (Child child : children)
        {
            switch (child.type)
            {
                case "repeat":
                    return true;
            }
        }

        return false;
    }
}

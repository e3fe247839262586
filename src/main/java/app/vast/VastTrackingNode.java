/*
 * Holds a VAST tracking element's type attribute and text content and makes it Parcelable; the DOM
 * node is kept only when built from XML and is null after unparceling.
 */
package app.vast;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Node;

public class VastTrackingNode implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<VastTrackingNode> CREATOR =
        new Parcelable.Creator<VastTrackingNode>() {

            @Override
            public VastTrackingNode createFromParcel(Parcel parcel) {
                return new VastTrackingNode(parcel);
            }

            @Override
            public VastTrackingNode[] newArray(int i) {
                return new VastTrackingNode[i];
            }
        };

    public final Node node;
    public final String type;
    public final String value;
    protected int flags = 0;

    public VastTrackingNode(Parcel parcel) {
        // Reads must follow the write order in writeToParcel: int, type, value.
        flags = parcel.readInt();
        type = parcel.readString();
        value = parcel.readString();
        node = null;
    }

    public VastTrackingNode(Node node) {
        // The node must carry a type attribute; its text becomes value.
        type = node.getAttributes().getNamedItem("type").getNodeValue();
        value = VastParser.getTextContent(node);
        this.node = node;
    }

    @Override
    public int describeContents() {
        return flags;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(0);
        parcel.writeString(type);
        parcel.writeString(value);
    }
}
